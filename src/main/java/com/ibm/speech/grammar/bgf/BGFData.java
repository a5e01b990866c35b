package com.ibm.speech.grammar.bgf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * BGFData contains the grammar data required to write a grammar to a 
 * Binary Grammar File (BGF)
 */
public class BGFData {

	class TokenArray {
		Vector _vChunks;
		int _chunkSize = 128;
		int[] _elements;
		int _index;			// current index in _elements
		int _length = 0;	// total number of ints added

		TokenArray(int chunkSize) {
			_vChunks = new Vector();
			_chunkSize = chunkSize;
			_elements = new int[_chunkSize];
			_index = 0;
			_length = 0;
		}
		
		int[] elements() {
			int[] tokens = new int[_length];
			
			if (_length > 0) {

				// Convert the all tokens to a single chunk
				int pos = 0;
				for (Enumeration e = _vChunks.elements(); e.hasMoreElements();) {
					int[] src = (int[]) e.nextElement();
					System.arraycopy(src, 0, tokens, pos, src.length);
					pos += src.length;
				}
				
				// and the current chunk
				if (_index > 0) {
					System.arraycopy(_elements, 0, tokens, pos, _index);
					_elements = new int[_chunkSize];
					_index = 0;
				}
		
				// and save these as a single chunk
				_vChunks.clear();
				_vChunks.addElement(tokens);
			}
			
			return tokens;
			
		} // elements()
		
		void add(int token) {
			if (_index >= _elements.length) {
				_vChunks.addElement(_elements);
				_elements = new int[_chunkSize];
				_index = 0;
			}
			_elements[_index] = token;
			++_index;
			++_length;
		}
	} // TokenArray
	
	/**
	 * the token vector
	 */
	Vector vTokens;
	TokenArray tokens = new TokenArray(48);
	
	/**
	 * the pool of null-terminated unicode strings
	 */
	StringPool pool;
	
	/**
	 * index of tag format string, or -1 if none
	 */
	int tagFormat;

	/**
	 * number of rules in the grammar
	 */
	int nRules;

	/**
	 * index of the root token
	 */
	int root;
	
	/**
	 * The end token
	 */
	static int endToken = Token.EndToken.createRaw();

	/**
	 * Constructs an empty BGFData
	 */
	public BGFData() {
		this(new MemoryStringPool());
	}
		
	/**
	 * Constructs an empty BGFData with the given StringPool
	 * @param pool the StringPool to be used for all string resources.
	 */
	public BGFData(StringPool pool) {
		this.pool = pool;
		nRules = 0;
		tagFormat = -1;
	}

	/**
	 * Sets the tag format attribute of the grammars
	 * @param tagFormat the tag format
	 */
	public void setTagFormat(String tagFormat)
		throws StringPoolException
	{
		this.tagFormat = pool.add(new Text(tagFormat));
	}
	
	/**
	 * Sets the root attribute of the grammars
	 * @param root the name of the root rule.
	 */
	public void setRoot(String root)
		throws StringPoolException
	{
			this.root = pool.add(new Text(root));
	}

	/**
	 * Sets the root attribute of the grammars
	 * @param id the id of the root rule.
	 */
	public void setRoot(int id) 
	{
		this.root = Token.RuleIdToken.createRaw(id);
	}
	
	/**
	 * Returns the id of the root rule
	 * @return id of the root rule
	 */
	public int getRootId() { return root; }
	
	/**
	 * Returns the tag format as specified in the grammar
	 * @return Returns the tag format
	 */
	public int getTagFormatId() { return tagFormat; }
	
	/**
	 * Gets the number of rules in the grammar including invisible rules
	 * @return the number of rules in the grammar
	 */
	public int getRuleCount() {
		return nRules;
	}

	/**
	 * Returns the StringPool used by this BGFData
	 * @return StringPool used by this BGFData
	 */
	public StringPool getStringPool() { return pool; }

	/**
	 * Returns the number of tokens in BGFData
	 * @return number of tokens in BGFData
	 */
	public int getTokensCount() { return tokens._length; }

	// Public API for adding rules etc. Used to build the grammar
	// token vector.
	
	/**
	 * Appends a new RuleName token to the token vector
	 * @param name rule name.
	 */
	public void AddRule(String name) throws StringPoolException
	{
		int id = pool.add(new Text(name));
		tokens.add(Token.RuleNameToken.createRaw(id));
		nRules++;
	}

