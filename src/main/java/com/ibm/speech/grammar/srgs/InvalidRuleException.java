package com.ibm.speech.grammar.srgs;

/**
 * The exception thrown to indicate a bad grammar rule. The rule name
 * involved may be included as part of the exception.
 */

public class InvalidRuleException extends GrammarException {

    /** {@inheritDoc} */
    
    public InvalidRuleException (String message, String ruleName) {
        // Both constructors only forward to GrammarException, which carries the rule name
        // alongside the message.
        super (message, ruleName);
    }

    /** {@inheritDoc} */
    
    public InvalidRuleException (String message, String ruleName, Throwable nestedEx) {
        super (message, ruleName, nestedEx);
    }
}
