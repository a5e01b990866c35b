package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * SpecialSymbol is a recognizer virtual symbol that modifies the recognition path.
 * NULL is a transparent symbol, GARBAGE stands for unmodelled terminal symbols
 * and VOID blocks the recognition path.
 */
public class SpecialSymbol extends Symbol {
	
	/**
	 * Shared instances; call create() to get a separate symbol with its own tags, weight and
	 * repeats.
	 */
	public static SpecialSymbol NULL = new SpecialSymbol( "NULL", Token.SpecialToken.NULL );
	public static SpecialSymbol GARBAGE = new SpecialSymbol( "GARBAGE", Token.SpecialToken.GARBAGE );	// catch all for unmodelled terminal symbols
	public static SpecialSymbol VOID = new SpecialSymbol( "VOID", Token.SpecialToken.VOID );
	
	protected Token _st = null;
	protected String _name;
	
	
	protected SpecialSymbol( String name, Token st ) {
		_name = name;
		_st = st;
	}
	
	
	/**
	 * Creates a new SpecialSymbol with the same name and token as this one.
	 * @return A SpecialSymbol
	 */
	public SpecialSymbol create() {
		// The copy shares only the name and token; it starts with no tags, default weight and
		// single repeat.
		return new SpecialSymbol( _name, _st );
	}
	
	
	/**
	 * One special token plus one annotation per tag; unlike Symbol.tokenCount, repeats and weight
	 * are never counted because writeTokens never writes them.
	 */
	public int tokenCount() {
		return 1 + _vTags.size();
	}
	
	
	public void writeTokens( Token.TokenDataOutputStream tdos ) throws IOException {
		_st.write( tdos );
		writeTags( tdos );
	}
	
	
	public String toString() {
		StringBuffer sb = new StringBuffer( "<" + _name + ">" );
		String[] tags = getTagStrings();
		for( int i=0; i<tags.length; i++) {
			sb.append( " -> " );
			sb.append( tags[i] );
		}
		return sb.toString();
	}
	
}