	/**
	 * Appends a new RuleName token to the token vector
	 * @param namespace rule namespace, or null for none.
	 * @param name rule name.
	 */
	public void AddRule(String namespace, String name)
		throws StringPoolException
	{
		if (null == namespace)
			AddRule(name);
		else {
			int id = pool.add(new NamespaceText(namespace, name));
			tokens.add(Token.RuleNameToken.createRaw(id));
			nRules++;
		}
	}
	
	/**
	 * Appends a new RuleId token to the token vector
	 * @param id rule id.
	 */
	public void AddRule(int id) 
	{
		tokens.add(Token.RuleIdToken.createRaw(id));
		nRules++;
	}
	
	/**
	 * End of rule marker. Appends an EndToken after the last token of rule
	 */
	public void EndRule() 
	{
		tokens.add(endToken);
	}
	
	/**
	 * Start of alternative marker. Appends a WeightToken to the token vector
	 * without an EndToken.
	 * @param weight Weight of the alternative. A negative value means default weight.
	 */
	public void AddAlt(float weight) 
	{
		int w = Alt.W2I(weight);
		if (Alt.DEFAULT_WEIGHT != w)
			tokens.add(Token.WeightToken.createRaw(w));
	}
	
	/**
	 * Appends an EndToken after the last token of an alternative
	 */
	public void EndAlt() 
	{
		tokens.add(endToken);
	}
	
	/**
	 * Adds a new terminal with single occurence and default weight
	 * @param text The text of the terminal
	 */
	public void AddTerminal(String text)
		throws StringPoolException
	{
		AddTerminal(text, 1, 1, -1.f);
	}

	/**
	 * Adds a new terminal with given occurrencies and default weight
	 * @param text The text of the terminal
	 * @param min minimum number of repeats
	 * @param max maximum number of repeats
	 */
	public void AddTerminal(String text, int min, int max)
		throws StringPoolException
	{
		AddTerminal(text, min, max, -1.f);
	}
		
	/**
	 * Adds a new terminal with given occurrencies and weight
	 * @param text The text of the terminal
	 * @param min minimum number of repeats
	 * @param max maximum number of repeats
	 * @param weight weight assigned the symbol. If specified weight < 0, 
	 * then the default weight is used.
	 */
	public void AddTerminal(String text, int min, int max, float weight)
		throws StringPoolException
	{
		int t = Token.TerminalToken.createRaw(pool.add(new Text(text)));
		AddWithRepeats(t, min, max, weight);
	}
	
	
	/**
	 * Adds a non-terminal with the given name and single occurence
	 * @param name The name of the non-terminal
	 */
	public void AddInternNonTerminal(String name)
		throws StringPoolException
	{
		AddInternNonTerminal(name, 1, 1, -1.f);
	}
	
	/**
	 * Adds a non-terminal with the given name and occurrence limits 
	 * @param name The name of the non-terminal
	 * @param min minimum number of repeats
	 * @param max maximum number of repeats
	 */
	public void AddInternNonTerminal(String name, int min, int max)
		throws StringPoolException
	{
		AddInternNonTerminal(name, min, max, -1.f);
	}
	
	/**
	 * Adds a non-terminal with the given name, occurrence limits 
	 * and weight.
	 * @param name The name of the non-terminal
	 * @param min minimum number of repeats
	 * @param max maximum number of repeats
	 * @param weight weight assigned the symbol. If specified weight < 0, 
	 * then the default weight is used.
	 */
	public void AddInternNonTerminal(String name, int min, int max, float weight)
		throws StringPoolException
	{
		int t  = Token.InternNonTerminalToken.createRaw(pool.add(new Text(name)));
		AddWithRepeats(t, min, max, weight);
	}
	
	/**
	 * Adds a qualified non-terminal with the given name and single occurence
	 * @param namespace The namespace of the non-terminal
	 * @param name The name of the non-terminal
	 * @throws StringPoolException
	 */
	public void AddInternNonTerminal(String namespace, String name)
		throws StringPoolException
	{
		AddInternNonTerminal(namespace, name, 1, 1, -1.f);
	}
	
	/**
	 * Adds a non-terminal with the given name and occurrence limits 
	 * @param namespace The namespace of the non-terminal
	 * @param name The name of the non-terminal
	 * @param min minimum number of repeats
	 * @param max maximum number of repeats
	 * @throws StringPoolException
	 */
	public void AddInternNonTerminal(String namespace, String name, int min, int max)
		throws StringPoolException
	{
		AddInternNonTerminal(namespace, name, min, max, -1.f);
	}
	
