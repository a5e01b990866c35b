package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.Alt;
import com.ibm.speech.grammar.bgf.Grammar;
import com.ibm.speech.grammar.bgf.InternNonTerminal;
import com.ibm.speech.grammar.bgf.Rule;
import com.ibm.speech.grammar.bgf.RuleIdentifier;
import com.ibm.speech.grammar.bgf.RuleName;
import com.ibm.speech.grammar.bgf.SpecialSymbol;
import com.ibm.speech.grammar.bgf.Symbol;
import com.ibm.speech.grammar.bgf.TempNonTerminal;
import com.ibm.speech.grammar.bgf.Terminal;
import com.ibm.speech.grammar.srgs.InvalidRuleException;
import com.ibm.speech.grammar.srgs.Item;
import com.ibm.speech.grammar.srgs.OneOf;
import com.ibm.speech.grammar.srgs.RuleExpansion;
import com.ibm.speech.grammar.srgs.RuleRef;
import com.ibm.speech.grammar.srgs.RuleResolver;
import com.ibm.speech.grammar.srgs.SRGSObjectCollection;
import com.ibm.speech.grammar.srgs.SpecialRuleRef;
import com.ibm.speech.grammar.srgs.Tag;
import com.ibm.speech.grammar.srgs.Token;
import com.ibm.speech.grammar.srgs.URIRuleRef;

import java.util.Locale;

class SRGS2BGF
{
   RuleResolver _resolver = null;
   /**
    * Replaced on each toBGF call and shared by the recursive helpers, so one instance converts one
    * grammar at a time.
    */
   Grammar _bgf = null;

   public SRGS2BGF(RuleResolver resolver)
   {// fall back to a default resolver when none is given
      if( null == resolver ) {
         _resolver = new RuleResolver();
      } else {
         _resolver = resolver;
      }
   }

   /**
    * Convert SRGS Grammar to BGF using the given RuleResolver.
    */
   public static Grammar toBGF(com.ibm.speech.grammar.srgs.Grammar grammar, String ruleName, RuleResolver resolver) throws InvalidRuleException
   {
      return (new SRGS2BGF(resolver)).toBGF(grammar, ruleName);
   }

   public Grammar toBGF(com.ibm.speech.grammar.srgs.Grammar grammar, String ruleName) throws InvalidRuleException
   {
      RuleExpansion ruleExpansion;
      if( null != ruleName ) {// create grammar with root rule identifier
         ruleExpansion = grammar.getRuleExpansion(ruleName);
         dbg("Creating BGF for rule: " + ruleName);
         _bgf = new Grammar(new RuleName(ruleName));
      } else {// create grammar without root rule identifier
         String[] publicRules = grammar.listRules(true);
         // Zero or several public rules are wrapped as an alternation of references; with zero it
         // is empty and the root rule gets no alternatives.
         if( 1 != publicRules.length ) { // collect all public rules as alternatives
            OneOf oneof = new OneOf();
            for( int i=0; i < publicRules.length; i++ ) {
               Item item = new Item();
               item.append( new RuleRef(publicRules[i]) );
               oneof.append( item );
            }
            ruleExpansion = oneof;
         } else {
            ruleExpansion = grammar.getRuleExpansion(publicRules[0]);
         }
         dbg("Creating BGF for all public rules");
         _bgf = new Grammar();
      }

      // A missing rule expansion yields null, not an empty grammar.
      if( null == ruleExpansion ) {
         return null;
      }

      //Convert lang id to locale
      String langId = grammar.getLangId();
      if( null != langId ) {
         String language = langId;
         String country = "";
         // The language id is split at its first dash: "en-US" gives language "en" and country
         // "US", while "en" gives an empty country.
         int dash = langId.indexOf("-");
         if( dash >= 0 ) {
            language = langId.substring(0, dash);
            country = langId.substring(dash + 1);
         }
         _bgf.setLocale(new Locale(language, country));
      }

      // Set tag format
      _bgf.setTagFormat(grammar.getTagFormat());

      // SI tags
      Tag[] siTags = grammar.getSITags();
      for( int i=0; i < siTags.length; i++ ) {
         _bgf.addTag( siTags[i].getTag() );
      }

      // Process the rule expansion
      addRule(grammar, null, _bgf.getRootRuleIdentifier(), ruleExpansion);

      dbg("Finished SRGS2BGF conversion");
      return _bgf;
   }

