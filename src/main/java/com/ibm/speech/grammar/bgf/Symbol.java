package com.ibm.speech.grammar.bgf;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Abstract class defining features common to single symbol of the formal language grammar
 * corresponding to the labels for the arc traversal of a finite state machine. The symbol
 * may a nonterminal or a terminal that is sometimes referred to as a "model" or an acoustic
 * model in speech recognition applications. Symbols may be repeated and weighted
 * probabilistically.
 */
public abstract class Symbol {
	
	protected Vector _vTags = new Vector();
	protected int _weight = DEFAULT_WEIGHT;
	
	
	public static final int DEFAULT_WEIGHT = -1;
	private static final int _minWeight = 0;
	/**
	 * Fixed-point scale: a weight of 1.0 maps to 1048576.
	 */
	private static final int _maxWeight = 1 << 20; // 0x00100000; 1.0 as a binary number
	
	
	/**
	 * Clamps to [0, 1] before scaling, e.g. 0.5 gives 524288. NaN fails both tests and casts to 0.
	 */
	public static int W2I( float weight ) {
		if( weight < 0 )
			weight = 0;
		else if( weight > 1 )
			weight = 1;
		return (int)( weight * _maxWeight );
	}
	
	
	// repeat symbol declarations
	protected int _minRepeat = 1;
	protected int _maxRepeat = 1;
	/**
	 * Marks an unbounded maximum repeat.
	 */
	public static final int INFINITE_REPEAT = Integer.MAX_VALUE;
	
	/**
	 * Get the minimum number of consecutive times an alternative symbol may occur.  Note
	 * a value of zero indicates that the symbol may be omitted.
	 * 
	 * @return A positive integer >= zero. 
	 */
	public int getMinRepeat() {
		return _minRepeat;
	}
	
	/**
	 * Get the maximum number of consecutive times an alternative symbol may occur.  Note
	 * by default that symbols by default occur singly.  
	 * 
	 * @return A positive integer
	 */
	public int getMaxRepeat() {
		return _maxRepeat;
	}
	
	/**
	 * Set the minimum and maximum number of consecutive times and alternative symbol may occur.
	 * The value of zero for minRepeat implies the symbol is optional.  Negative repeat values are
	 * disallowed. 
	 * 
	 * @param minRepeat Minimum times for an alternative symbol to occur.
	 * @param maxRepeat Maximum times for an alternative symbol to occur.
	 * @throws IllegalArgumentException When
	 * <ul>
	 * <li>the minimum repeat number has a negative value.</li> 
	 * <li>the maximum repeat number has a negative value.</li>
	 * <li>the maximum repeat number has value less than the minimum repeat number.</li>
	 * </ul> 
	 */
	public void setRepeats(int minRepeat, int maxRepeat) throws IllegalArgumentException {
		// Negatives are rejected before the ordering check; min == max, including 0..0, is
		// allowed.
		if( minRepeat<0 || maxRepeat<0 ) throw new IllegalArgumentException( "Negative repeats are not allowed" );
		if( maxRepeat<minRepeat ) throw new IllegalArgumentException( "Minimum repeat should be less than or equal to the maximum repeat" );
		this._minRepeat = minRepeat;
		this._maxRepeat = maxRepeat;
	}
	
