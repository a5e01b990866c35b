package com.ibm.speech.grammar;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/** The <code>CompilerService</code> interface is implemented by speech grammar
  * compilation capability. It provides a generic mechanism for creating and
  * using platform specific compilation services. */

public interface CompilerService {

    /** Retrieves version information for this compiler service.
      * @return the version information. */
    String getVersion();

    /*--- Service Properties ---*/

    /**
      * Set a compiler service property.
      *
      * @param name Property name to set.
      * @param value Value for property.
      * @exception NullPointerException if name or value is null.
      * @exception IllegalArgumentException if the property cannot be set by this service.
      */
    void setProperty(String name, String value)
	throws NullPointerException, IllegalArgumentException;

    /** Get a compiler service property.
      * @param name The name of the property.
      * @return The value of the property. */
    String getProperty(String name);

    /*--- Grammar Loading ---*/

    /** Load a grammar from a file or URL into the service.
      * @param uri The URI of the grammar.
      * @param host The grammar document host for managing files.
      * @return array of rule names defined by grammar.
      * @see GrammarDocumentService */
    String[] loadGrammar(String uri, GrammarDocumentService host)
	throws CompilerServiceException;

    /** Load a grammar from a file or URL into the service.
      * @param uri The URI of the grammar.
      * @param defaultEncoding The default encoding.
      * @param host The grammar document host for managing files.
      * @return array of rule names defined by grammar.
      * @see GrammarDocumentService */
    String[] loadGrammar(String uri, 
			 String defaultEncoding, 
			 GrammarDocumentService host)
	throws CompilerServiceException;

    /** Load a grammar from a given reader into the service.
      * @param base The base URI used to resolve relative URIs.
      * @param reader The reader containing the grammar text.
      * @param host The grammar document host for managing files.
      * @return array of rule names defined by grammar.
      * @see GrammarDocumentService */
    String[] loadGrammar(String base, 
			 Reader reader, 
			 GrammarDocumentService host)
	throws CompilerServiceException;

    /** Load a grammar from a given reader into the service.
      * @param base The base URI used to resolve relative URIs.
      * @param reader The reader containing the grammar text.
      * @param defaultEncoding The default encoding.
      * @param host The grammar document host for managing files.
      * @return array of rule names defined by grammar.
      * @see GrammarDocumentService */
    String[] loadGrammar(String base, 
			 Reader reader, 
			 String defaultEncoding, 
			 GrammarDocumentService host)
	throws CompilerServiceException;

    /** Load a grammar from a given stream into the service.
      * @param base The base URI used to resolve relative URIs.
      * @param stream The stream containing the grammar.
      * @param host The grammar document host for managing files.
      * @return array of rule names defined by grammar.
      * @see GrammarDocumentService */
    String[] loadGrammar(String base, 
			 InputStream stream, 
			 GrammarDocumentService host)
	throws CompilerServiceException;

    /** Load a grammar from a given stream into the service.
      * @param base The base URI used to resolve relative URIs.
      * @param stream The stream containing the grammar.
      * @param defaultEncoding The default encoding.
      * @param host The grammar document host for managing files.
      * @return array of rule names defined by grammar.
      * @see GrammarDocumentService */
    String[] loadGrammar(String base, 
			 InputStream stream, 
			 String defaultEncoding, 
			 GrammarDocumentService host)
	throws CompilerServiceException;

    /*--- Grammar Compiling ---*/

    /**
      * Get a grammar related property.
      *
      * @param name Property name to get.
      * @return Value of property. */
    String getGrammarProperty(String name)
	throws CompilerServiceException;

    /** Compile the named rule of the loaded grammar and write it to a stream.
      * @param ruleName The rule name to be compiled.
      * @param stream The output stream for writing the rule. */
    void compileRule(String ruleName, OutputStream stream)
	throws CompilerServiceException;
};
