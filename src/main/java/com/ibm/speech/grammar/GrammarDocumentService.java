package com.ibm.speech.grammar;

import java.io.InputStream;

/** The GrammarDocumentService interface is an abstraction for document
  * file stream access from the CompilerService. */

public interface GrammarDocumentService
{
    /** Return a new stream for the specified URI.
     *
     * @throws GrammarDocumentServiceException if the URI is not found.
     */
    public InputStream getDocument(String URI) throws GrammarDocumentServiceException;

    /** Return a new stream for the specified URI relative to the given base URI.
     *
     * @throws GrammarDocumentServiceException if the URI is not found.
     */
    public InputStream getDocument(String URI, String baseURI) throws GrammarDocumentServiceException;

    /** Return a new stream for the specified URI and encoding relative to the given base URI.
     *
     * @throws GrammarDocumentServiceException if the URI is not found.
     */
    public InputStream getDocument(String URI, String baseURI, String encoding) throws GrammarDocumentServiceException;

    /** Release a document file stream.
      */
    public void releaseDocument(String URI, InputStream stream);

    /** Notify host of grammar meta data properties.
      */
    public void setMetaData(String URI, String name, String value, String algorithm);
}
