package com.ibm.speech.grammar.srgs;

import java.util.Vector;

/**This class represents rule definition for public or private rule. 
 *
 */

public class RuleDef implements Comparable {
    /**XML Rule Name corresponding to this construct
     */

    private String _name;
    public String getRuleName() {
    	return _name;
    }
    
    /**Is Public (or private) rule
     */
    private boolean _isPublic = false;

    public boolean isPublic() {
	return _isPublic;
    }
    
    public void setPublic(boolean isPublic) {
    	this._isPublic = isPublic;
    }

    /**The XSG Item that represents the Rule expansion corresponding to this 
     * rule name
     */
	// invariant: always != null
    private RuleExpansion _re;
        
    public RuleExpansion getRuleExpansion () {
    	return _re;
    }
    
    /**
     * Keeps the invariant that _re is never null.
     */
    void setRuleExpansion (RuleExpansion re) {
    	if (null == re)
    		throw new NullPointerException ("RuleExpansion (the rule) cannot be null for Rule definition");
    	this._re = re;
    }
    
    /** Constructor. Creates a rule definition from a rule name and its expansion
     * @param ruleName Name of the rule for this definition
     * @param re The rule expansion for this rule
     * @exception IllegalArgumentException if you try to create a rule named 
     * <code>SpecialRuleRef.NULL</code> or
     * <code>SpecialRuleRef.VOID</code> or 
     * <code>SpecialRuleRef.GARBAGE</code>
     * since they have special meaning in SRGS.
     */
    public RuleDef(String ruleName, RuleExpansion re) throws IllegalArgumentException, NullPointerException {
        this (ruleName, re, false);
    }

    /** Constructor. Creates a rule definition from a rule name and its expansion
     * @param ruleName Name of the rule for this definition
     * @param re The rule expansion for this rule
     * @param isPublic is this rule public?
     * @exception IllegalArgumentException if you try to create a rule named 
     * <code>SpecialRuleRef.NULL</code> or
     * <code>SpecialRuleRef.VOID</code> or 
     * <code>SpecialRuleRef.GARBAGE</code>
     * since they have special meaning in SRGS.
     */
    public RuleDef(String ruleName, RuleExpansion re, boolean isPublic) throws IllegalArgumentException, NullPointerException {
	// Null checks come before the special-name check, so a null name gives NullPointerException,
	// not IllegalArgumentException.
	if (null == ruleName)
	    throw new NullPointerException ("rule name cannot be null for Rule definition");
       	if (null == re)
	    throw new NullPointerException ("RuleExpansion (the rule) cannot be null for Rule definition");
        if (ruleName.equals(SpecialRuleRef.NULL.getName()) ||
            ruleName.equals(SpecialRuleRef.VOID.getName()) ||
            ruleName.equals(SpecialRuleRef.GARBAGE.getName()))
            throw new IllegalArgumentException ("Special Rule Name '"+ruleName+"' cannot be used for Rule definition");
        _name = ruleName;
        _re = re;
        _isPublic = isPublic;
    }

    /**
     * Throws ClassCastException when o is not a RuleDef.
     */
    public int compareTo (Object o) {
        return compareTo ((RuleDef) o);
    }

    /**
     * Ordered by name, then private before public, then by expansion. Two definitions compare
     * equal only when all three match.
     */
    public int compareTo (RuleDef rd) {
        int i = getRuleName().compareTo(rd.getRuleName());
        if (0!=i) return i;
        if (isPublic() != rd.isPublic()) return isPublic() ? 1 : -1;    
        return getRuleExpansion().compareTo(rd.getRuleExpansion());
    }

    /**This method returns the BNF equivalent of this Rule def. Note that
     * it might report a line length of more the 80 chars in which case
     * you'd like to use the print method which will print it in XML format.
     */
    public String toString() {
	// For example: "public $city = ...;". Private rules say "private" explicitly.
	String str;
        if (isPublic()) str = "public "; else  str = "private ";
        str = str.concat ("$" + getRuleName() + " = ");
        return str.concat(getRuleExpansion().toString() + ";");
    }

    /**This method prints out a XML equivalent of this rule definition.
     * @return A vector where each line of the XML is stored in different
     * elements. If one wants to print a rule definition one has to call
     * this method and iterate over the Vector to fetch each line. The
     * first element is the opening <code>rule</code> tag and the last
     * one is <code>"&lt;/rule&gt;"</code>.
     */

    public Vector print() {
	Vector vRet = new Vector ();
	String r= "<rule id=\"" + getRuleName() + "\"";
	// Private rules get no scope attribute. SRGS already treats a missing scope as private.
	if (isPublic()) r = r + " scope=\"public\"";
	r = r + ">";
        vRet.addElement (r);
        
        // Next, we print the rule's expansion. A Simple Item prints only its expansions;
        // anything else prints itself.
        RuleExpansion re = getRuleExpansion();
        Vector r2;
        // A simple Item contributes only its expansions, without its own item element. Every other
        // expansion prints itself.
        if (re instanceof Item && ((Item)re).isSimpleItem())
            r2 = ((Item)re).printRuleExpansions();
        else r2 = getRuleExpansion().print();
        
        Grammar.addIndents (r2, Grammar.getIndentValue());
        vRet.addAll (r2);
        vRet.addElement ("</rule>");
        return vRet;
    }
}
