package com.ibm.speech.grammar.srgs;

import java.util.Vector;

 // ====================================================================
 //
 // public class RuleExpansion a terminal or nonterminal rule
 //
 // ====================================================================
 
abstract public class RuleExpansion extends SRGSObject {
    /**
     * The langauge ID for this rule expansion
     */
    private String _langId = null;
    
    /** Sets the language id for this rule. For example use "en-US"
     *  for American English
     * @param langId For example "en-US" for American English
     */
    public void setLangId (String langId) {
    	this._langId = langId;
    }
    
    /**This method gets the language id that was set by <code>setLangId()</code>
     * or equivalently through the XML property <code>xml:lang</code>.
     */
    public String getLangId () {
    	return this._langId;
    }
    
    /**Semantic Interpretation Literal of this rule expansion.
     */
    private String _siLiteral = null;
    
    /**Sets Semantic Interpretation Literal to the specified string.
     * @param literal The String literal
     */
    public void setSILiteral (String literal) {
    	_siLiteral = literal;
    }
    
    /**Gets back the literal set by {@link #setSILiteral(String)}
     * @return Semantic Interpretation Literal 
     */
    public String getSILiteral() {
    	return _siLiteral;
    }
    
    /**Gets Semantic Interpretation Literal enclosed in quotes. Double
     * quotes are used unless the literal contains a double quote, in which
     * case single quotes are used. For the unquoted String use
     * {@link #getSILiteral()}
     */ 
    public String getQuotedSILiteral() {
        // Double quotes are used unless the literal holds one. For example, abc gives "abc", and
        // say "hi" gives 'say "hi"'. The literal itself is never escaped.
        if (null==_siLiteral) 
            return null;
        if (-1 == _siLiteral.indexOf ('"'))
            return "\"" + _siLiteral + "\"";
        else
            return "'" + _siLiteral + "'";
    }
    
    /**
     * SI tag form used in the parse output: for literal abc this gives $="abc". Returns null when
     * no literal is set.
     */
    public String getSITag() {
        if (null != _siLiteral)
            return "$="+getQuotedSILiteral();
        else 
            return null; 
    }
    
    /** Default constructor */
    public RuleExpansion() {
        _langId = null;
    }
    
    /** Constructor
     * @param newLangId Language Id
     */
    public RuleExpansion(String newLangId) {
        _langId = newLangId;
    }
    
    /**
     * Copies only the language id and the SI literal. Subclasses copy their own content.
     */
    public RuleExpansion (RuleExpansion re) {
        this._langId = re._langId;
        this._siLiteral = re._siLiteral;
    }
    
    /** Clone the object but keeps it as type RuleExpansion */
    public abstract RuleExpansion copy();
    
    /** A helper for subclasses of RuleExpansion */
    static RuleExpansion[] arrayCopy (RuleExpansion[] expansions) {
        RuleExpansion[] copy = new RuleExpansion[expansions.length];
        for (int i=0; i<expansions.length ; i++)
            copy[i] = expansions [i].copy();
        return copy;
    }
    
    public int compareTo (SRGSObject o) {
        return compareTo ( (RuleExpansion) o);
    }
    
    /**
     * Orders by language id first, then by SI literal.
     */
    public int  compareTo (RuleExpansion re) {
        int i = SRGSObject.compareStrings(getLangId(), re.getLangId());
        if (0!=i) return i; 
        return SRGSObject.compareStrings(getSILiteral(), re.getSILiteral());
    }
    
    public abstract String toString();

    public abstract Vector print();
    
    protected String langString() {
    	if (null!=_langId)
             return "!"+_langId;
        else
            return "";
    }
    
    protected String tagString() {
    	if (null!=_siLiteral)
    		return  ":"+getQuotedSILiteral();
    	else
    		return "";
    }
    
    /**
     * Suffix for BNF output: language id, then tag. For example, "!en-US:\"abc\"", or "" when
     * neither is set.
     */
    protected String reString () {
    	return langString()+tagString();
    }
}
