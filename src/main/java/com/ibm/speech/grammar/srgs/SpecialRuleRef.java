package com.ibm.speech.grammar.srgs;

import java.util.Vector;

/**
 * SpecialRuleRefs are references to "NULL", "VOID", or "GARBAGE" where the
 * name must be one of those three values. (In SRGS XML, the special attribute
 * tells which special ruleref is being used.)
 */
public class SpecialRuleRef extends RuleRef
{
	/**
	 * The special NULL rule reference.
	 */
	public static SpecialRuleRef NULL = new SpecialRuleRef("NULL");

	/**
	 * The special VOID rule reference.
	 */
	public static SpecialRuleRef VOID = new SpecialRuleRef("VOID");

	/**
	 * The special GARBAGE rule reference.
	 */
	public static SpecialRuleRef GARBAGE = new SpecialRuleRef("GARBAGE");

	/**
	 * SpecialRuleRef constructor.
	 * 
	 */
	protected SpecialRuleRef(String name)
	{
		super(name);
	}

	/**
	 * SpecialRuleRef constructor.
	 * 
	 */
	protected SpecialRuleRef(String name, String langId)
	{
		super(name, langId);
	}

	/////////////////////////////////////////////////////////
	// RuleRef
	/////////////////////////////////////////////////////////

	/**
	 * Method copy.
	 * 
	 */
	public RuleExpansion copy()
	{
		// Returns the same instance, so identity checks such as == VOID still hold on copies.
		return this;
	}

	/**
	 * Method compareTo.
	 * 
	 */
	public int compareTo(RuleRef other)
	{
		// A plain RuleRef argument throws ClassCastException, so equals reports false.
		return compareTo((SpecialRuleRef) other);
	}

	/**
	 * Method compareTo.
	 * 
	 */
	public int compareTo(SpecialRuleRef other)
	{
		// Only the same instance is equal. Any other compares as less.
		return this == other ? 0 : -1;
	}

	/////////////////////////////////////////////////////////
	// XML TEXT UTILITIES
	/////////////////////////////////////////////////////////

	/**
	 * Method print.
	 * @see SRGSObject#print
	 */
	public Vector print()
	{
		Vector vector = new Vector();
		// Only the name is written. The language and SI literal are dropped.
		vector.addElement("<ruleref special=\"" + getName() + "\"/>");
		return vector;
	}
}