	/**
	 * Adds a non-terminal with the given name, occurrence limits 
	 * and weight.
	 * @param namespace The namespace of the non-terminal
	 * @param name The name of the non-terminal
	 * @param min minimum number of repeats
	 * @param max maximum number of repeats
	 * @param weight weight assigned the symbol. If specified weight < 0, 
	 * then the default weight is used.
	 * @throws StringPoolException
	 */
	public void AddInternNonTerminal(String namespace, String name, int min, int max, float weight)
		throws StringPoolException
	{
		int t  = Token.InternNonTerminalToken.createRaw(pool.add(new NamespaceText(namespace, name)));
		AddWithRepeats(t, min, max, weight);
	}
	
	/**
	 * Adds a temporary non-terminal with the given id and single occurence.
	 * @param id index of the temp rule in the temp rules vector
	 */
	public void AddTempNonTerminal(int id)
	{
		AddTempNonTerminal(id, 1, 1, -1.f);
	}
	
	/**
	 * Adds a temporary non-terminal with the given id and occurrence limits 
	 * @param id index of the temp rule in the temp rules vector
	 * @param min minimum number of repeats
	 * @param max maximum number of repeats
	 */
	public void AddTempNonTerminal(int id, int min, int max)
	{
		AddTempNonTerminal(id, min, max, -1.f);
	}
	
	/**
	 * Adds a temporary non-terminal with the given id, occurrence limits 
	 * and weight.
	 * @param id index of the temp rule in the temp rules vector
	 * @param min minimum number of repeats
	 * @param max maximum number of repeats
	 * @param weight weight assigned the non-terminal. If specified weight < 0, 
	 * then the default weight is used.
	 */
	public void AddTempNonTerminal(int id, int min, int max, float weight)
	{
		int t  = Token.TempNonTerminalToken.createRaw(id);
		AddWithRepeats(t, min, max, weight);
	}
	
	/**
	 * Adds a <null>
	 */
	public void AddNULL(){  
		tokens.add(Token.SpecialToken.createRaw(Token.SpecialToken.typeNULL));
	}
	
	/**
	 * Adds a <void>
	 */
	public void AddVOID() {
		tokens.add(Token.SpecialToken.createRaw(Token.SpecialToken.typeVOID));
	}
	
	/**
	 * Adds a <garbage>
	 */
	public void AddGARBAGE() {
		tokens.add(Token.SpecialToken.createRaw(Token.SpecialToken.typeGARBAGE));
	}
	
	/**
	 * Adds an annotation 
	 * @param annotation the text of the annotation 
	 * @throws StringPoolException
	 */
	public void AddAnnotation(String annotation)
		throws StringPoolException
	{
		int a = pool.add(new Text(annotation));
		tokens.add(Token.AnnotationToken.createRaw(a));
	}
	
	private void AddWithRepeats(int t, int min, int max, float weight) {
		int w = -1;
		if (weight >= 0.f) {
			w = Symbol.W2I(weight);
		}
		AddWithRepeats(t, min, max, w);
	}
	private void AddWithRepeats(int t, int min, int max, int weight)
	{
		// strip off flags 
		int h = t & ~Token.repeatMask; 
		int f = 0;
		// set the repeats flag
		if (1 == min && 1 == max)
			f |= Token.repeatNone; // exactly once
		else if (0 == min && 1 == max)
			f |= Token.repeatOptional; // zero or once
		else if (Integer.MAX_VALUE == max && (0 == min || 1 == min)) {
			if (0 == min)
				f |= Token.repeatStar; // zero or more
			else
				f |= Token.repeatPlus; // one or more
		}
		else 
			f |= Token.repeatTimes; // range
		
		// set the weight flag
		if (-1 == weight)
			f &= ~Token.repeatWithWeight; // no weight;
		else
			f |= Token.repeatWithWeight;
		
		// write the token
		tokens.add(h | f);
		
		// write additional tokens if needed
		if (Token.repeatWithWeight == (f & Token.repeatWithWeight))
			tokens.add(Token.WeightToken.createRaw(weight));
		if (Token.repeatTimes == (f & Token.repeatTimes)) {
			tokens.add(Token.IntegerToken.createRaw(min));
			tokens.add(Token.IntegerToken.createRaw(max));
		}
	}
	
