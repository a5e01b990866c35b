package com.ibm.speech.grammar.srgs;

import java.util.Vector;

/**
 * TAGs in SRGS are Rule Expansions. They are literal Strings.
 */
public class Tag extends RuleExpansion
{
	private String _tag;

	/**
	 * Sets the tag text of this Tag expansion.
	 * 
	 */
	public void setTag(String tag) throws NullPointerException
	{
		// Null is rejected here, so toString can rely on non-null text.
		if (null == tag)
			throw new NullPointerException("Tag cannot be null");

		_tag = tag;
	}

	/**
	 * Gets the tag text.
	 * 
	 * 
	 * @return String tag text.
	 */
	public String getTag()
	{
		return _tag;
	}

	/**
	 * Tag constructor.
	 */
	public Tag(String tag) throws NullPointerException
	{
		setTag(tag);
	}

	/**
	 * Tag constructor.
	 */
	public Tag(Tag t)
	{
		super(t);
		// Copied without a check: the source already passed setTag.
		this._tag = t._tag;
	}

	/**
	 * Returns a copy of the Tag.
	 * 
	 * 
	 * @return RuleExpansion cloned copy.
	 */
	public RuleExpansion copy()
	{
		return new Tag(this);
	}

	/**
	 * Compare the given RuleExpansion to this object.
	 * 
	 * 
	 * @return negative if this < other, 0 if this==other, positive if this > other
	 */
	public int compareTo(RuleExpansion other)
	{
		// A non-Tag argument throws ClassCastException, which equals maps to false.
		return compareTo((Tag) other);
	}

	/**
	 * Method compareTo.
	 * 
	 */
	public int compareTo(Tag other)
	{
		int ret = super.compareTo(other);
		if (0 != ret)
			return ret;
		return compareStrings(getTag(), other.getTag());
	}

	/**
	 * Returns the Tag as a human-readable String. This String is NOT compatible
	 * with QRS.
	 * 
	 * 
	 * @return String representation
	 */
	public String toString()
	{
		// Text containing '}' is wrapped in {!{ }!} so its braces do not end the tag early.
		if (-1 == _tag.indexOf('}'))
			return "{" + _tag + "}";

		return "{!{" + _tag + "}!}";
	}

	/**
	 * Method print.
	 * @see SRGSObject#print
	 */
	public Vector print()
	{
		Vector vector = new Vector();
		vector.addElement("<tag>" + getTag() + "</tag>");
		return vector;
	}
}
