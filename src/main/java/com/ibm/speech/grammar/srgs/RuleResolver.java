package com.ibm.speech.grammar.srgs;

/**
 * Rule resolver to handle resolution of RuleRef objects. A RuleExpansion may
 * contain RuleRef objects. The RuleResolver tries to resolve the RuleRef to a
 * Grammar and/or a RuleExpansion. This implementation only looks up rules by
 * name in the given Grammar.
 */
public class RuleResolver
{
	/**
	 * Never set here, so getException returns null unless a subclass sets it.
	 */
	protected InvalidRuleException _exception = null;

	/**
	 * Returns the given Grammar if it contains the rule referenced by the given
	 * RuleRef.
	 * 
	 * 
	 * @return grammar that contains the given RuleRef, or null
	 */
	public Grammar resolveGrammar(Grammar grammar, RuleRef ref)
	{
		// Returns the grammar it was given, never a different one.
		RuleExpansion rule = resolveRule(grammar, ref);
		return null == rule ? null : grammar;
	}

	/**
	 * Returns the RuleExpansion in the Grammar that is referenced by the given
	 * RuleRef.
	 * 
	 * 
	 * @return RuleExpansion referenced/resolved.
	 */
	public RuleExpansion resolveRule(Grammar g, RuleRef ruleRef)
	{
		String name = ruleRef.getName();
		// Null when the grammar has no rule of this name.
		return g.getRuleExpansion(name);
	}

	public InvalidRuleException getException()
	{
		return _exception;
	}
}
