/*
 * Turns an SRGS grammar into the token stream of a BGFData object by way of the intermediate
 * bgf.Grammar that SRGS2BGF builds. The static toBGF drives the instance toBGF, which can first
 * map temp rules with identical alternatives onto the first such rule. It then writes the tag
 * format, the grammar-level tags, each remaining rule with its weighted alternatives and symbols,
 * and the root. The _kept map is filled once before any rule is written; kept() then redirects
 * references to a dropped temp rule, in symbols and in the root, to the rule written in its place.
 * Each instance collects into its own _data, so it serves one conversion.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.Alt;
import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.Grammar;
import com.ibm.speech.grammar.bgf.InternNonTerminal;
import com.ibm.speech.grammar.bgf.Rule;
import com.ibm.speech.grammar.bgf.RuleId;
import com.ibm.speech.grammar.bgf.RuleIdentifier;
import com.ibm.speech.grammar.bgf.RuleName;
import com.ibm.speech.grammar.bgf.StringPoolException;
import com.ibm.speech.grammar.bgf.Symbol;
import com.ibm.speech.grammar.bgf.TempNonTerminal;
import com.ibm.speech.grammar.bgf.Terminal;
import com.ibm.speech.grammar.srgs.InvalidRuleException;
import com.ibm.speech.grammar.srgs.RuleResolver;

import java.util.Hashtable;

class SRGS2BGFData
{
   /**
    * Weights are held as integers scaled by 2^20 = 1048576; dividing by ONE turns 524288 into 0.5.
    */
   static final float ONE = (float)(1<<20); // integral weight of 1.0
   BGFData _data = new BGFData();
   Hashtable _kept = new Hashtable(); // dropped temp rule id -> id of the temp rule written in its place

   /**
    * Convert SRGS Grammar to BGFData using the given RuleResolver and the compiler's configuration.
    */
   public static BGFData toBGF(com.ibm.speech.grammar.srgs.Grammar grammar, String ruleName, RuleResolver resolver,
                               IBMCompilerConfig config) throws InvalidRuleException, StringPoolException
   {
      Grammar bgf = SRGS2BGF.toBGF(grammar, ruleName, resolver);
      if( null == bgf ) {
         return null;
      }
      // The configuration flag decides whether duplicate temp rules are merged before writing.
      return (new SRGS2BGFData()).toBGF(bgf, config.getBoolean("IBMCompilerService.checkDuplicateTempRules"));
   }

   // Add the tokens of the BGF grammar, in the order bgf.Grammar writes and pools them
   BGFData toBGF(Grammar bgf, boolean checkDuplicateTempRules) throws StringPoolException
   {
      Rule[] rules = bgf.getRules();
      if( checkDuplicateTempRules ) {
         // This must run before the loop, which skips rules in _kept and relies on kept() for
         // their references.
         findDuplicateTempRules(rules);
      }

      if( null != bgf.getTagFormat() ) {
         _data.setTagFormat(bgf.getTagFormat());
      }
      String[] tags = bgf.getTags();
      for( int i=0; i < tags.length; i++ ) {
         _data.AddAnnotation(tags[i]);
      }

      for( int i=0; i < rules.length; i++ ) {
         RuleIdentifier ruleId = rules[i].getRuleIdentifier();
         // Dropped duplicates are not written; their references were redirected through kept().
         if( _kept.containsKey(ruleId) ) {
            continue;
         }
         if( ruleId instanceof RuleName ) {
            _data.AddRule(((RuleName)ruleId).getNamespace(), ((RuleName)ruleId).getName());
         } else {
            _data.AddRule(ruleId.getId());
         }

         Alt[] alts = rules[i].getAlts();
         for( int j=0; j < alts.length; j++ ) {
            _data.AddAlt(alts[j].getWeight() / ONE);
            Symbol[] symbols = alts[j].getSymbols();
            for( int k=0; k < symbols.length; k++ ) {
               addSymbol(symbols[k]);
            }
            // An alternative without symbols is written as a NULL so that it is not left empty.
            if( 0 == symbols.length ) {
               _data.AddNULL();
            }
            _data.EndAlt();
         }
         _data.EndRule();
      }

      // The root name is pooled with its rule above
      RuleIdentifier root = bgf.getRootRuleIdentifier();
      if( root instanceof RuleName ) {
         _data.setRoot(((RuleName)root).getName());
      } else {
         // A temp root may have been dropped as a duplicate, so its id goes through kept() as
         // well.
         _data.setRoot(kept(root).getId());
      }
      return _data;
   }

   void addSymbol(Symbol symbol) throws StringPoolException
   {
      int min = symbol.getMinRepeat();
      int max = symbol.getMaxRepeat();
      // A symbol with the default weight is passed as -1 instead of being scaled.
      float weight = (Symbol.DEFAULT_WEIGHT == symbol.getWeight()) ? -1.f : symbol.getWeight() / ONE;

      if( symbol instanceof Terminal ) {
         _data.AddTerminal(((Terminal)symbol).getName(), min, max, weight);
      } else if( symbol instanceof InternNonTerminal ) {
         RuleName name = ((InternNonTerminal)symbol).getRuleName();
         if( null == name.getNamespace() ) {
            _data.AddInternNonTerminal(name.getName(), min, max, weight);
         } else {
            _data.AddInternNonTerminal(name.getNamespace(), name.getName(), min, max, weight);
         }
      } else if( symbol instanceof TempNonTerminal ) {
         _data.AddTempNonTerminal(kept(((TempNonTerminal)symbol).getRuleIdentifier()).getId(), min, max, weight);
      } else if( symbol.toString().startsWith("<NULL>") ) {
         _data.AddNULL();
      } else if( symbol.toString().startsWith("<VOID>") ) {
         _data.AddVOID();
      } else if( symbol.toString().startsWith("<GARBAGE>") ) {
         _data.AddGARBAGE();
      }

      // The symbol's tags follow its token, so they annotate that symbol.
      String[] tags = symbol.getTags();
      for( int i=0; i < tags.length; i++ ) {
         _data.AddAnnotation(tags[i]);
      }
   }

   // The temp rule written for the given rule id
   RuleIdentifier kept(RuleIdentifier ruleId)
   {
      RuleIdentifier keptId = (RuleIdentifier)_kept.get(ruleId);
      // A rule id that was never dropped maps to itself.
      return (null == keptId) ? ruleId : keptId;
   }

   // Map each temp rule whose alternatives repeat those of another temp rule to that rule
   void findDuplicateTempRules(Rule[] rules)
   {
      Hashtable firstRules = new Hashtable(); // alternatives -> temp rule id
      for( int i=0; i < rules.length; i++ ) {
         RuleIdentifier ruleId = rules[i].getRuleIdentifier();
         // Only RuleId entries, the temp rules, are compared; named rules are never merged.
         if( ruleId instanceof RuleId ) {
            String alternatives = alternatives(rules[i]);
            RuleIdentifier firstId = (RuleIdentifier)firstRules.get(alternatives);
            if( null == firstId ) {
               // The first rule in array order with given alternatives is kept. Kept rules are
               // never keys in _kept, so a single kept() lookup resolves every reference without
               // chains.
               firstRules.put(alternatives, ruleId);
            } else {
               _kept.put(ruleId, firstId);
            }
         }
      }
   }

   // The alternatives as text, with the symbol weights that their text leaves out
   static String alternatives(Rule rule)
   {
      StringBuffer sb = new StringBuffer();
      Alt[] alts = rule.getAlts();
      for( int i=0; i < alts.length; i++ ) {
         // The " |" separator keeps alternatives apart, so a rule with alternatives a and b gives
         // different text than one with the single alternative a b.
         sb.append(alts[i].toString()).append(" |");
         Symbol[] symbols = alts[i].getSymbols();
         for( int j=0; j < symbols.length; j++ ) {
            // Adding the weights keeps rules that differ only in symbol weights from being merged.
            sb.append(" " + symbols[j].getWeight());
         }
      }
      return sb.toString();
   }
}
