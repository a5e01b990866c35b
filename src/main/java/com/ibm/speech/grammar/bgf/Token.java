/*
 * Encodes grammar tokens as 32-bit words: the top four bits hold the token type, the next four a
 * sub-type that for most tokens carries repeat and weight flags, and the low 24 bits a symbol id
 * or number. Each token keeps its word in one int field that the getters and setters mask in
 * place. Repeatable tokens chain extra words after their own (weight, then minimum and maximum
 * repeat counts, then an annotation for terminals). write, getTokenValues, getLength and
 * printContents all handle those words in that same order. Output goes through a stream subclass
 * that fixes the byte order.
 */
package com.ibm.speech.grammar.bgf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Super class for Tokens
 *
 */
public abstract class Token {
    
    //Debug
    static void dbgToken(String m) {
        // Prints only when the debug property was present at class load.
        if (_dbgToken) {
            Grammar.dbg(".Token", m);
        }
    }
    
    static boolean _dbgToken = false;
   	
    static {
    	// Any value of the property turns tracing on, since only its presence is tested; it is
    	// read once when the class loads.
    	_dbgToken = System.getProperty("com.ibm.speech.grammar.bgf.Token.debug") != null;
    }
    
	//Bit mask for types, repeat types, integer value
	public static final int
		typeEnd					= 0x00000000,
		typeInternNonTerminal	= 0x10000000,
		typeTempNonTerminal		= 0x20000000,
		typeExternNonTerminal	= 0x30000000,
		typeTerminal			= 0x40000000,
		typeAnnotation          = 0x50000000,
		typeTranslation         = 0x60000000,
                
        typeInteger             = 0x70000000,
                
        typeWeight              = 0x80000000,

		typeRuleName            = 0x90000000,
		typeRuleId              = 0x91000000,
                
		typeSpecial			 	= 0xA0000000,
		typeMask				= 0xF0000000,

		subTypeMask				= 0x0F000000; //4 bit length
	
	/**
	 * Repeat flags use the same four bits as the sub-type (repeatMask equals subTypeMask);
	 * optional, star and plus are the values 1 to 3, while repeatTimes and repeatWithWeight are
	 * single bits that can be ORed onto them.
	 */
	public static final int
		repeatNone				= 0x00000000,
		repeatOptional			= 0x01000000,
		repeatStar				= 0x02000000,
		repeatPlus				= 0x03000000,
		repeatTimes				= 0x04000000,
		repeatWithWeight		= 0x08000000,
		
		repeatMask				= 0x0F000000;
	
	/**
	 * Values wider than 24 bits lose their upper bits when stored, so 0x1000001 is kept as 1.
	 */
	public static final int
		intMask				= 0x00FFFFFF;

	/**
	 * Shared end marker whose whole word is 0.
	 */
	public static Token endToken = new EndToken();
	
	/**
	 * The packed token word; type, sub-type and value are all read from and written into this one
	 * int.
	 */
	int _data = 0;
	
	/** Returns the token type */
	public int getTokenType() {
		// Keeps only the top four bits, e.g. 0x42000005 gives 0x40000000, typeTerminal.
		return getValue() & typeMask;
	}
	
	/** Returns the token sub-type */
	public int getTokenSubType() {
		return getValue() & subTypeMask;
	}	
  protected String getTypeString(){
    return getTypeString(getTokenType(), getTokenSubType());
  }	
	
  /**
   * Returns null for type bits with no constant, such as 0xB0000000.
   */
  public static String getTypeString(int myTokenType, int myTokenSubType){
		switch (myTokenType) {
    		case typeEnd:
    			return "END";
    		case typeInternNonTerminal:
    			return "NONTERMINAL";
    		case typeTempNonTerminal:
    			return "TEMP NONTERMINAL";
    		case typeExternNonTerminal:
    			return "EXTERN NONTERMINAL";
    		case typeTerminal:
    			return "TERMINAL";
    		case typeAnnotation:
    			return "ANNOTATION";
    		case typeTranslation:
    			return "TRANSLATION";
                case typeInteger:
                        return "INTEGER";
                case typeWeight:
                    return "WEIGHT";
                case typeRuleName:
                        // Rule ids share the rule-name type bits and differ only by sub-type
                        // 0x01000000, so 0x90000000 | 0x01000000 equals typeRuleId and yields RULE
                        // ID.
                        if( (myTokenType | myTokenSubType)  == typeRuleId )
                        {
                            return "RULE ID";
                        } else{	
                            return "RULE NAME";
                        }
    		case typeSpecial:
    			return "SPECIAL";
    		default:
    			return null;
		}
	}
	
