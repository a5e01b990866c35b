package com.ibm.speech.grammar.srgs;

/**
 * Grammar exceptions thrown by a {@link com.ibm.speech.grammar.srgs.Grammar Grammar} object
 * and its owners while parsing grammar text.
 */
 
public class GrammarParseException extends java.lang.Exception {
	public String ruleName = null;
	/**
	 * Line and char numbers of 0 mean unknown; toString prints a position only for values above 0.
	 */
	public int lineNumber = 0;
	public int charNumber = 0;
    
    public GrammarParseException() {
    }

    /**
     * Construct a new exception with the given error message.
     * @param message The error message (without position info)
     */
    public GrammarParseException(String message)
    { super(message); }

    /**
     * Construct a new exception with the given error message.
     * @param message The error message
     * @param sRuleName Name of the rule where exception occurs
     * @param lineNumber Line number where exception occurs
     * @param charNumber Character/column number where exception occurs
     */
    public GrammarParseException(String sRuleName, int lineNumber, int charNumber, String message) {
		// Unlike GrammarException, the rule name comes first and the message last.
		super(message);
		this.ruleName = sRuleName;
		this.lineNumber = lineNumber;
		this.charNumber = charNumber;
    }

    public String toString() {
		String message = super.toString();
		
		if ( null != ruleName ) {
	    	message += " rule:'"+ruleName+"'";
		}

		if ( 0 < lineNumber ) {
			// Add position info
			message += " @ ["+lineNumber;
			if (0 < charNumber) {
				message += ", "+charNumber;
			}
			message += "]";
		}

		return message;
    }
}
