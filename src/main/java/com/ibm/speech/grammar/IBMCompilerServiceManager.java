package com.ibm.speech.grammar;

import java.util.Locale;

/** IBMCompilerServiceManager creates and manages IBMCompilerServices */
public class IBMCompilerServiceManager extends CompilerServiceManager
{
    /** Base constructor for sub-classes. */    
    protected IBMCompilerServiceManager()
    {	
    }

    /** Create a new compiler service */
    public CompilerService createService(Locale locale)
	throws
	    CompilerServiceCreationException,
	    CompilerServiceNotSupportedException
    {
	// Each call builds a new service. Nothing is shared between callers.
	return new IBMCompilerService(locale);
    }

    /** Release a compiler service */
    public void releaseService(CompilerService service)
    {
	try {
	    IBMCompilerService compiler = (IBMCompilerService) service;
	    // A service from another implementation fails the cast, which is swallowed, so nothing is
	    // released and no error is reported.
	    compiler.release();
	}
	catch (ClassCastException e)
	{
	}
    }
}
