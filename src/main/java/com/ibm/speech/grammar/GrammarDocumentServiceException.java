package com.ibm.speech.grammar;

import java.io.IOException;

/** An exception class that signifies an Input/Output problem in a client 
  * implementation of the GrammarDocumentService interface.
  * @see GrammarDocumentService  */

public class GrammarDocumentServiceException extends IOException
{
    /** Create an exception with a default exception message. */
    public GrammarDocumentServiceException()
    {
    }

    /** 
      * Constructs an Exception object with a detailed message.
      *
      * @param msg The detail message. 
      */
    public GrammarDocumentServiceException(String msg)
    {
	// Extends IOException, so a catch of IOException around getDocument also catches this.
	super(msg);
    }
}
