package com.ibm.speech.grammar.srgs;

/**
 * Exceptions thrown by a {@link com.ibm.speech.grammar.srgs.Grammar Grammar} object
 * and its owners.
 */
 
public class GrammarException extends java.lang.Exception {
    /**
     * Public fields, set by the three-argument constructor and appended by toString; t is kept
     * only here and is not passed to the superclass.
     */
    public String ruleName = null;
    public Throwable exception = null;
    
    public GrammarException() {
    }

    /**
     * Construct a new exception with the given error message.
     * @param message The error message.
     */
    public GrammarException(String message)
    { this(message, null, null); }

    /**
     * Construct a new exception with the given error message.
     * @param message The error message.
     * @param sRuleName Name of the rule exception occurs.
     */
    public GrammarException(String message, String sRuleName)
    { this(message, sRuleName, null); }

    /**
     * Construct a new exception with the given error message.
     * @param message The error message.
     * @param sRuleName Name of the rule exception occurs.
     * @param t Throwable generating the exception
     */
    public GrammarException(String message, String sRuleName, Throwable t) {
		super(message);
		ruleName = sRuleName;
		exception = t;
    }

    public String toString() {
		String message = super.toString();
		
		// Suffixes are added only when set. Message "bad" with rule "main" adds " rule:'main'"
		// after the class name and message.
		if( null != ruleName )
	    	message += " rule:'"+ruleName+"'";
	    if( null != exception )
	    	message += " reported by: "+exception.toString();   

		return message;
    }
}
