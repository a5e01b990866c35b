/*
 * Checked exception for string pool failures that can also carry the symbol key and an underlying
 * cause, both of which toString appends.
 */
package com.ibm.speech.grammar.bgf;

public class StringPoolException extends java.lang.Exception {
	public Throwable exception;
	public String symbol;
	
	
	public StringPoolException () {
		symbol = null;
	}
	
	
	public StringPoolException (String s) {
		this( s, null );
	}
	
	
	public StringPoolException (String s,String symbolKey) {
		this( s, symbolKey, null );
	}
	
	
	public StringPoolException (String s,String symbolKey,Throwable e) {
		super(s);
		symbol = symbolKey;
		exception = e;
	}
	
	
	/**
	 * For example, symbol "abc" adds " for symbol 'abc'" after the base message text.
	 */
	public String toString() {
		String s = super.toString();
		if( null!=symbol )
			s = s.concat( " for symbol '" + symbol + "'" );
		if( null!=exception )
			s = s.concat( " reported by: " + exception.toString() );
		return s;
	}
	
}
