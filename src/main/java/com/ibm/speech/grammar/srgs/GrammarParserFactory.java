package com.ibm.speech.grammar.srgs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

/**
 * Parser factory class. This class is simply used to create parsers for various grammar types.
 */
public class GrammarParserFactory {
    /**
     * Returns a parser for the specified media type.
     * @param sMediaType Media type to create parser for.
     * @return Parser or null if the specified media type is not supported
     */
    public static GrammarParser createParser(String sMediaType) {
	dbg("Creating Parser for mediaType "+sMediaType );
	// Matching is exact and case-sensitive. sMediaType must not be null, because String.compareTo
	// throws NullPointerException on it. Each call returns a new parser.
	if ( 0 == ABNFGrammarParser.getMediaTypeString().compareTo(sMediaType) )
	    return new ABNFGrammarParser();
	else if ( 0 == XMLGrammarParser.getMediaTypeString().compareTo(sMediaType) )
	    return new XMLGrammarParser();
	else if ( 0 == JSGFGrammarParser.getMediaTypeString().compareTo(sMediaType) )
	    return new JSGFGrammarParser();
	else if ( 0 == BNFGrammarParser.getMediaTypeString().compareTo(sMediaType) )
	    return new BNFGrammarParser();
	return null;
    }

    public static GrammarParser.MediaInfo detectMedia(BufferedReader reader, String sMediaType) {
        String data;
        
        try {
            char[] buf = new char[100];
            // mark and reset leave the reader at its start, so the parser still sees the whole
            // text. At most 100 characters are sniffed; an empty stream or an IOException gives
            // null.
            reader.mark(buf.length);
            int nread = reader.read( buf, 0, buf.length );
            reader.reset();
            if( nread > 0 ) {
                data = new String(buf, 0, nread);
                if( 0 == data.length() && nread > 1 ) {
                    // Try again -- The read did not complete for some reason
                    data = new String(buf,0,nread-1);
                }
            } else {
                return null;
            }
        } catch(IOException e) {
            return null;
        }

        return detectMedia(data, sMediaType);
    }
    
    public static GrammarParser.MediaInfo detectMedia(BufferedInputStream is, String sEncoding, String sMediaType) {
        byte[] buf;
        String data;

        try {
            int i = 0;
            buf = new byte[100];
            is.mark(buf.length);
            int nread = is.read( buf, 0, buf.length );
            is.reset();
            if( nread > 0 ) {
                // Only the first line is examined.
                boolean done = false;
                while(i<nread && !done) {
                    if( '\n' == buf[i] || '\r' == buf[i] )
                        done = true;
                    else
                        i++;
                }
                nread = i;
                // Trims the buffer to the first line, so byte-level detection sees nothing past
                // it. A full 100-byte read with no line break is kept whole.
                if( buf.length != nread ) {
                    byte[] buf2 = new byte[nread];
                    System.arraycopy(buf, 0, buf2, 0, nread);
                    buf = buf2;
                }

                // With a known encoding the bytes are decoded directly; without one, the encoding
                // is guessed from the header bytes.
                if( null != sEncoding ) {
                    data = createString(buf, 0, nread, sEncoding);
                    if( 0 == data.length() && nread > 1 ) {
                        // Try again -- The read did not complete for some reason
                        data = createString(buf, 0, nread-1, sEncoding);
                    }
                    
                    return detectMedia(data, sMediaType);
                } else
                    return detectMedia(buf, sMediaType);
            } else {
                return null;
            }
        } catch(IOException e) {
            return null;
        }
    }
    
    private static String createString( byte[] buf, int offset, int count, String enc ) {
        String s = null;
    
        // A null or unsupported encoding falls back to the platform default charset.
        if( null != enc ) {
            try {
                s = new String(buf, offset, count, enc);
            } catch(UnsupportedEncodingException e) {
                s = null;
            }
        }
        if( null == s ) {
            s = new String(buf, offset, count);
        }

        return s;
    }
    
