/*
 * Holds one grammar rule: an identifier and an ordered list of alternatives. The rule can be
 * counted, pooled and written as a token stream, or printed as text. Call poolText before
 * writeTokens: a named rule's token uses the id its Text gets from the pool, and that id stays 0
 * until then.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Rule implements TokenWritable {
	
	protected RuleIdentifier _ruleId;
	Vector _vAlts = new Vector();
	
	
	public RuleIdentifier getRuleIdentifier() {
		return _ruleId;
	}
	
	
	public Rule (RuleIdentifier ruleId) {
		_ruleId = ruleId;
	}
	
	
	public int size() {
		return _vAlts.size();
	}
	
	
	public Alt[] getAlts() {
		// Copies into a fresh array, so callers cannot reorder the rule's own list through it.
		Alt[] alts = new Alt[ size() ];
		_vAlts.copyInto( alts );
		return alts;
	}
	
	
	public void setAlts( Alt[] alts ) {
		_vAlts = new Vector();
		for( int i=0; i<alts.length; i++)
			_vAlts.addElement( alts[i] );
	}
	

	public void append( Alt alt ) throws NullPointerException {
		if( null == alt )
			throw new NullPointerException("cannot append null Alt");
		_vAlts.addElement(alt);
	}
	
	
	public Enumeration alts() { return _vAlts.elements(); }
	
	
	public Token.SymbolToken getRuleToken() {
		return getRuleIdentifier().createToken();
	}
	
	
	/**
	 * Counts one rule token, then for each alternative its own tokens plus one end token, the same
	 * as writeTokens emits. For example, two alternatives of 3 tokens each give 1+4+4 = 9.
	 */
	public int tokenCount() {
		int nTokens = 1;
		for( Enumeration e = alts(); e.hasMoreElements(); ) {
			Alt alt = (Alt)(e.nextElement());
			nTokens += alt.tokenCount();
			++nTokens; // end rule token
		}
		return nTokens;
	}
	
	
	public void poolText( StringPool pool ) throws StringPoolException {
		getRuleIdentifier().poolText( pool );
		for( Enumeration e = alts(); e.hasMoreElements(); ) {
			Alt alt = (Alt)(e.nextElement());
			alt.poolText( pool );
		}
	}
	
	
	public void writeTokens(Token.TokenDataOutputStream tdos) throws IOException {
		getRuleToken().write( tdos );
		for( Enumeration e = alts(); e.hasMoreElements(); ) {
			Alt alt = (Alt)(e.nextElement());
			alt.writeTokens( tdos );
			Token.endToken.write( tdos );
		}
	}
	
	
	public String toString() {
		return toString(false);
	}
	
	
	String toString(boolean wRuleDelims) {
		StringBuffer sb = new StringBuffer();
		sb.append( "<" + getRuleIdentifier().toString() + ">" );
		if( wRuleDelims ) {
			// With delimiters the name is bracketed twice, e.g. <<greeting>> = hello | hi.
			sb.insert( 0, '<' );
			sb.append( '>' );
		}
		sb.append( " = " );
		boolean sep = false;
		for( Enumeration e = alts(); e.hasMoreElements(); ) {
			Alt alt = (Alt)(e.nextElement());
			if( sep ) sb.append( " | " );
			sb.append( alt.toString() );
			sep = true;
		}
		sb.append( "." );
		return sb.toString();
	}
	
}
