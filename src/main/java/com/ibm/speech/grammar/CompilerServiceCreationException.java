package com.ibm.speech.grammar;

/** An exception class that signifies creation problems which the service manager 
  * has decided not to recover from. 
  * @see CompilerServiceManager  
  * @see CompilerService  */

public class CompilerServiceCreationException extends Exception
{
    /** Create a default exception. */
    public CompilerServiceCreationException()
    {
    }

    /** 
      * Constructs an Exception object with a detailed message.
      *
      * @param msg The detail message. 
      */
    public CompilerServiceCreationException(String msg)
    {
	// The message is kept by Exception for getMessage. The no-argument constructor leaves it null.
	super(msg);
    }
}
