package com.ibm.speech.grammar.srgs;

import java.io.IOException;
import java.io.Reader;

/**
 * Each implementation handles one media type; GrammarParserFactory picks one by its exact media
 * type string.
 */
public interface GrammarParser {
    /**
     * Handle grammars that can include other grammar(s).
     */
    public interface SupportsIncludes {
	String [] getIncludes();
    }
    /**
     * Handle grammars that can import other grammar(s).
     */
    public interface SupportsImports {
	/**
	 * Attempt to resolve any import statements in the grammar.
	 * @param resolver The resolver used to locate imported grammars.
	 */
	void resolveImports(URIRuleResolver resolver);
    }
    
    /**
     * Filled by the factory's media detection. detectedEncoding comes from matching header bytes
     * and charEncoding from the encoding named in the text. Unset fields print as "null" in
     * toString.
     */
    public class MediaInfo {
	public String mediaType;
	public String byteOrder;
	// detected encoding from BOM
	public String detectedEncoding;
	public String version;
	// encoding in parse text
	public String charEncoding;
	public String locale;
	
	public String toString() {
	    return mediaType + "; " + byteOrder + "; " + detectedEncoding + "; "
			 + version + "; " + charEncoding + "; " + locale;
	}
    }

    /**
     * Returns the media type supported by this parser as a string
     * @return A String containing mediatype information
     */
    public String getMediaType();
    
    /**
     *<p> Returns the default Tag Format supported by this parser.
     * If no default tag format for this type of grammar, it will return null.</p>
     */
    public String getDefaultTagFormat();
    
    /**
     * Reads a Grammar object from a character input stream.
     * @param g An (empty) Grammar object
     * @param r The reader supplying the grammar text
     * @exception java.io.IOException
     * @exception GrammarParseException
     */
    void parse(Grammar g, Reader r)
	    throws IOException, GrammarParseException;
    
    /**
     * Returns {@link MetaData Metadata} retrieved during parsing. 
     * @return See {@link MetaData Metadata} for metadata available information.
     */
    MetaData getMetaData();
}
