package com.ibm.speech.grammar.bgf;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An Alt contains a sequence of symbols, a weight for this sequence of symbols
 * and a translation string.
 */
public class Alt
	implements TokenWritable
{
	/** The symbols */
	Vector _vSymbols;
	
	/**
	 * The weight. An int can be used with method setWeight(int weight)
	 * Note: A float can be used with method setWeight(float weight)
	 */
	int _weight;
	
	/** The translation */
	Text _translation;
	
	/** Default constructor */
	public Alt()
	{
		_vSymbols = new Vector();
		_weight = DEFAULT_WEIGHT;
		_translation = null;
	}	
		
	/** Convert float weights to integral weights */
	public static int W2I(float weight)
	{
		// Non-positive weights become 1.0, so they end up as DEFAULT_WEIGHT and no weight token is
		// written. Weights are fixed point with 20 fractional bits: 1.0f gives 1048576 and 0.5f
		// gives 524288. From 2048.0f up, the cast clamps to Integer.MAX_VALUE.
		if ( weight <= 0)
			weight = 1.0f;
		
		// extract value.bits form of a given float number
		return (int)(weight*(1<<20));
	}
	
	/** Integral value of the default weight (i.e. W2I(1.0f)) */
	public final static int DEFAULT_WEIGHT = W2I(1f);

	/**
	 * Gets the weight of the alternative as specified in the grammar file
	 * Note: Weight can be set using method setWeight(float weight)
	 */
	public int getWeight() { return _weight;}

	/** Sets the weight in integral form */
	public void setWeight(int weight){
		// Negative values are ignored and the previous weight is kept. Zero is accepted here,
		// while the float form maps zero to the default.
		if (weight >= 0)
			_weight = weight;
	}
	
	/** Sets the weight in float form */
	public void setWeight(float weight){
		// Goes through W2I, so 0 or a negative float resets the weight to DEFAULT_WEIGHT.
		_weight = W2I(weight);
	}
	
	/**
	 * Gets the translation as per the grammar file
	 */
	public String getTranslation() { 
		if (null != _translation)
			return _translation.getString();
		return null;
	}

	/**
	 * Sets the translation.
	 */
	public void setTranslation(String translation) {
		_translation = new Text(translation);
	}
	
	/**
	 * Gets the symbols of the alternative as specified in the grammar file
	 */
	public Symbol[] getSymbols() {
		// Returns a new array, so changing it does not change this Alt's symbols.
		Symbol[] symbols = new Symbol[size()];
		_vSymbols.copyInto(symbols);
		return symbols;
	}

	/** Sets all the symbols at once */
	public void setSymbols(Symbol[] symbols) {
		// Replaces any previous symbols. The given array itself is not kept.
		_vSymbols = new Vector();
		for (int i=0; i<symbols.length; i++)
			_vSymbols.addElement(symbols[i]);
	}
	
	/** Appends given symbol at the end of the sequence of symbols */
	public void append(Symbol s)
		throws NullPointerException
	{
		if (null == s)
			throw new NullPointerException("cannot append null Symbol");
		_vSymbols.addElement(s);
	}
	
	/**
	 * Returns the number of symbols in the alternative
	 */
	public int size() { return _vSymbols.size(); }

	/**
	 * Gets the symbols of the alternative as specified in the grammar file
	 */
	public Enumeration symbols() { return _vSymbols.elements(); }

	
	/*
	 * Returns the number of tokens necessary to write the Alt to the BGF
	 */
	public int tokenCount() {
		int count = 0;
		// These conditions must match writeTokens exactly, or the count will differ from the
		// number of tokens written.
		if (DEFAULT_WEIGHT != getWeight())
			++count;	// weight token
		Enumeration e = symbols();
		while (e.hasMoreElements()) {
			Symbol s = (Symbol) e.nextElement();
			count += s.tokenCount();
		}
		// An empty Alt is written as the NULL special symbol, so its tokens are counted instead.
		if (0 == size())
			count += SpecialSymbol.NULL.tokenCount(); // written in place of the symbols
		if (null != getTranslation())
			++count; // translation token
		return count;
	}
	
	/**
	 * Adds all the strings attached to this Alt to the given StringPool
	 * @param pool StringPool to which strings of this Alt are to be added
	 * @throws StringPoolException
	 */
	public void poolText(StringPool pool) throws StringPoolException {
		Enumeration e = symbols();
		while (e.hasMoreElements())
			((Symbol) e.nextElement()).poolText(pool);
		if (null != _translation)
			_translation.poolText(pool);
	}
	
	/**
	 * Writes the tokens of this Alt to the given output stream
	 * @param out The TokenDataOutputStream to which tokens are to be written
	 * @throws IOException
	 */
	public void writeTokens(Token.TokenDataOutputStream out) 
		throws IOException
	{
		int w = getWeight();
		if (DEFAULT_WEIGHT != w)
			new Token.WeightToken(w).write(out);

		// Token order is weight (if not default), then symbols or NULL, then translation.
		if (size() != 0) {
			Enumeration e = symbols();
			while (e.hasMoreElements())
				((Symbol) e.nextElement()).writeTokens(out);
		}
		else
			SpecialSymbol.NULL.writeTokens(out);
			
		if (null != _translation)
			new Token.TranslationToken(_translation.getId()).write(out);
	}

	/*
	 * Prints out the Alt in valid ABNF format
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		if (size() != 0) {
			boolean space = false;
			Enumeration e = symbols();
			while (e.hasMoreElements()) {
				if (space)
					buffer.append(" ");
				Symbol s = (Symbol) e.nextElement();
				buffer.append(s.toString());
				space = true;
			}
		}
		else 
			buffer.append(SpecialSymbol.NULL.toString());
		
		// The weight is prepended after the symbols are built, giving for example "+524288 a b ->
		// x".
		if (DEFAULT_WEIGHT != getWeight())
			buffer.insert(0, "+" + getWeight() + " ");

		if (null != getTranslation()) {
			buffer.append(" -> ");
			buffer.append(getTranslation());
		}
		
		return buffer.toString();
	}

}
