package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * A Terminal denotes a leaf model or lexical word in the formal grammar.
 */
public class Terminal extends Symbol {
	
	protected Text _name = null;
	
	
	public Terminal( String name ) {
		setName( name );
	}
	
	
	void setName( String name ) {
		_name = new Text( name );
	}
	
	
	/**
	 * Get the terminal name assigned for this terminal at construction time.
	 * @return The name assigned for this symbol.
	 */
	public String getName() {
		String name = null;
		if( null!=_name ) 
			name = _name.getString();
		return name;
	}
	
	
	/**
	 * Both name and tags must be pooled before writeTokens, which writes their ids.
	 */
	public void poolText( StringPool pool ) throws StringPoolException {
		_name.poolText( pool );
		super.poolText( pool );
	}
	
	
	public void writeTokens( Token.TokenDataOutputStream tdos ) throws IOException {
		// Repeats and weight ride on the terminal token; tags follow as separate annotation
		// tokens, matching Symbol.tokenCount.
		Token.TerminalToken tt = new Token.TerminalToken(_name.getId());
		attachRepeats( tt );
		tt.write( tdos );
		writeTags( tdos );
	}
	
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String name = getName();
		// A name with a space is quoted, e.g. "new york" prints with surrounding double quotes.
		if( -1==name.indexOf(' ') )
			sb.append( name );
		else
			sb.append( "\"" + name + "\"" );
		String[] tags = getTagStrings();
		for( int i=0; i<tags.length; i++) {
			sb.append( " :" );
			sb.append( tags[i] );
		}
		// The separator is always added, so a single-repeat terminal ends with a trailing space.
		sb.append( " " );
		sb.append( getRepeatString() );
		return sb.toString();
	}
	
}
