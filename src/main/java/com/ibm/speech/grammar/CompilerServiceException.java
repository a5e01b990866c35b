package com.ibm.speech.grammar;

/** An exception class that signifies a problem with the service or the parameters
  * to a service method which the service has decided not to recover from. */
public class CompilerServiceException extends Exception
{
    /** The URI of the grammar causing the compiler service problem. */
    public String URI;

    /** Create an exception for the given grammar URI. */
    public CompilerServiceException(String URI)
    {
	// No detail message is set here, so getMessage returns null and toString shows only the class
	// name and URI.
	this.URI = URI;
    }

    /** 
      * Constructs an Exception object with a detailed message.
      *
      * @param URI The URI of the grammar causing the compiler service problem.
      * @param msg The detail message. 
      */
    public CompilerServiceException(String URI, String msg)
    {
	super(msg);
	this.URI = URI;
    }

    /**
     * Converts an Exeption to a text string. 
     */
    public String toString() 
    {
        String s = super.toString();

	// The URI suffix is added only when a URI was given, so a null URI yields the plain Exception
	// text.
	if (null != URI)
	    s = s.concat(" - <"+URI+">");

        return s;
    }
}
