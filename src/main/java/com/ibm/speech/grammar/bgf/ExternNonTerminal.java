package com.ibm.speech.grammar.bgf;

/**
 * An ExternNonTerminal is a non-terminal pointing to an external rule, i.e. an
 * external sub-grammar.
 */
public class ExternNonTerminal
	extends NamedNonTerminal 
{
	/** Constructs an external non-terminal pointing to the rule in the default
	 *  name space.
	 * @param t
	 */
	public ExternNonTerminal(String t) {
		super(t);
	}

	/** Constructs an external non-terminal pointing to the rule in the given
	 * name space.
	 * @param n
	 * @param t
	 */
	public ExternNonTerminal(String n, String t) {
		super(n, t);
	}
	
	/** Creates the appropriate NonTerminalToken
	 */
	protected Token.NonTerminalToken createToken() {
		return new Token.ExternNonTerminalToken(getRuleName().getId());
	}
	
}