	/**
	 * The trio structure consists of the grammar data in 3 arrays.
	 * These three arrays can be used to dump the grammar to a file or a
	 * std::vector&lt;BYTE>+2 std::vector&lt;int>.
	 * @see BGFData#getData
	 */
	public static class trio {
		/**
		 * array with header of the BGF file.
		 */
		public int[] header; 
		/** 
		 * array of tokens.
		 */  				  
		public int[] tokens;	  
		/**
		 * array of strings.
		 */  				  
		public byte[]  pool;
		
		String encoding = null;
		
		// header
		public static final int LDATA = 0;
		public static final int LHEAD = 1; 
		public static final int VERSION = 2; 
		public static final int VERSION_HBG0 = 0x48424730; // HBG0
		public static final int VERSION_LBG0 = 0x3047424C; // 0GBL 
		public static final int	NTOKENS = 3;
		public static final int NRULES = 4; 
		public static final int LWORDS = 5; 
		public static final int NWORDS = 6;
		public static final int ROOT   = 7;
		public static final int OUTPUT = 8;
		public static final int CODEPAGE = 9;
		public static final int COMPILINGFLAGS = 10; 
		public static final int DECODINGFLAGS = 11;
		public static final int TAGFORMAT = 12;
		public static final int PAD = 13;
		
		private static final String[] hStr = { 
			"lData",
			"lHead",
			"Version",	
			"nTokens", 
			"nRules", 
			"lWords", 
			"nWords",
			"root",
			"output",
			"codePage",
			"compilingFlags",
	        "decodingFlags",
	        "tagFormat",
	        "pad"
		};

		public void dbg() {
			if (!Token._dbgToken)
				return;

			if (null != this.header) {
				Token.dbgToken("<header>");
				for (int i=0; i<this.header.length; ++i)
					Token.dbgToken( Token.toHexString(this.header[i]) + "\t\t; " + hStr[i]);
				Token.dbgToken("</header>");
			}
               
			if (null != this.tokens) {
				Token.dbgToken("<tokens>");
				for (int i=0; i<this.tokens.length; ++i)
					Token.dbgToken( Token.toHexString(this.tokens[i]) + "\t\t; " + Token.comments(this.tokens[i]));
				Token.dbgToken("</tokens>");
			}

			if (null != this.pool) {
				Token.dbgToken("<pool>");
				String strPool;
				try {
					strPool = new String(this.pool, encoding);
				} catch (UnsupportedEncodingException e) {
					strPool = new String(this.pool);
				}
				StringTokenizer sTok = new StringTokenizer(strPool, "\u0000");
				int i = 1;
				while (sTok.hasMoreTokens()) {
					Token.dbgToken(""+i+") \""+sTok.nextToken()+"\"");
					++i;
				}
				Token.dbgToken("</pool>");
			}
		}
	}  // end class trio 	

	/**
	 * Returns a trio that contains data in the compressed BGF format.
	 * The information retrieved can be used to dump the grammar to
	 * a file or hash table.
	 * @param locale	A locale that should be used to encode
	 * 					the text strings to the proper codepage.
	 * @param compilingFlags	Includes static compilation flags, 
	 * 							typically used to indicate the presence of baked in components.
	 * @param decodingFlags		Optional flags for the recognizing engine.
	 * @return	a trio object containing 3 array: int[] header.
	 *          int[]; tokens and byte[] pool (encoded with the appropriate
	 *          encoding).
	 * @throws UnsupportedEncodingException
	 */
	public trio getData(Locale locale, int compilingFlags, int decodingFlags) 
		throws UnsupportedEncodingException, StringPoolException
	{
		dbg("Getting Codepage & Encoding info. for locale: " + locale);
		Grammar.loadLocaleCodepages();
		int iLocalDefAnsiCP = Grammar.getCodepage(locale);
		if (-1 == iLocalDefAnsiCP)
			iLocalDefAnsiCP = 1;

		String encoding = Grammar.getEncoding(locale);
		if (null == encoding) {
			if (1 != iLocalDefAnsiCP)
				encoding = "Cp" + iLocalDefAnsiCP;
			else
				encoding = "UTF-8";
		}
		
		int[] header = new int[14];
		trio theTrio = new trio();
		theTrio.header = header;
		theTrio.tokens = this.tokens.elements();
		// convert the pool string to bytes
		dbg("Getting Pool bytes with encoding '"+encoding+"'");
		try {
			theTrio.pool = this.pool.getBytes(encoding);
			theTrio.encoding = encoding;
		} catch (UnsupportedEncodingException ex) {
			dbg("UnsupportedEncodingException:"+ex.getMessage());
			String msg =  "The system does not support encoding '" + 
						  encoding + "'";
			if (null != locale)
				msg = msg.concat(" used for Locale '"+locale.toString()+"'");
			
			throw new UnsupportedEncodingException (msg);
		}
		header[trio.LHEAD]= 4 * header.length;
		header[trio.NTOKENS] = theTrio.tokens.length;
		header[trio.NRULES]  = this.nRules;
		header[trio.LWORDS]	 = theTrio.pool.length;
		header[trio.LDATA]   = header[trio.LHEAD] +
							   header[trio.NTOKENS] * Token.getByteLength() +
							   header[trio.LWORDS];
		header[trio.VERSION] = trio.VERSION_HBG0;
		header[trio.NWORDS]  = pool.getCount();
		header[trio.ROOT]	 = this.root;
		header[trio.OUTPUT]      = 0;	
		header[trio.CODEPAGE]    = iLocalDefAnsiCP;
		header[trio.COMPILINGFLAGS] = compilingFlags; 
		header[trio.DECODINGFLAGS]  = decodingFlags;  
		header[trio.TAGFORMAT]      = this.tagFormat;
		header[trio.PAD]            = 0;

		return theTrio;
	}
	