	/**
	 * Test whether this terminal has normal repetition.
	 * @return <code>true</code> when the terminal has single repetition; <code>false</code> otherwise.
	 */
	public boolean isSingleRepeat() {
		return _minRepeat==1 && _maxRepeat==1;
	}
	
	
	public boolean isSimpleSymbol() {
		// Simple means single repeat with no weight set.
		return isSingleRepeat() && DEFAULT_WEIGHT==_weight;
	}
	
	
	public boolean isOptional() {
		return _minRepeat==0 && _maxRepeat==1;
	}
	
	
	/**
	 * Examples: 1-1 gives "", 0-1 "?", 0-infinite "*", 1-infinite "+", 3-infinite "<3->", 2-5
	 * "<2-5>".
	 */
	public String getRepeatString() {
		String speechml;
		int min = getMinRepeat();
		int max = getMaxRepeat();
		
		if( min==1 && max==1 )
			speechml = "";
		else if( min==0 && max==1 )
			speechml = "?";
		else if( max==INFINITE_REPEAT ) {
			if( min==0 )
				speechml = "*";
			else if( min==1 )
				speechml = "+";
			else
				speechml = "<" + min + "->";
		} else
			speechml = "<" + min + "-" + max + ">";
		
		return speechml;
	}
	
	
	/**
	 * Get the weight associated with this symbol.
	 * @return The integer weight, or DEFAULT_WEIGHT when none is set.
	 */
	public int getWeight() {
		return _weight;
	}
	
	
	/**
	 * Assign a weight to this symbol for use in recognizer path calculations.
	 * Weights are clamped to integer values between `minWeight' and `maxWeight',
	 * except for DEFAULT_WEIGHT which is kept as is.
	 *
	 * @param weight Value from minWeight to maxWeight, or DEFAULT_WEIGHT.
	 */
	public void setWeight( int weight ) {
		// DEFAULT_WEIGHT (-1) is below the minimum, so it is tested first to keep it from being
		// clamped to 0.
		if( weight != DEFAULT_WEIGHT ) {
			if( weight < _minWeight )
				weight = _minWeight;
			else if( weight > _maxWeight )
				weight = _maxWeight;
		}
		_weight = weight;
	}
	
	
	/**
	 * The float path always scales into [0, _maxWeight], so it can never restore DEFAULT_WEIGHT.
	 */
	public void setWeight( float weight ) {
		_weight = W2I( weight );
	}
	
	
	/**
	 * Get the enumeration of tags for this symbol.
	 * @return An array of string tags.
	 */
	public String[] getTags() {
		String[] tags = new String[ _vTags.size() ];
		int i = 0;
		for( Enumeration e = _vTags.elements(); e.hasMoreElements(); i++ )
			tags[i] = ((Text)e.nextElement()).getString();
		return tags;
	}
	
	
	/**
	 * Add a tag for this symbol.
	 */
	public void addTag(String tag) {
		_vTags.addElement( new Text(tag) );
	}
	
	
	/**
	 * Get an array of Strings with leading and trailing quotation marks when there
	 * are spaces in the tag. 
	 * @return An array of properly quoted strings.
	 */
	public String[] getTagStrings() {
		String[] tags = new String[ _vTags.size() ];
		int i = 0;
		for( Enumeration e = _vTags.elements(); e.hasMoreElements(); i++ ) {
			String tag = ((Text)e.nextElement()).getString();
			// Tags containing a space are quoted; null tags pass through unquoted.
			if( null!=tag && -1!=tag.indexOf(' ') )
				tag = "\"" + tag + "\"";
			tags[i] = tag;
		}
		return tags;
	}
	
	
	/**
	 * Number of TokenWritable elements required for this symbol.
	 * The number of tokens include an optional repeat directive, an optional weight directive,
	 * and one or more tag and item delimiter directives.
	 * @return a positive integer representing the number of TokenWritable objects that will be written to an output stream.
	 */
	public int tokenCount() {
		// Must match the tokens written through attachRepeats and writeTags. Repeats <2-5>, a
		// weight and two tags give 1 + 2 + 1 + 2 = 6.
		int count = 1;
		int min = getMinRepeat();
		int max = getMaxRepeat();
		// Skips 1-1 and 0-1; those, along with "*" and "+", are encoded in the symbol token's
		// repeat type and add no tokens. Only explicit min/max pairs add two integer tokens.
		if( (min!=1 || max!=1) && (min!=0 || max!=1) ) {
			if( max==INFINITE_REPEAT ) {
				if( min==0 || min==1 )
					;
				else	// <min->
					count += 2;
			} else	// <min-max>
				count += 2;
		}
		if( DEFAULT_WEIGHT!=getWeight() )
			count += 1;
		count += _vTags.size();
		return count;
	}
	
	
	public void poolText(StringPool pool) throws StringPoolException {
		for( Enumeration e = _vTags.elements(); e.hasMoreElements(); ) {
			((Text)e.nextElement()).poolText( pool );
		}
	}
	
	
	public abstract void writeTokens(Token.TokenDataOutputStream tdos) throws IOException;
	
	
	/**
	 * Uses the same case order as getRepeatString and tokenCount; a change here must be mirrored
	 * in both. The open-ended <min-> form passes INFINITE_REPEAT as the max integer token.
	 */
	protected void attachRepeats(Token.RepeatableSymbolToken st ) {
		int min = getMinRepeat();
		int max = getMaxRepeat();
		
		if( min==1 && max==1 )
			st.removeRepeats();  // defaults to <1-1>
		else if( min==0 && max==1 )
			st.setRepeatType( Token.repeatOptional );	// optional
		else if( max==INFINITE_REPEAT ) {
			if( min==0 )
				st.setRepeatType( Token.repeatStar );	// zero or more
			else if( min==1 )
				st.setRepeatType( Token.repeatPlus );	// one or more
			else
				st.setRepeats( new Token.IntegerToken(min), new Token.IntegerToken(max) );
		} else
			st.setRepeats( new Token.IntegerToken(min), new Token.IntegerToken(max) );
		
		// Passing null clears any weight left on the token.
		if( DEFAULT_WEIGHT == getWeight() )
			st.setWeight( null );
		else
			st.setWeight( new Token.WeightToken( getWeight() ) );
	}
	
	
	/**
	 * Writes each tag's pool id, so tags must be pooled first; unpooled tags write id 0.
	 */
	protected void writeTags(Token.TokenDataOutputStream tdos) throws IOException {
		for( Enumeration e = _vTags.elements(); e.hasMoreElements(); ) {
			Text tag = (Text)e.nextElement();
			new Token.AnnotationToken( tag.getId() ).write( tdos );
		}
	}
	
}
