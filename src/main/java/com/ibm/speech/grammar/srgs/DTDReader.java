package com.ibm.speech.grammar.srgs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * This class
 *  -- looks ahead in the stream, in chunks of 128 characters, for the phrase "<grammar "
 *  -- if "<grammar " is found before any DOCTYPE tag, inserts the DOCTYPE tag just before it
 *  -- uses mark, skip and reset to bring the pointer back to the correct position
 *  -- leaves the stream unchanged if it already contains a DOCTYPE tag,
 *     or if there is no "<grammar " tag
 */
public class DTDReader extends Reader
{
	private BufferedReader in;
	
	public final static String DOCTYPE = "<!DOCTYPE grammar PUBLIC \"-//W3C//DTD GRAMMAR 1.0//EN\" \"http://www.w3.org/TR/speech-grammar/grammar.dtd\">";
	private StringReader prefixReader;

	
  static void dbg(String s1) { dbg("", s1); }
  static void dbg(String ctx, String s1)  { Grammar.dbg(".DTDReader"+ctx, s1); }

	
	/**
	 * The prolog is scanned here, before any read, so the prefix is ready for the first read. An
	 * IOException is only logged, and construction still succeeds.
	 */
	public DTDReader(Reader in) 
	{
		if(!(this.in instanceof BufferedReader))
			this.in = new BufferedReader(in);
		else
			this.in = (BufferedReader)in;
		prefixReader = null;
		
		try {
			processProlog(this.in);
		} catch (IOException e) {
		  dbg("IOException in processProlog:"+e.getMessage());
			
		}
	}
	
	
	/**
	 * Read a single character.  This method will block until a character is
	 * available, an I/O error occurs, or the end of the stream is reached.
	 * <p>The method simply calls read(buffer, 0, 1).
	 *
	 * @return     The character read, or -1 if the end of the stream has been
	 *  		   reached
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public final int read() throws IOException { return super.read(); }
	/**
	 * Read characters into the buffer.  This method will block until a character is
	 * available, an I/O error occurs, or the end of the stream is reached.
	 * <p>The method simply calls the fully specified read() method.
	 *
	 * @param buffer the buffer to read into
	 * @return     The number of characters read starting from 0, or -1 if the end of the stream has been
	 *  		   reached
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public final int read(char[] buffer) throws IOException { return super.read(buffer); }


	/**
	 * Read characters into the buffer.  This method will block until a character is
	 * available, an I/O error occurs, or the end of the stream is reached.
	 * <p>If the prefixReader is not null, read from it first.
	 * If the prefixReader is exhausted, read from the in reader.
	 * If the prefix does not fill up the requested length, call the in reader with the remaining length
	 * <p>
	 * @param buffer the buffer to read into
	 * @param offset contains the offset at which to read
	 * @param length contains the length to read
	 * @return     The number of characters read starting from offset, or -1 if the end of the stream has been
	 *  		   reached
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public final int read(char[] buffer, int offset, int length) throws IOException 
	{ 
		// Prefix characters come first, and the rest of the request is filled from in within the
		// same call. With 10 prefix characters left and length 100, up to 90 more come from in.
		if(null != prefixReader) {
			int n = prefixReader.read(buffer, offset, length);
			if(n < 0) // cannot read anymore
				return in.read(buffer, offset, length);
			int rslt = in.read(buffer, offset+n, length-n);
			// If in ends after some prefix characters, those characters are still returned instead
			// of -1.
			if(rslt < 0)
				rslt = 0;
			return n + rslt;
		} else {
			return in.read(buffer, offset, length);
		}
	}
	/**
	 * Skip n chars.  This method will block until a character is
	 * available, an I/O error occurs, or the end of the stream is reached.
	 * <p>The method simply calls the super's skip(n).
	 *
	 * @param n the number of characters to skip
	 * @return     The number of characters skipped
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	
	public final long skip(long n) throws IOException { return super.skip(n); }
	/**
	 * return whether the stream reader is "ready"
	 * @return True if the Reader is ready to be read, false otherwise
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public final boolean ready() throws IOException { return in.ready(); }
	/**
	 * close the stream reader
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public final void close() throws IOException { in.close(); }
	/**
	 * Non-supported mark implementation
	 *
	 * @param readAheadLimit Number of chars up to which readahead can be done without accuracy
	 *
	 * @exception  IOException  Unsupported method
	 */
	public final void mark(int readAheadLimit) throws IOException { super.mark(readAheadLimit); } 

	/**
	 * Non-supported reset implementation
	 *
	 * @exception  IOException  Unsupported method
	 */
	public final void reset() throws IOException { super.reset(); } 

	/**
	 * Return whether mark is supported (always false)
	 * @return False
	 */
	public final boolean markSupported() { return false; }
	
	
	private final void processProlog(BufferedReader in) throws IOException
	{
		// The scan uses 128-char chunks read through mark, skip, read and reset, so in stays at
		// the stream start until a match.
		final char[] buffer = new char[128];
		int offset = 0;
		
		while (true)
		{
			int n;
			// The mark limit covers the skipped offset plus one chunk, so the reset stays valid.
			in.mark(offset + buffer.length);
			if (0 != offset)
				in.skip(offset);
			if ((n = in.read(buffer, 0, buffer.length)) < 0)
			{
				// End of input with neither tag leaves the stream untouched at its start.
				in.reset();
				dbg("EOF? in processProlog???");
				break;
			}
			
			String s = new String(buffer, 0, n);
			in.reset();
			
			int pos;
			// This is checked before "<grammar ", so a chunk holding both leaves the stream
			// unchanged whichever comes first.
			if ((pos = s.indexOf("<!DOCTYPE")) >= 0)
			{
			  dbg("Found <!DOCTYPE @ "+pos);
				break;
			}
			
			if ((pos = s.indexOf("<grammar ")) >= 0)
			{
			  dbg("Found <grammar @ "+pos+" before <!DOCTYPE");
				// pos is relative to the chunk, so pos + offset counts the characters before
				// "<grammar "; offset 119 and pos 5 read 124.
				char[] newBuffer = new char[pos + offset];
				int read = in.read(newBuffer, 0, newBuffer.length);
				s = new String(newBuffer, 0, read);
				s = s.concat(DOCTYPE);
				// in now sits at "<grammar ", and the prefix replays the consumed text followed by
				// DOCTYPE.
				prefixReader = new StringReader(s);
				break;
			}
			// overlap consecutive chunks so a tag split across a chunk boundary is still found
			offset += buffer.length - "<!DOCTYPE".length();
		}
	}
}
