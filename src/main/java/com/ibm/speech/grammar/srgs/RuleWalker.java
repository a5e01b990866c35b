package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.HashSet;

/**
 * The RuleWalker traverses a grammar from a starting rule, resolving RuleRefs,
 * Grammar`s, etc., to produce a count of the number of items traversed.
 */
public class RuleWalker
{
	/**
	 * Expansions already counted. This makes recursive or shared references terminate and be
	 * counted once.
	 */
	private HashSet _rules = new HashSet();
	private RuleResolver _resolver;

	/**
	 * Resets the hashset so that `.walk` no longer considers rules/objects
	 * visited.
	 */
	public void reset()
	{
		_rules = new HashSet();
	}

	/**
	 * Walks through each rule looking for refs to Grammars and uses the given
	 * resolver to find the target.
	 * 
	 * 
	 * @param g start grammar to traverse
	 * @param resolver null (for default behavior) or the resolver to use to find
	 * grammars and subgrammar rules.
	 * 
	 * @return size of the grammar (in RuleExpansions).
	 * @throws InvalidRuleException if a rule cannot be resolved
	 */
	public int walk(Grammar g, RuleResolver resolver) throws InvalidRuleException
	{
		// The resolver is replaced on every call. Null selects the default.
		_resolver = resolver;
		init();
		return step(g, g);
	}

	/**
	 * Given a grammar and rule, traverses through the Grammar`s RuleExpansions,
	 * resolving RuleRef elements (using the resolver), and returns the number
	 * of elements traversed.
	 * 
	 * 
	 * @return a counter of total items.
	 * @param g grammar to traverse
	 * @param rule name of rule to traverse the grammar with
	 * @throws InvalidRuleException if a rule cannot be resolved
	 */
	public int walk(Grammar g, String rule, RuleResolver resolver) throws InvalidRuleException
	{
		_resolver = resolver;
		init();
		RuleExpansion re = g.getRuleExpansion(rule);
		if (null != re)
		{
			RuleRef ruleRef = new RuleRef(rule);
			// Starting from a reference adds 1 for the reference itself.
			return step(g, (RuleExpansion) ruleRef);
		}
		throw new InvalidRuleException("rule '" + rule + "' cannot be resolved", rule);
	}

	protected void init()
	{
		if (null == _resolver)
		{
			// use default
			_resolver = new RuleResolver();
		}
		reset();
	}

	protected int step(Grammar base, RuleRef ruleRef) throws InvalidRuleException
	{
		// special refs are 1 items...
		if (ruleRef instanceof SpecialRuleRef)
			return (1);
		Grammar g = _resolver.resolveGrammar(base, ruleRef);
		String rule = ruleRef.getName();
		if (null != g)
		{
			RuleExpansion re = _resolver.resolveRule(g, ruleRef);
			if (null != re)
				return step(g, re);
			// The resolver's own exception is preferred over a generic one.
			InvalidRuleException e = _resolver.getException();
			if (null == e)
				e = new InvalidRuleException("rule '" + rule + "' cannot be resolved in the grammar", rule);
			throw e;
		}
		InvalidRuleException e = _resolver.getException();
		if (null == e)
			e = new InvalidRuleException("rule '" + rule + "' cannot be resolved", rule);
		throw e;
	}

	protected int step(Grammar g, RuleExpansion re) throws InvalidRuleException
	{
		// Already-visited expansions count 0, which stops cycles.
		if (isVisited(re))
			return 0;
		// mark current rule expansion
		_rules.add(re);
		if (re instanceof RuleRef)
		{
			RuleRef ruleRef = (RuleRef) re;
			return 1 + step(g, ruleRef);
		} else if (re instanceof SRGSObjectCollection)
		{
			SRGSObjectCollection reCol = (SRGSObjectCollection) re;
			return 1 + step(g, reCol);
		}
		// item is walkable
		return 1;
	}

	/**
	 * Returns the largest child count, not the sum, so the result is the longest path length.
	 * Example: an item with tokens a and b gives max(1,1) = 1, and the item gives 2.
	 */
	private int step(Grammar g, SRGSObjectCollection col) throws InvalidRuleException
	{
		int count = 0;
		for (Enumeration e = col.getSRGSObjects(); e.hasMoreElements();)
		{
			SRGSObject o = (SRGSObject) e.nextElement();
			if (o instanceof RuleExpansion)
			{
				int step = step(g, (RuleExpansion) o);
				if (step > count)
					count = step;
			}
		}
		return count;
	}

	protected boolean isVisited(RuleExpansion re)
	{
		return (_rules.contains(re));
	}
}