	/** Checks if the token is of a certain type */
	public boolean isType(int type) {
		return getTokenType() == type;
	}
	
	/** Checks if the token is of a given Token's type */
	public boolean sameType(Token t) {
		return getTokenType() == t.getTokenType();
	}
	
	/** Returns the repeat type of the token */
	public int getRepeatType() {
		return getValue() & repeatMask;
	}
	
	/** Checks the repeat status of the token */
	public boolean isRepeated() {
		return getRepeatType() != repeatNone;
	}
	
	/** Sets the repeat type of the token */
	public void setRepeatType(int repeatType) {
		// Clears the four repeat bits and ORs in the new ones, leaving type and value untouched;
		// bits of repeatType outside repeatMask are dropped.
		setValue( (getValue() & (~repeatMask)) | (repeatType&repeatMask));
	}
        
  /** Returns the value as an integer
     * Should only be meaningful in super Tokens like NumberToken and SymbolToken
     * @return int value
     */
    public int getIntValue() {
        // The low 24 bits, so the result is never negative.
        return getValue() & intMask;
    }

    /**
     * Sets the integer value. Should only be meaningful in super Tokens like NumberToken and SymbolToken
     * @param value int value
     */
    protected void setIntValue(int value) {
        // Replaces only the low 24 bits, e.g. word 0x42000005 with value 9 becomes 0x42000009.
        setValue( (getValue() & (~intMask)) | (value&intMask));
    }
	
	/** Returns the token cast as an integer */
	public int getValue() {
		return _data;
	}	
	
	/** Returns the token sequence of the complex token */
	public int[] getTokenValues() {
		
		// A plain token is one word; tokens with trailing words override this.
		int[] tokens = new int[1];
		tokens[0] = _data;
		
		return tokens;
	}
	
	/** Sets the raw token value */
	protected void setValue(int data) {
		_data = data;
	}
	
	protected Token() {
		_data = 0;
	}	
	
	protected Token(int type, int subtype, int value) {
		this(createRaw(type, subtype, value));
	}
	
	/**
	 * Each argument is masked to its own field so stray bits can't spill over;
	 * createRaw(typeTerminal, repeatStar, 5) gives 0x42000005.
	 */
	public static int createRaw(int type, int subtype, int value) {
		return
			(type & typeMask) |
			(subtype & subTypeMask) |
			(value &intMask);
	}
	
	protected Token(int data) {
		_data = data;
	}
	
	/**
	 * Returns the number of integers required to hold all the tokens of the complex token
	 * @return int number of integers
	 */
	public int getLength(){
		// One word for a plain token; subclasses add their trailing words.
		return 1;
	}
	
	/**
	 * Returns the number of bytes required to hold all the tokens of the complex token
	 * @return int number of bytes
	 */
	public static int getByteLength(){
		// Four bytes, the size of one word; being static it does not count trailing words.
		return 4;
	}
	
	/**
	 * Returns the number of words written, 1 here; subclasses add the counts of their trailing
	 * words.
	 */
	public int write(TokenDataOutputStream os) throws IOException {
	  if (_dbgToken) {
			dbgToken(toString() + "\t\t; " + comments());
		}
		os.writeToken(this);
		return 1;
	}
	
	/**
	 * Starts the list with the decimal value; subclasses append their trailing tokens' entries in
	 * write order.
	 */
	protected Vector printContents() {
	  Vector s = new Vector();
	  s.addElement(Integer.toString(getIntValue()));
	  return s;
	}
        
    public String toString() {
        // The full raw word as eight hex digits.
        return toHexString(getValue());
	}
	
  /** 
   * Casts the given int to a 8 digits hex representation
   * @param i The int to cast
   * @return The hex representation of the int
   */
  public static String toHexString(int i) {
		// Pads with leading zeros, so 5 gives "00000005" and 0x42000005 gives "42000005".
		String s = Integer.toHexString(i).toUpperCase();
		while (s.length()<8) s = "0"+s;
		return s;
	}
	
