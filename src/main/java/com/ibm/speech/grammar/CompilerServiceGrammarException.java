package com.ibm.speech.grammar;

import com.ibm.speech.grammar.srgs.GrammarParseException;

/** An exception class that signifies an SRGS grammar problem which the service manager
  * has decided not to recover from.
  * @see CompilerService
  */
public class CompilerServiceGrammarException extends CompilerServiceException
{
    /** Name of current SRGS rule being processed by service or null. */
    public String ruleName;
    /** Location in grammar at time of exception. */
    public int lineNumber, charNumber;

    /** Create an exception for the given grammar URI. */
    public CompilerServiceGrammarException(String URI)
    {
	// ruleName stays null and both positions stay 0, so toString adds nothing beyond the URI.
	super(URI);
    }

    /** 
      * Constructs an Exception object with a detailed message.
      *
      * @param URI The URI of the grammar causing the compiler service problem.
      * @param ruleName The name of the grammar rule that was being processed.
      * @param lineNumber The line number within the grammar file.
      * @param charNumber The char number within the grammar file.
      * @param msg The detail message. 
      */
    public CompilerServiceGrammarException(String URI, 
					   String ruleName, 
					   int lineNumber, 
					   int charNumber, 
					   String msg)
    {
	super(URI, msg);
	this.ruleName = ruleName;
	this.lineNumber = lineNumber;
	this.charNumber = charNumber;
    }

    /** Create an exception from a grammar parse exception. */
    public CompilerServiceGrammarException(String URI, GrammarParseException grammarException)
    {
	// The parse exception's message becomes this message. Its rule name and position are copied
	// field by field, not linked.
	super(URI, grammarException.getMessage());
	this.ruleName = grammarException.ruleName;
	this.lineNumber = grammarException.lineNumber;
	this.charNumber = grammarException.charNumber;
    }

    /**
     * Converts an exception to a text string. 
     */
    public String toString() 
    {
        String s = super.toString();

	if (null != ruleName)
	    s = s.concat(" rule:'"+ruleName+"'");

	// A line number of zero or less counts as unknown and is left out. The char number is shown
	// only inside a known line, e.g. " @ [12, 5]" or " @ [12]".
	if (lineNumber > 0) {
	    s = s.concat(" @ ["+lineNumber);
	    if (charNumber > 0)
		s = s.concat(", "+charNumber);
	    s = s.concat("]");
	}

        return s;
    }
}