   // Add a rule to the BGF
   Rule addRule(com.ibm.speech.grammar.srgs.Grammar grammar, String namespace, RuleIdentifier ruleIdentifier,
                RuleExpansion ruleExpansion) throws InvalidRuleException
   {
      // A rule identifier is converted at most once; later references reuse the existing rule
      // without converting its expansion again.
      Rule rule = _bgf.getRule(ruleIdentifier);
      if( null != rule ) {// Rule is already in grammar, return it
         return rule;
      }

      // Create empty rule
      rule = new Rule(ruleIdentifier);
      // The rule is registered before its body is converted, so a rule that refers to itself,
      // directly or through others, finds it at the getRule check and the recursion stops.
      _bgf.add(rule);

      // Extract symbols from rule
      addAlts(grammar, namespace, ruleExpansion, rule);

      return rule;
   }

   // Add the symbols to the given rule
   void addAlts(com.ibm.speech.grammar.srgs.Grammar grammar, String namespace, RuleExpansion ruleExpansion, Rule rule) throws InvalidRuleException
   {
      String siLiteral = ruleExpansion.getSITag();

      if( ruleExpansion instanceof OneOf && null == siLiteral ) {
         // If alternation has no SI tag, then each option gets added as an alternative.
         // With an SI tag the alternation needs its own symbol to carry the tag.

         Item[] options = ((OneOf)ruleExpansion).getItems();

         // Total the weights, in case we need to normalize them.
         boolean useWeight = false;
         float totalWeight = 0.0f;
         for( int i=0; i < options.length; i++ ) {
            float weight = options[i].getWeight();
            // A single weight other than 1.0 turns on weighting for every option.
            if( weight != 1.0f ) {
               useWeight = true;
            }
            totalWeight = totalWeight + weight;
         }

         // Add alts for each option
         for( int i=0; i < options.length; i++ ) {
            Alt alt = new Alt();
            if( useWeight ) {
               // Weights are scaled to sum to 1, e.g. weights 2 and 3 become 0.4 and 0.6.
               alt.setWeight( options[i].getWeight() / totalWeight);
            }
            rule.append(alt);
            addSymbols(grammar, namespace, options[i], rule, alt);
         }

      } else if( ruleExpansion instanceof Item && ((Item)ruleExpansion).isSingleRepeat() && null == siLiteral ) {
         RuleExpansion[] expansions = ((Item)ruleExpansion).getRuleExpansions();

         if( expansions.length == 1 && expansions[0] instanceof OneOf ) {
            // A {1,1} item holding only an alternation: expand its options as alts

            addAlts(grammar, namespace, expansions[0], rule);
            return;
         }

         Alt alt = new Alt();
         rule.append(alt);

         for( int i=0; i < expansions.length; i++ ) {// Add symbols for each expansion
            addSymbols(grammar, namespace, expansions[i], rule, alt);
         }

      } else {
         Alt alt = new Alt();
         rule.append(alt);
         addSymbols(grammar, namespace, ruleExpansion, rule, alt);
      }
   }