    static GrammarParser.MediaInfo detectMedia(String data, String sMediaType) {

	dbg("Detecting Media Info. from '"+data+"'");

	// Check using the supplied Media type if specified
	StringReader sReader = new StringReader(data);
	// A supplied media type wins over sniffing; an unrecognised type falls through to the prefix
	// checks below.
	if( null != sMediaType ) {
	    if( 0 == XMLGrammarParser.getMediaTypeString().compareTo(sMediaType) ) {
		return XMLGrammarParser.readMediaInfo( sReader );
	    } else if( 0 == ABNFGrammarParser.getMediaTypeString().compareTo(sMediaType) ) {
		return ABNFGrammarParser.readMediaInfo( sReader );
	    } else if( 0 == JSGFGrammarParser.getMediaTypeString().compareTo(sMediaType) ) {
		return JSGFGrammarParser.readMediaInfo( sReader );
	    } else if( 0 == BNFGrammarParser.getMediaTypeString().compareTo(sMediaType) ) {
		return null; // no media info reader for BNF
	    }
	}

	GrammarParser.MediaInfo minfo = null;
	// Prefixes match only in all upper or all lower case, so "<?Xml" is not recognised.
	if( data.startsWith("<?xml") || data.startsWith("<?XML") ) {
	    minfo = XMLGrammarParser.readMediaInfo( sReader );
	} else if( data.startsWith("#ABNF") || data.startsWith("#abnf") ) {
	    minfo = ABNFGrammarParser.readMediaInfo( sReader );
	} else if( data.startsWith("#JSGF") || data.startsWith("#jsgf") ) {
	    minfo = JSGFGrammarParser.readMediaInfo( sReader );
	}

	return minfo;
    }

    static GrammarParser.MediaInfo detectMedia(byte[] data, String sMediaType) {
	GrammarParser.MediaInfo minfo = null;
	if( null != sMediaType ) {
	    String encoding;

	    if( 0 == XMLGrammarParser.getMediaTypeString().compareTo(sMediaType) ) {
		encoding = detectEncoding("<?xml", data);
		if( null != encoding ) {
		    try {
			String s = new String(data, encoding);
			StringReader sReader = new StringReader(s);
			minfo = XMLGrammarParser.readMediaInfo( sReader );
			minfo.detectedEncoding = encoding;
		    } catch (UnsupportedEncodingException e) {
			return null;
		    }
		}
	    } else if( 0 == ABNFGrammarParser.getMediaTypeString().compareTo(sMediaType) ) {
		encoding = detectEncoding("#ABNF", data);
		if( null != encoding ) {
		    try {
			String s = new String(data, encoding);
			StringReader sReader = new StringReader(s);
			minfo = ABNFGrammarParser.readMediaInfo( sReader );
			minfo.detectedEncoding = encoding;
		    } catch (UnsupportedEncodingException e) {
			return null;
		    }
		}
	    } else if( 0 == JSGFGrammarParser.getMediaTypeString().compareTo(sMediaType) ) {
		encoding = detectEncoding("#JSGF", data);
		if( null != encoding ) {
		    try {
			String s = new String(data, encoding);
			StringReader sReader = new StringReader(s);
			minfo = JSGFGrammarParser.readMediaInfo( sReader );
			minfo.detectedEncoding = encoding;
		    } catch (UnsupportedEncodingException e) {
			return null;
		    }
		}
	    } else if( 0 == BNFGrammarParser.getMediaTypeString().compareTo(sMediaType) ) {
		return null; // no media info reader for BNF
	    }
	} else {
	    // No media type use autodetection
	    minfo = detectMedia(data, XMLGrammarParser.getMediaTypeString());
	    if( null != minfo )
		return minfo;
	    
	    minfo = detectMedia(data, ABNFGrammarParser.getMediaTypeString());
	    if( null != minfo )
		return minfo;

	    minfo = detectMedia(data, JSGFGrammarParser.getMediaTypeString());
	    if( null != minfo )
		return minfo;
	}
	
	return minfo;
    }

    static String detectEncoding( String header, byte[] data ) {
	String detectedEncoding = null;
	// Try each encoding of the header against the start of the data
	String[] encodingList = { "UTF-16BE", "UTF-16LE", "UTF-16", "UTF-8", "ISO-8859-1", "US-ASCII" };

	dbg("Detecting encoding for '"+header+"'");
	// Order matters. Every header is ASCII, so its UTF-8, ISO-8859-1 and US-ASCII bytes are
	// identical and UTF-8 always wins among those three. Java's "UTF-16" encoder prepends a
	// big-endian byte-order mark, so that entry matches only data starting with one. "#ABNF" in
	// UTF-16BE is 10 bytes, with a zero byte before each character.
	for(int curEnc = 0; curEnc < encodingList.length; curEnc++ ) {
	    String enc = encodingList[curEnc];
	    try {
		byte[] bData = header.getBytes(enc);
		int j;
		for(j=0; j<bData.length && j<data.length && bData[j] == data[j]; j++ ) {
		}
		// A match needs every header byte, so data shorter than the header never matches.
		if( j >= bData.length ) {
		    detectedEncoding = enc;
		    dbg("Matched encoding:" + enc + " for " + header );
		    break;
		}
	    } catch(UnsupportedEncodingException e) {
		// Did not match
	    }
	}

	return detectedEncoding;
    }
    
    static void dbg(String s) { dbg("", s); }
    static void dbg(String loc, String s) {
	Grammar.dbg(".GrammarParserFactory"+loc, s );
    }
}
