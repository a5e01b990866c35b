package com.ibm.speech.grammar.bgf;

/**
 * A RuleId references a rule by its number.
 */
public class RuleId extends RuleIdentifier {
	
	protected int _ruleNo;
	
	
	/**
	 * Construct a RuleId with a rule number.
	 * 
	 * @param ruleNo The rule number associated with this RuleId
	 */
	RuleId(int ruleNo) {
		_ruleNo = ruleNo;
	}
	
	
	public int getNumber() {
		return _ruleNo;
	}
	
	
	/**
	 * A RuleIdentifier that is not a RuleId throws ClassCastException here.
	 */
	public int compareTo(RuleIdentifier o) {
		return compareTo((RuleId)o);
	}
	
	
	public int compareTo(RuleId o) {
		return getNumber() - o.getNumber();
	}
	
	
	public boolean equals(Object o) {
		return o instanceof RuleId && 0 == compareTo((RuleId)o);
	}
	
	
	/**
	 * Equal RuleIds have equal numbers, so hashing by number keeps hashCode consistent with
	 * equals.
	 */
	public int hashCode() {
		return getNumber();
	}
	
	
	/**
	 * The token carries the rule number itself, so nothing needs a pool id.
	 */
	public void poolText(StringPool pool) throws StringPoolException {
		// RuleIds are known values; no string pool additions
	}
	
	
	public int getId() {
		return getNumber();
	}
	
	
	public Token.SymbolToken createToken() {
		return new Token.RuleIdToken( getId() );
	}
	
	
	public String toString() {
		return "TMPNT #" + getNumber() ;
	}
	
}