	/**
	 * Builds "type:repeat:value", e.g. a terminal with repeatStar, the weight flag and value 7
	 * gives "TERMINAL:* with weight:7".
	 */
	public String comments(){
		String type = getTypeString() + ":";
		String repeatType = null;
		int repeatTypeValue = getRepeatType();

		//Rule names carry no repeat type
		if( getTokenType() != typeRuleName ){
			// The weight flag is masked off so the base repeat kind can be matched; it is appended
			// as text below. A combination with no case here leaves repeatType null.
			switch(repeatTypeValue & ~repeatWithWeight){
				case repeatNone:
					repeatType = null;
					break;
				case repeatOptional:
					repeatType = "?";
					break;
				case repeatStar:
					repeatType = "*";
					break;
				case repeatPlus:
					repeatType = "+";
					break;
				case repeatTimes:
					repeatType = "<m-n>";
					break;
			}
		}

		if(null != repeatType){
			if( 0 != (repeatTypeValue & repeatWithWeight)){
				repeatType += " with weight";
			}

			type = type + repeatType;
		}else{
			type = type + "";
		}

		return type + ":" + getIntValue();
	}

	/**
	 * Gives the same text as comments() from a raw word without a Token; the repeat bits are read
	 * through subTypeMask, which covers the same bits as repeatMask.
	 */
	public static String comments(int value){
		int tokenType = ( value & typeMask );

		String type = getTypeString(tokenType, value & subTypeMask  ) + ":";
		String repeatType = null;
		int repeatTypeValue = value & subTypeMask;

		//Rule names carry no repeat type
		if( tokenType != typeRuleName ){
			switch(repeatTypeValue & ~repeatWithWeight){
				case repeatNone:
					repeatType = null;
					break;
				case repeatOptional:
					repeatType = "?";
					break;
				case repeatStar:
					repeatType = "*";
					break;
				case repeatPlus:
					repeatType = "+";
					break;
				case repeatTimes:
					repeatType = "<m-n>";
					break;
			}
		}

		if(null != repeatType){
			if( 0 != (repeatTypeValue & repeatWithWeight)){
				repeatType += " with weight";
			}

			type = type + repeatType;
		}else{
			type = type + "";
		}

		return type + ":" + (value & intMask);
	}
	
	/**
     * Returns the token as a <token> element
     * @return Vector holding the element string
     */
	public Vector print() {
		// Builds one element string with the type, optional repeat and weighted attributes, the
		// 24-bit value in hex, and the whole word as element text.
		Vector s = new Vector();

		String tokenType = "<token";
		String type = " type=\"" + getTypeString() + "\"";

		int repeatTypeValue = getRepeatType();
		String repeatType = null;

		switch(repeatTypeValue & ~repeatWithWeight){
			case repeatNone:
				repeatType = null;
				break;
			case repeatOptional:
				repeatType = "?";
				break;
			case repeatStar:
				repeatType = "*";
				break;
			case repeatPlus:
				repeatType = "+";
				break;
			case repeatTimes:
				repeatType = "<m-n>";
				break;
		}
		
		// Rule ids are left out because their sub-type bit equals repeatOptional and would
		// otherwise print as repeat="?".
		if(null != repeatType 
			 && ((getTokenType() | getTokenSubType()) != typeRuleId)) {
		  type += " repeat=\"" + repeatType + "\"";
		}

		// The weighted attribute is added from the flag alone, even when no repeat attribute was
		// written.
		if( 0 != (repeatTypeValue & repeatWithWeight)){
			type = type + " weighted=\"true\"";
		}

		// For word 0x42000005 this gives value="00000005">42000005</token>.
		String value = " value=\"" + toHexString(getIntValue()) + "\">" + toString() + "</token>";

		tokenType += type;

		tokenType += (value);

		s.addElement(tokenType);

		return s;
	}	
	
	/**
	 * Writers of token words; concrete subclasses fix the byte order, and Token.write calls
	 * writeToken once per word.
	 */
	static abstract class TokenDataOutputStream extends DataOutputStream {
		
		public TokenDataOutputStream(OutputStream os) {
			super(os);
		}
		
		public abstract void writeToken(Token t) throws IOException;
		public abstract void writeInteger(int data) throws IOException;
	}
	
	static class BigEndianTokenDataOutputStream extends TokenDataOutputStream {
		
		public BigEndianTokenDataOutputStream(OutputStream os) {
			super(os);
		}
		
		public void writeToken(Token t) throws IOException {
			writeInteger(t.getValue());
		}
		
		public void writeInteger(int data) throws IOException {
			// DataOutputStream.writeInt already writes the high byte first.
			writeInt(data);
		}
		
	}
	
	static class LittleEndianTokenDataOutputStream extends TokenDataOutputStream {
		
		public LittleEndianTokenDataOutputStream(OutputStream os) {
			super(os);
		}

