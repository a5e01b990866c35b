package com.ibm.speech.grammar.bgf;

/**
 * An abstract base identifier for Rule objects.
 */

public abstract class RuleIdentifier {
	
	/**
	 * Compares this object with the specified object for order.  Returns a
	 * negative integer, zero, or a positive integer as this object is less than,
	 * equal to, or greater than the specified object.<p>
	 *
	 * @param o the Object to be compared.
	 * @return a negative integer, zero, or a positive integer as this object
	 *		is less than, equal to, or greater than the specified object.
	 * @exception ClassCastException the specified object's type prevents it
	 *            from being compared to this Object.
	 */
	public int compareTo(Object o) {
		// Routes an untyped comparison to the subclass; an argument that is not a RuleIdentifier
		// throws ClassCastException.
		return compareTo((RuleIdentifier)o);
	}
	
	
	public abstract int compareTo(RuleIdentifier o);
	
	
	/**
	 * Compares this object against the specified object.
	 * @param o The object with which to compare.
	 * @return <code>true</code> if the objects are the same;
	 * <code>false</code> otherwise.
	 */
	public boolean equals(Object o) {
		// Subclass compareTo casts to its own type, so comparing two different subclasses here
		// would throw; RuleId and RuleName override equals to test their own type first.
		return o instanceof RuleIdentifier && 0 == compareTo((RuleIdentifier)o);
	}
	
	
	/**
	 * Returns a hash code for this object.
	 * @return an integer hash code for this object.
	 */
	public abstract int hashCode();
	
	
	/**
	 * Add text associated with the nonterminal to a string pool.
	 */
	public abstract void poolText(StringPool pool) throws StringPoolException;
	
	
	/**
	 * getId is the number carried by the token that createToken builds.
	 */
	public abstract int getId();
	public abstract Token.SymbolToken createToken();
	public abstract String toString();

}
