package com.ibm.speech.grammar;

/** An exception class that signifies an Input/Output problem in the service manager
  * which the service has decided not to recover from.
  * @see CompilerService  */

public class CompilerServiceIOException extends CompilerServiceException
{
    /** Create an exception for the given grammar URI. */
    public CompilerServiceIOException(String URI)
    {
	super(URI);
    }

    /** 
      * Constructs an Exception object with a detailed message.
      *
      * @param URI The URI of the grammar causing the compiler service problem.
      * @param msg The detail message. 
      */
    public CompilerServiceIOException(String URI, String msg)
    {
	// Differs from CompilerServiceException only by type, so callers can catch I/O failures apart
	// from grammar failures.
	super(URI, msg);
    }
}