   Symbol addSymbols(com.ibm.speech.grammar.srgs.Grammar grammar, String namespace, RuleExpansion ruleExpansion, Rule rule, Alt alt) throws InvalidRuleException
   {
      Symbol symbol = null;
      String siLiteral = ruleExpansion.getSITag();

      if( ruleExpansion instanceof Token ) {
         symbol = new Terminal( ((Token)ruleExpansion).getText() );
         if( null != siLiteral ) symbol.addTag(siLiteral);

         alt.append(symbol);

      } else if( ruleExpansion instanceof Tag ) {
         // Set previous symbol to have the tag
         Symbol[] prevSymbols = alt.getSymbols();
         Symbol prevSymbol;
         // A tag with nothing before it in the alternative gets a NULL symbol to carry it.
         if( prevSymbols.length == 0 ) {
            prevSymbol = addSymbols(grammar, namespace, SpecialRuleRef.NULL, rule, alt);
         } else {
            prevSymbol = prevSymbols[prevSymbols.length - 1];
         }

         prevSymbol.addTag( ((Tag)ruleExpansion).getTag() );

      } else if( ruleExpansion instanceof SpecialRuleRef ) {
         SpecialRuleRef ruleRef = (SpecialRuleRef)ruleExpansion;
         SpecialSymbol specialSymbol = null;

         if( ruleRef == SpecialRuleRef.NULL ) {
            specialSymbol = SpecialSymbol.NULL;
         } else if( ruleRef == SpecialRuleRef.VOID ) {
            specialSymbol = SpecialSymbol.VOID;
         } else if( ruleRef == SpecialRuleRef.GARBAGE ) {
            specialSymbol = SpecialSymbol.GARBAGE;
         }
         // Ignore unrecognized special symbols

         if( null != specialSymbol ) {
            symbol = specialSymbol.create();
            if( null != siLiteral ) symbol.addTag(siLiteral);

            alt.append(symbol);
         }

      } else if( ruleExpansion instanceof RuleRef ) {
         RuleRef ruleRef = (RuleRef)ruleExpansion;
         String refName = ruleRef.getName();

         com.ibm.speech.grammar.srgs.Grammar refGrammar = _resolver.resolveGrammar(grammar, ruleRef);
         if( null == refGrammar ) {
            throw new InvalidRuleException("Cannot resolve rule: " + refName, refName);
         }
         RuleExpansion refExpansion = _resolver.resolveRule(refGrammar, ruleRef);

         if( ruleRef instanceof URIRuleRef ) {
            namespace = ((URIRuleRef)ruleRef).getURIFragment();
            refName = ((URIRuleRef)ruleRef).getNameFragment();

            if( null == refName ) {
               refName = refGrammar.getRoot();
            }
         } // else leave namespace/refName unchanged

         // Create symbol for referenced ruleRef
         symbol = new InternNonTerminal(namespace, refName);
         if( null != siLiteral ) symbol.addTag(siLiteral);
         alt.append(symbol);

         // The referenced rule is converted against the grammar it came from, so references inside
         // it resolve relative to that grammar.
         addRule(refGrammar, namespace, new RuleName(namespace, refName), refExpansion);

      } else if( ruleExpansion instanceof OneOf ) {
         TempNonTerminal tempSymbol = _bgf.createTempNonTerminal();
         symbol = tempSymbol;
         if( null != siLiteral ) symbol.addTag(siLiteral);

         alt.append(tempSymbol);

         // The copy has its SI literal cleared, because the tag already sits on the temp symbol,
         // and without a tag addAlts spreads the options as alternatives instead of wrapping the
         // alternation in yet another temp symbol.
         OneOf combinedOneOf = (OneOf)ruleExpansion.copy();
         combinedOneOf.setSILiteral(null);

         addRule(grammar, namespace, tempSymbol.getRuleIdentifier(), combinedOneOf);

      } else if( ruleExpansion instanceof Item ) {
         Item item = (Item)ruleExpansion;
         RuleExpansion[] contents = item.getRuleExpansions();

         if( item.isSingleRepeat() ) {// {1,1}
            if( 0 != contents.length ) {// Add symbols for each expansion
               for( int i=0; i < contents.length; i++ ) {
                  // The symbol returned is the last one added, so the item's SI tag attaches to
                  // its final symbol.
                  symbol = addSymbols(grammar, namespace, contents[i], rule, alt);
               }
            } else {// empty item becomes a null symbol
               symbol = addSymbols(grammar, namespace, SpecialRuleRef.NULL, rule, alt);
            }

         } else {// Else case of "{1,1}", meaning {0, n}, {n, m} and {n,}
            // A single plain expansion takes the repeat range on its own symbol; a collection
            // needs a temp rule to hold it.
            if( contents.length == 1 &&
                !(contents[0] instanceof SRGSObjectCollection) ) {
                  // A single token can be inlined, rather than combined
                  // Item, but not RuleCombination
               symbol = addSymbols(grammar, namespace, contents[0], rule, alt);
            } else { // Create a symbol and push the rule for the combined
            // object into the BGF grammar
               TempNonTerminal tempSymbol = _bgf.createTempNonTerminal();
               symbol = tempSymbol;
               alt.append(tempSymbol);

               Item combinedRepeats = (Item)item.copy();
               // The temp rule holds one pass of the item body; the repeat range and repeat
               // probability are set on the referring symbol below, so they are reset on the copy.
               combinedRepeats.setRepeats(1, 1);//roll it back from {n,m} to {1,1}
               combinedRepeats.setNoRepeatProbability();
               combinedRepeats.setWeight(1.0f);

               addRule(grammar, namespace, tempSymbol.getRuleIdentifier(), combinedRepeats);
            }
            // The symbol is null when the single content was a tag or an unrecognized special
            // reference, and then no repeats are applied.
            if( null != symbol ) {
               symbol.setRepeats( item.getMinRepeat(), item.getMaxRepeat() );
               if (item.hasRepeatProbability())
                  symbol.setWeight(item.getRepeatProbability());
            }
         }
         // Set the tag, if any
         if( null != siLiteral && null != symbol ) symbol.addTag(siLiteral);
      }

      return symbol;
   }

   static void dbg(String msg)
   {
      IBMCompilerService.dbg("SRGS2BGF", msg);
   }
}