	/** 
	 * Converts this BGFData object to BGF format, and write to the given stream.
	 * @see BGFData#getData(Locale, int, int)
	 * @param out output stream to write to
	 * @param locale	A locale that should be used to encode
	 * 					the text strings to the proper codepage.
	 * @param compilingFlags	Includes static compilation flags, 
	 * 							typically used to indicate the presence of baked in components.
	 * @param decodingFlags		Optional flags for the recognizing engine.
	 * @param littleEndian 		endian mode: big endian if false, or little endian if true
	 * @throws IOException
	 * @throws StringPoolException 
	 */
	public int write(OutputStream out, Locale locale, int compilingFlags, int decodingFlags, boolean littleEndian)
		throws IOException, StringPoolException
	{
		trio theTrio = getData(locale, compilingFlags, decodingFlags);
		
		// create the Token.OutputStream
		dbg("Creating Token Stream");
		Token.TokenDataOutputStream tout;
		if (littleEndian) {
			tout = new Token.LittleEndianTokenDataOutputStream(out);
			theTrio.header[trio.VERSION] = trio.VERSION_LBG0;
		}
		else {
			tout = new Token.BigEndianTokenDataOutputStream(out);
			theTrio.header[trio.VERSION] = trio.VERSION_HBG0;
		}
		
		// write head
		dbg("Writing Header");
		Token.dbgToken("<header>");
		for (int i=0; i<theTrio.header.length; ++i) {
			writeInt(tout, theTrio.header[i], "");
		}
		Token.dbgToken("</header>");		
		
		int[] tokens = theTrio.tokens;
		byte[] pool = theTrio.pool;
		
		// write the token array
		dbg("Writing Tokens");
		Token.dbgToken("<tokens>");
	    for (int i=0; i< tokens.length; ++i )
	    	WriteRawToken(tout, tokens[i]);
		Token.dbgToken("</tokens>");		

		// write pool
		dbg("Writing pool");
		tout.write(pool);
		
		if (Token._dbgToken) {
			Token.dbgToken("<pool>");
			int i = 1;
			for (Enumeration e = this.pool.strings(); e.hasMoreElements();) {
				Token.dbgToken(""+i+") \""+e.nextElement()+"\"");
				++i;
			}
			Token.dbgToken("</pool>");
		}
		dbg("Finished writing BGF Data");
		
		return theTrio.header[trio.LDATA];
	}

	
	// Write an integer to the stream.
	int writeInt(Token.TokenDataOutputStream out, int n, String str) 
		throws IOException
	{
		out.writeInteger(n);
			
		if (Token._dbgToken)
			Token.dbgToken(Token.toHexString(n)+"\t\t; "+str);
		return 4;
	}

	/**
	 * Write a token, specified by its raw representation
	 * @param tout
	 * @param aToken
	 * @throws IOException
	 */
	void WriteRawToken(Token.TokenDataOutputStream tout, int aToken) 
		throws IOException
	{
	   tout.writeInteger(aToken);
		if (Token._dbgToken)
			Token.dbgToken(Token.toHexString(aToken)+"\t\t; "+ Token.comments(aToken));
	}
	
	static void dbg(String s) {
		Grammar.dbg(".BGFData", s);
    }
	
}