		public void writeToken(Token t) throws IOException {
			writeInteger(t.getValue());
		}
		
		public void writeInteger(int data) throws IOException {
			// reverse the byte order before the big-endian write
			data = (
				((data << 24)        & 0xFF000000) |
				((data << 8) & 0x00FF0000) |
				((data >> 8)  & 0x0000FF00) |
				((data >> 24) & 0x000000FF));
			// E.g. 0x40000005 is swapped to 0x05000040, so the bytes written are 05 00 00 40, low
			// byte first.
			writeInt(data);
		}
		
	}
	
	/**
	 * Terminator token whose type, sub-type and value are all 0.
	 */
	static class EndToken extends Token {
		protected EndToken() {
			super(typeEnd,0,0);
		}
		public static int createRaw() {
			return Token.createRaw(typeEnd, 0, 0);
		}
	}
	
	/**
	 * SymbolToken. A token carrying an associative symbol id
	 */
	static abstract class SymbolToken extends Token {
	
		/**
		 * The symbol id is kept in the low 24 bits of the word.
		 */
		protected SymbolToken(int type, int subType, int symbolValue) {
			super(type, subType, symbolValue);
		}
		public static int createRaw(int type, int subType, int symbolValue) {
			return Token.createRaw(type, subType, symbolValue);
		}
		/**
		 * Returns the associative symbol id of the SymbolToken
		 * @return symbol id
		 */
		public int getSymbolId() {
			return this.getIntValue();
		}
		
		/**
		 * Sets the associative symbol id of the SymbolToken
		 * @param symbolId symbolId to associate with the SymbolToken
		 */
		public void setSymbolId(int symbolId) {
			this.setIntValue(symbolId);
		}
	}
	
	/**
	 * The sub-type is always 0, so number tokens carry no repeat flags.
	 */
	static abstract class NumberToken extends Token {
	
		protected NumberToken(int type, int number) {
			super(type, 0, number);
		}
		public static int createRaw(int type, int number) {
			return Token.createRaw(type, 0, number);
		}
		public int getNumber() {
			return getIntValue();
		}
		public void setNumber(int number) {
			setIntValue(number);
		}
	}
	
	static class SpecialToken extends Token {
		public static final int
			typeNULL		= 0,
			typeVOID		= 1,
			typeGARBAGE		= 2;

		/**
		 * Shared instances whose words are 0xA0000000, 0xA0000001 and 0xA0000002.
		 */
		public static final SpecialToken
			NULL		= new SpecialToken(SpecialToken.typeNULL),
			VOID		= new SpecialToken(SpecialToken.typeVOID),
			GARBAGE		= new SpecialToken(SpecialToken.typeGARBAGE);
		
		protected SpecialToken(int type) {
			super(Token.typeSpecial, 0, type);
		}
		public static int createRaw(int type) {
			return Token.createRaw(typeSpecial, 0, type);
		}
	}
	
	/**
	 * Adds optional weight and repeat-count tokens that travel as extra words after this token's
	 * own word.
	 */
	static abstract class RepeatableSymbolToken extends SymbolToken {
		
		protected IntegerToken _minRepeat = null;
		protected IntegerToken _maxRepeat = null;
		protected WeightToken _wt = null;
	
		protected RepeatableSymbolToken(int type, int subType, int symbolValue) {
			super(type, subType, symbolValue);
		}
		public static int createRaw(int type, int subType, int symbolValue) {
			return SymbolToken.createRaw(type, subType, symbolValue);
		}
		/**
		 * Keeps the repeatWithWeight flag in step with _wt so the header word shows whether a
		 * weight word follows; passing null clears both.
		 */
		public void setWeight(WeightToken wt) {
			_wt = wt;
			int repeatType = getRepeatType();
			if(null == _wt) {
				repeatType = (repeatType & (~repeatWithWeight));
			} else {
				repeatType = repeatType | repeatWithWeight;
			}
			setRepeatType(repeatType);
		}
		
		public WeightToken getWeight() {
			return _wt;
		}
		public void setRepeats(IntegerToken minRepeat, IntegerToken maxRepeat) throws IllegalArgumentException {
			// Both tokens must be non-null, since their numbers are read at once; equal bounds are
			// accepted, and when an exception is thrown neither the fields nor the flags change.
			if (minRepeat.getNumber()>= 0 && maxRepeat.getNumber()>= 0) {
				if(maxRepeat.getNumber() < minRepeat.getNumber()){
			    throw new IllegalArgumentException("Minimum repeat should be less than or equal to the maximum repeat");
			  } else {
					_minRepeat = minRepeat;
					_maxRepeat = maxRepeat;
					// repeatTimes is ORed onto whatever repeat bits are already set.
					setRepeatType(getRepeatType()|repeatTimes);
				}
			} else {
				throw new IllegalArgumentException("Negative repeats are not allowed");
			}
		}
		
