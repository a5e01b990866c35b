package com.ibm.speech.grammar.bgf;

/**
 * A TempNonTerminal maps a unique {@link RuleId} number to symbols in a formal grammar.
 */
public class TempNonTerminal extends NonTerminal {
	
	/**
	 * Create a nonterminal referencing a rule by number.
	 * @param ruleNumber The zero-based index of the Rule that this nonterminal references.
	 */
	protected TempNonTerminal( int ruleNumber ) {
		// The number is wrapped in a RuleId, whose toString shows "TMPNT #n".
		super( new RuleId(ruleNumber) );
	}
	
	
	public RuleId getRuleId() {
		return (RuleId)getRuleIdentifier();
	}
	
	
	/**
	 * Uses a token type separate from named rules and carries the rule number directly.
	 */
	protected Token.NonTerminalToken createToken() {
		return new Token.TempNonTerminalToken( getRuleId().getId() );
	}
}
