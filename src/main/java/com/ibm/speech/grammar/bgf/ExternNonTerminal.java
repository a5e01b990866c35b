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
	 * @param ruleName
	 */
	public ExternNonTerminal(String ruleName) {
		super(ruleName);
	}

	/** Constructs an external non-terminal pointing to the rule in the given
	 * name space.
	 * @param packageName
	 * @param ruleName
	 */
	public ExternNonTerminal(String packageName, String ruleName) {
		super(packageName, ruleName);
	}
	
	/** Creates the appropriate NonTerminalToken
	 */
	protected Token.NonTerminalToken createToken() {
		// The token carries the pool id of the rule name text, not a rule index.
		return new Token.ExternNonTerminalToken(getRuleName().getId());
	}
	
}