		public void removeRepeats() {
			_minRepeat = null;
			_maxRepeat = null;
			// Clears only the repeatTimes bit, leaving the other repeat bits and the weight flag
			// set.
			setRepeatType(getRepeatType()&(~repeatTimes));
		}
		public IntegerToken getMinRepeat() {
			return _minRepeat;
		}
		public IntegerToken getMaxRepeat() {
			return _maxRepeat;
		}
		public int getLength(){
			// E.g. a weight plus both repeat counts gives 1 + 1 + 1 + 1 = 4 words.
			int length = super.getLength();
			if (null != _wt) length += _wt.getLength();
			if (null != _minRepeat) length += _minRepeat.getLength();
			if (null != _maxRepeat) length += _maxRepeat.getLength();
			return length;
		}
		public int[] getTokenValues() {
			// Sized by getLength(), which a subclass may override to reserve slots after the ones
			// filled here: header, weight, minimum, maximum.
			int[] tokens = new int[getLength()];
			tokens[0] = getValue();
			int idx = 1;
			if (null != _wt) {
				tokens[idx++] = _wt.getValue();
			}
			if (null != _minRepeat) {
				tokens[idx++] = _minRepeat.getValue();
			}
			if (null != _maxRepeat)	{
				tokens[idx++] = _maxRepeat.getValue();
			}
			return tokens;
		}
		
		/**
		 * Writes in the same order getTokenValues uses, and returns the total words written.
		 */
		public int write(TokenDataOutputStream os) throws IOException {
			int length = super.write(os);
			if (null != _wt) {
				length += _wt.write(os);
			}
			if (null != _minRepeat) {
				length += _minRepeat.write(os);
			}
			if (null != _maxRepeat)	{
				length += _maxRepeat.write(os);
			}
			return length;
		}	

		protected Vector printContents() {
		  Vector s= super.printContents();
			if (null != _wt) {
				s.addAll(_wt.printContents());
			}
			if (null != _minRepeat) {
				s.addAll(_minRepeat.printContents());
			}
			if (null != _maxRepeat)	{
				s.addAll(_maxRepeat.printContents());
			
			}
			return s;
		}
	}
	/**
	 * Non-terminals share the repeat and weight handling; the subclass picks the type bits.
	 */
	static abstract class NonTerminalToken extends RepeatableSymbolToken {
	
		protected NonTerminalToken(int type, int subType, int symbolValue) {
			super(type, subType, symbolValue);
		}
		public static int createRaw(int type, int subType, int symbolValue) {
			return RepeatableSymbolToken.createRaw(type, subType, symbolValue);
		}
	}
	
	static class InternNonTerminalToken extends NonTerminalToken {
	
		/**
		 * status is masked with subTypeMask, so it must already be in bit position, e.g.
		 * repeatStar rather than 2.
		 */
		public InternNonTerminalToken(int status, int symbolValue) {
			super(typeInternNonTerminal, status, symbolValue);
		}
		public static int createRaw(int status, int symbolValue) {
			return NonTerminalToken.createRaw(typeInternNonTerminal, status, symbolValue);
		}
		/**
		 * Status 0 means repeatNone.
		 */
		public InternNonTerminalToken(int symbolValue) {
			this(0,symbolValue);
		}
		public static int createRaw(int symbolValue) {
			return createRaw(0, symbolValue);
		}
	}	

	static class TempNonTerminalToken extends NonTerminalToken {
	
		/**
		 * Same layout as the internal non-terminal, with the temporary type bits.
		 */
		public TempNonTerminalToken(int status, int symbolValue) {
			super(typeTempNonTerminal, status, symbolValue);
		}
		public static int createRaw(int status, int symbolValue) {
			return NonTerminalToken.createRaw(typeTempNonTerminal, status, symbolValue);
		}
		public TempNonTerminalToken(int symbolValue) {
			this(0,symbolValue);
		}
		public static int createRaw(int symbolValue) {
			return createRaw(0, symbolValue);
		}
	}	

