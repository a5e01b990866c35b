/*
 * Wraps a string with its cached hash code and a pool id; the id stays 0 until poolText stores
 * what the pool's add returns.
 */
package com.ibm.speech.grammar.bgf;

/**
 * Maps a string to a numeric key.
 */
public class Text {
	
	protected String _str; 
	protected int _code;
	protected int _id = 0;
	
	public Text() { this(null); }
	
	public Text(String s) {
		_str = s;
		if( null!=_str )
			_code = _str.hashCode();
		else
			_code = 0;
	}
	
	public String getString() {
		return _str;
	}
	
	
	public void poolText( StringPool pool ) throws StringPoolException {
		setId( pool.add(this) );
	}
	
	
	public int getId() {
		return _id;
	}
	
	
	public void setId( int id ) {
		_id = id;
	}
	
	
	/**
	 * Compares by string content, so both strings must be non-null or a NullPointerException
	 * follows; equals relies on this.
	 */
	public int compareTo( Text o ) {
		return getString().compareTo( o.getString() );
	}
	
	public boolean equals(Object o) {
		return this==o
				|| o instanceof Text && 0==compareTo((Text)o);
	}
	
	
	public int hashCode() {
		return _code;
	}
	
}
