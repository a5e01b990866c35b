package com.ibm.speech.grammar.srgs;

import java.util.Vector;

/**
 * A RuleRef object is reference to a rule in a Grammar. They are children of
 * RuleExpansion objects.
 */
public class RuleRef extends RuleExpansion
{
	private String _name;

	/**
	 * setName.
	 */
	void setName(String name)
	{
		// Package-private: names are changed only within this package.
		_name = name;
	}

	/**
	 * Gets the target rule name.
	 * 
	 * 
	 * @return name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * RuleRef constructor.
	 * 
	 */
	public RuleRef()
	{
		_name = null;
	}

	/**
	 * RuleRef constructor.
	 * 
	 * 
	 * @param name the target rule name
	 */
	public RuleRef(String name)
	{
		_name = name;
	}

	/**
	 * RuleRef constructor.
	 * 
	 * 
	 * @param name name of the target rule
	 * @param langId xml:lang language identifier.
	 */
	public RuleRef(String name, String langId)
	{
		super(langId);
		_name = name;
	}

	/**
	 * RuleRef copy constructor.
	 * 
	 */
	public RuleRef(RuleRef ruleref)
	{
		super(ruleref);
		_name = ruleref._name;
	}

	/**
	 * Returns a copy of the RuleRef.
	 * 
	 * 
	 * @return RuleExpansion
	 */
	public RuleExpansion copy()
	{
		return new RuleRef(this);
	}

	/**
	 * Compare this object to the one given.
	 * 
	 * 
	 * @return negative if this < other, 0 if this==other, positive if this>other
	 */
	public int compareTo(RuleExpansion other)
	{
		// A non-RuleRef argument throws ClassCastException, which SRGSObject.equals turns into
		// false.
		return compareTo((RuleRef) other);
	}

	/**
	 * Method compareTo.
	 * 
	 */
	public int compareTo(RuleRef other)
	{
		int ret = super.compareTo(other);
		if (0 != ret)
			return ret;
		// Names are compared only when the base comparison ties. A null name sorts first.
		return compareStrings(getName(), other.getName());
	}

	/**
	 * Returns the RuleRef as a human-readable String. This String is NOT
	 * compatible with QRS.
	 * 
	 * 
	 * @return this object in String form.
	 */
	public String toString()
	{
		return "$" + getName() + reString();
	}

	/**
	 * Method print.
	 * @see SRGSObject#print
	 */
	public Vector print()
	{
		Vector vector = new Vector();
		// The name is written as a same-document fragment reference.
		String str = "<ruleref uri=\"#" + getName() + "\"";
		if (getLangId() != null)
			str = str.concat(" xml:lang=\"" + getLangId() + "\"");
		if (getSILiteral() != null)
			str = str.concat(" tag=" + getQuotedSILiteral());
		str = str.concat("/>");
		vector.addElement(str);
		return vector;
	}
}