	static class ExternNonTerminalToken extends NonTerminalToken {
		/**
		 * Same layout as the internal non-terminal, with the external type bits.
		 */
		public ExternNonTerminalToken(int status, int symbolValue) {
			super(typeExternNonTerminal, status, symbolValue);
		}
		public static int createRaw(int status, int symbolValue) {
			return NonTerminalToken.createRaw(typeExternNonTerminal, status, symbolValue);
		}
		public ExternNonTerminalToken(int symbolValue) {
			this(0,symbolValue);
		}
		public static int createRaw(int symbolValue) {
			return createRaw(0, symbolValue);
		}
	}
	
	/**
	 * Adds an optional annotation word after the weight and repeat words.
	 */
	static class TerminalToken extends RepeatableSymbolToken {
		
		private AnnotationToken _at = null;
	
		public TerminalToken(int status, int symbolValue) {
			super(typeTerminal, status, symbolValue);
		}
		public static int createRaw(int status, int symbolValue) {
			return RepeatableSymbolToken.createRaw(typeTerminal, status, symbolValue);
		}
		public TerminalToken(int symbolValue) {
			this(0, symbolValue);
		}
		public static int createRaw(int symbolValue) {
			return createRaw(0, symbolValue);
		}
		/**
		 * Unlike setWeight, this sets no flag in the header word.
		 */
		public void setAnnotation(AnnotationToken at) {
			_at = at;
		}
		public AnnotationToken getAnnotation() {
			return _at;
		}
		public int getLength(){
			int length = super.getLength();
			if (null != _at) length += _at.getLength();
			return length;
		}
		
		public int[] getTokenValues() {
			int[] tokens = super.getTokenValues(); // sized by getLength(), which counts the annotation last
			if (null != _at) {
				// The last slot is the extra one getLength reserves, after any weight and repeat
				// words.
				tokens[tokens.length - 1] = _at.getValue();
			}
			return tokens;
		}
		
		public int write(TokenDataOutputStream os) throws IOException {
			// The annotation word is written after the weight and repeat words, matching
			// getTokenValues.
			int length = super.write(os);
			if (null != _at) {
				length += _at.write(os);
			}
			return length;
		}
		
		protected Vector printContents() {
		  Vector s = super.printContents();
			if (null != _at) {
				s.addAll(_at.printContents());
			}
			return s;
		}
		
	}	
		
	
	/**
	 * Annotation words have sub-type 0, so they carry no repeat flags.
	 */
	static class AnnotationToken extends SymbolToken {
	
		protected AnnotationToken(int symbolValue) {
			super(typeAnnotation, 0, symbolValue);
		}
		public static int createRaw(int symbolValue) {
			return SymbolToken.createRaw(typeAnnotation, 0, symbolValue);
		}
	}
	
	/**
	 * Translation words have sub-type 0, so they carry no repeat flags.
	 */
	static class TranslationToken extends SymbolToken {
	
		protected TranslationToken(int symbolValue) {
			super(typeTranslation, 0, symbolValue);
		}
		public static int createRaw(int symbolValue) {
			return SymbolToken.createRaw(typeTranslation, 0, symbolValue);
		}
	}

    static class RuleNameToken extends SymbolToken{
    
        /**
         * Sub-type 0; comments() prints no repeat text for this type.
         */
        public RuleNameToken(int symbolValue){
            super(typeRuleName, 0, symbolValue);
        }
        public static int createRaw(int symbolValue) {
			return SymbolToken.createRaw(typeRuleName, 0, symbolValue);
		}
    }

    static class RuleIdToken extends SymbolToken{
        public RuleIdToken(int symbolValue){
            // The type mask drops typeRuleId's own 0x01000000 bit, so repeatOptional, which has
            // that same bit, is passed as the sub-type to restore it; the word becomes 0x91000000
            // plus the id.
            super(typeRuleId, repeatOptional, symbolValue);
        }
        public static int createRaw(int symbolValue) {
			return SymbolToken.createRaw(typeRuleId, repeatOptional, symbolValue);
		}
    }
	
	/**
	 * Used as the minimum and maximum repeat counts of repeatable tokens.
	 */
	static class IntegerToken extends NumberToken {
		protected IntegerToken(int value) {
			super(typeInteger, value);
		}
		public static int createRaw(int value) {
			return NumberToken.createRaw(typeInteger, value);
		}
	}	
	
	/**
	 * Used as the optional weight word of repeatable tokens.
	 */
	static class WeightToken extends NumberToken {
		protected WeightToken(int value) {
			super(typeWeight, value);
		}
		public static int createRaw(int value) {
			return NumberToken.createRaw(typeWeight, value);
		}
	}
}
