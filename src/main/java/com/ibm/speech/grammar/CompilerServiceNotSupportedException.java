package com.ibm.speech.grammar;

/** An exception class that signifies a service is not supported which the service 
  * manager has decided not to recover from. 
  * @see CompilerServiceManager  
  * @see CompilerService  */

public class CompilerServiceNotSupportedException extends Exception
{
    /** Create a default exception. */
    public CompilerServiceNotSupportedException()
    {
    }

    /** 
      * Constructs an Exception object with a detailed message.
      *
      * @param msg The detail message. 
      */
    public CompilerServiceNotSupportedException(String msg)
    {
	// Stored for getMessage. Being a separate type from the creation exception lets callers tell
	// an unsupported locale from other creation failures.
	super(msg);
    }
}
