package com.ibm.speech.grammar;

import java.util.Locale;

/** The CompilerServiceManager class provides an abstract implementation
  * of how a vendor specific compiler service is allocated and deallocated.
  * It is extended by a platform or vendor specific compile manager.<p>
  *
  * The manager class to instantiate is named by the system property
  * "com.ibm.speech.grammar.CompilerServiceManager".
  * <p>
  * @see CompilerService
  */

public abstract class CompilerServiceManager
{
    /** Base constructor for sub-classes. */    
    protected CompilerServiceManager()
    {	
    }

    /** 
      * Obtain a new instance of a CompilerServiceManager object. The sub-class
      * to be instantiated is determined by the system property value of
      * com.ibm.speech.grammar.CompilerServiceManager.
      *
      * @return A newly created CompilerServiceManager.
      * @exception NullPointerException if the system property name has not been set.
      * @exception ClassNotFoundException if the sub-class could not be found.
      * @exception IllegalAccessException if the Class or initializer is not accessible.
      * @exception InstantiationException if the named sub-class cannot be instantiated.
      * @exception ClassCastException if the loaded class is not a CompilerServiceManager.
      */
    public static CompilerServiceManager newInstance()
	throws
	    NullPointerException,
	    ClassNotFoundException,
	    IllegalAccessException,
	    InstantiationException,
	    ClassCastException 
    { 
	// Only this system property picks the class. A missing property is reported as
	// NullPointerException, not ClassNotFoundException.
	String className = System.getProperty("com.ibm.speech.grammar.CompilerServiceManager");

	if (className == null) {
	    String msg = "No value for property 'com.ibm.speech.grammar.CompilerServiceManager'";

	    throw new NullPointerException(msg);
	}
        // The named class must be a CompilerServiceManager subclass with a no-argument constructor
        // accessible from this package.
        return newInstance(className);
    }

    /**
      * Obtain a new instance of a CompilerServiceManager object. The sub-class
      * to be instantiated is determined by passing a String to select the
      * correct class.
      *
      * @param className The name of the class to instantiate.
      * @return A newly created CompilerServiceManager.
      * @exception ClassNotFoundException if the sub-class could not be found.
      * @exception IllegalAccessException if the Class or initializer is not accessible.
      * @exception InstantiationException if the named sub-class cannot be instantiated.
      * @exception ClassCastException if the loaded class is not a CompilerServiceManager.
      */
    public static CompilerServiceManager newInstance(String className)
	throws
	    ClassNotFoundException,
	    IllegalAccessException,
	    InstantiationException,
	    ClassCastException 
    { 
	// Class.forName resolves the name through this class's loader. Class.newInstance runs the
	// no-argument constructor and also passes on any exception it throws, even undeclared checked
	// ones. A class of the wrong type loads fine and fails only at the cast with
	// ClassCastException.
	return (CompilerServiceManager)Class.forName(className).newInstance();
    }

    /**
     * Create a new CompilerService instance for the requested locale.
     *
     * @return CompilerService A new compile service object, if supported.
     * @param locale A locale object for a given service (such as "en_US").
     * @exception CompilerServiceCreationException if service cannot be created for some reason.
     * @exception CompilerServiceNotSupportedException if service does not support the locale specified.
     *
     * @see CompilerService
     */
    public abstract CompilerService createService(Locale locale)
	throws CompilerServiceCreationException, CompilerServiceNotSupportedException;

    /**
     * Release a CompilerService instance.
     *
     * @see CompilerService
     */
    public abstract void releaseService(CompilerService service);
}
