/*
 * Resolves URI-based rule references against a shared GrammarCollection. The grammar is looked up
 * by the URI part before '#'. The rule then comes from that grammar by name, or is its root rule
 * when no name is given. Other reference kinds go to the base resolver. On failure the result is
 * null and an InvalidRuleException is left in _exception.
 */
package com.ibm.speech.grammar.srgs;

/**
 *  Class for resolving rules referenced by URI (by name)
 */

public class URIRuleResolver extends RuleResolver {
   protected GrammarCollection _gc;

   public URIRuleResolver(GrammarCollection gc) {
      super();
      _gc = gc;
   }

   /**
    * Dispatches on the runtime type, because Java picks overloads at compile time. Without this, a
    * URIRuleRef held in a RuleRef variable would reach the base version.
    */
   public Grammar resolveGrammar(Grammar referencingGrammar, RuleRef ref) {
      if (ref instanceof URIRuleRef)
         return resolveGrammar(referencingGrammar, (URIRuleRef) ref);
      else
         return super.resolveGrammar(referencingGrammar, ref);
   }

   public RuleExpansion resolveRule(Grammar referencedGrammar, RuleRef ref) {
      if (ref instanceof URIRuleRef)
         return resolveRule(referencedGrammar, (URIRuleRef) ref);
      else
         return super.resolveRule(referencedGrammar, ref);
   }

   protected Grammar resolveGrammar(Grammar referencingGrammar, URIRuleRef ref) {
      return _gc.getGrammar(ref.getURIFragment());  /* success or not */
   }

   /**
    * referencedGrammar must not be null, because it is dereferenced on every path.
    */
   protected RuleExpansion resolveRule(Grammar referencedGrammar, URIRuleRef ref) {
      // Cleared first so that an error from an earlier call is not reported for this one.
      _exception = null;
      String uri = ref.getURIFragment();
      String rulename = ref.getNameFragment();

      boolean isRoot = false;
      if (null == rulename) {
         rulename = referencedGrammar.getRoot();
         if (null == rulename) {
            _exception =
              new InvalidRuleException(
                "No root rule in grammar defined by URI <" + uri + ">",
                ref.getName());
            return null;
         }
         isRoot = true;
      }
      RuleDef referencedRule = referencedGrammar.getRuleDef(rulename);
      if (null == referencedRule) {
         _exception =
            new InvalidRuleException(
            "rule '" + ref.toString() + "' not found in the grammar <" + uri + ">",
            rulename);
         return null;
      }
      // The root rule is accepted whatever its scope, but a rule named after '#' must be public.
      if (!isRoot && !referencedRule.isPublic()) {
         _exception =
            new InvalidRuleException(
            "rule '"
            + ref.toString()
            + "' is not a public rule in grammar <"
            + uri
            + ">",
            rulename);
         return null;
      }
      return referencedRule.getRuleExpansion();
   }
}
