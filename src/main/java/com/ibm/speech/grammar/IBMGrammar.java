/*
 * Extends the SRGS grammar with a locale and a URI, and with in-place tailoring of built-in rules
 * from a parameter table. parameterize picks one path. With y or n, it rewrites the single-digit
 * token inside the rules named yes and no. With length, minlength or maxlength, it checks the
 * values and turns them into repeat bounds on the first repeatable item of the rule named digits.
 * The boolean keys win when both kinds are present, and debug text goes through
 * IBMCompilerService.dbg.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.GrammarException;
import com.ibm.speech.grammar.srgs.Item;
import com.ibm.speech.grammar.srgs.RuleExpansion;
import com.ibm.speech.grammar.srgs.SRGSObjectCollection;
import com.ibm.speech.grammar.srgs.Token;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/** IBMGrammar is an SRGS grammar */
class IBMGrammar extends Grammar
{
    /**
     * Constructors that take no locale use the JVM default locale at construction time.
     */
    private Locale _locale = null;
    public Locale getLocale()
    {
        return _locale;
    }

    private String _URI      = null;
    public String getURI() {
        return _URI;
    }

    IBMGrammar(String URI)
    {
	_locale = Locale.getDefault();
	_URI = URI;
    }

    IBMGrammar(Locale locale, String URI)
    {
	_locale = locale;
	_URI = URI;
    }

    /**
     * Returns true whenever y or n is present, the digits result when only length keys are
     * present, and false when none of the five keys is given; parameters must not be null.
     */
    boolean parameterize(Hashtable parameters)
	throws GrammarException
    {
	if ((parameters.get("y") != null) || 
	    (parameters.get("n") != null)) // boolean DTMF
	    return parameterizeBooleanDTMF(parameters);
	else if ((parameters.get("minlength") != null) || 
		 (parameters.get("maxlength") != null) ||
		 (parameters.get("length") != null)) // digits
	    return parameterizeDigits(parameters);

	return false;
    }

    //======================================
    // BOOLEAN DTMF
    boolean parameterizeBooleanDTMF(Hashtable parameters)
    {
	// A failure only lowers paramOK for the debug message; the method still returns true, so the
	// grammar counts as parameterized.
	boolean paramOK = true;

	String digit = (String) parameters.get("y");
	if (null != digit)
	    paramOK &= parameterizeBooleanDTMF("yes",digit);

	digit = (String) parameters.get("n");
	if (null != digit)
	    paramOK &= parameterizeBooleanDTMF("no", digit);

	if (!paramOK)
	    dbgGrammar("Ignoring parameter");

	return true;
    }
    
    boolean parameterizeBooleanDTMF(String lexical, String digit)
    {
	// A null lookup is reported as a missing rule, and that half fails without changing the
	// grammar.
	RuleExpansion rule = getRuleExpansion(lexical);
	if (null == rule) {
	    dbgGrammar("Rule '"+lexical+"' not found");
	    return false;
	}

	if (!parameterizeBooleanDTMFRuleToken(rule, digit)) {
	    dbgGrammar("Boolean DTMF rule '"+lexical+"' not found");
	    return false;
	}

	return true;
    }

    //======================================
    // DIGITS
    boolean parameterizeDigits(Hashtable parameters)
	throws GrammarException
    {
	String strMinLength = (String) parameters.get("minlength");
	String strMaxLength = (String) parameters.get("maxlength");
	String strLength    = (String) parameters.get("length");

	// Throw exception for wrong parameter format 
	int minLength = -1;
	// -1 marks a bound that was not given; length sets both bounds, must be above zero, and cannot
	// be combined with minlength or maxlength.
	int maxLength = -1;
	if (null != strLength) {
	    try {
		maxLength = minLength = Integer.parseInt(strLength);
	    }
	    catch (NumberFormatException e) {
		throw new GrammarException("The parameter 'length="+strLength+"' is invalid");
	    }

	    if (minLength <= 0) 
		throw new GrammarException("The parameter 'length="+strLength+
					   "' should be greater than zero");

	    if (null != strMinLength)
		throw new GrammarException("The parameter 'length="+strLength+
					   "' conflicts with the parameter 'minlength="+strMinLength);
	    if (null != strMaxLength) 
		throw new GrammarException("The parameter 'length="+strLength+
					   "' conflicts with the parameter 'maxlength="+strMaxLength);
	}
	else {
	    if (null != strMinLength) {
		try {
		    minLength = Integer.parseInt(strMinLength);
		}
		catch (NumberFormatException e) {
		    throw new GrammarException("The parameter 'minlength="+strMinLength+"' is invalid");
		}
		if (minLength < 0) 
		    throw new GrammarException("The parameter 'minlength="+strMinLength+
					       "' should be greater than or equal to zero");
	    }

	    if (null != strMaxLength) {
		try {
		    maxLength = Integer.parseInt(strMaxLength);
		}
		catch (NumberFormatException e) {
		    throw new GrammarException("The parameter 'maxlength="+strMaxLength+"' is invalid");
		}
		if (maxLength < minLength) {
		    if (null != strMinLength) {
			throw new GrammarException("The parameter 'maxlength="+strMaxLength+
						   "' should be greater than or equal to 'minlength'");
		    }
		    else {
			throw new GrammarException("The parameter 'maxlength="+strMaxLength+
						   "' should be greater than or equal to zero");
		    }
		}
	    }
	}

	dbgGrammar("parameterizeDigits min = "+minLength+", max = "+maxLength);

	// Either value can be -1 (meaning: not given)
	int min, max; min = max = -1;
	// Worked cases: maxlength=5 alone gives 1..5; minlength=2 alone gives 2..Integer.MAX_VALUE;
	// length=4 gives 4..4; maxlength=0 with no minlength, or with minlength 0, returns false and
	// leaves the rule as it is.
	if ((minLength < 0) && (maxLength > 0)) { // a max length
	    min = 1;
	    max = maxLength;
	}
	else if ((minLength < 0) && (maxLength < 0)) { // no limits given
	    return false;
	}
	else if ((minLength <= 0) && (maxLength == 0)) { // an empty field
	    return false;
	}
	else {
	    min = minLength;
	    max = ((maxLength < 0) ? Integer.MAX_VALUE : maxLength);

	    if (min > max)
		return false;
	}

	// Returns false if no rule named digits exists or if no item in it takes the repeats.
	return parameterizeRepeats("digits", min, max);
    }
	
    /** Replace the single digit token of a rule with the given digit. */
    boolean parameterizeBooleanDTMFRuleToken(RuleExpansion rule, String digit)
    {
	// Descends only through collections that hold exactly one element, until it reaches a token
	// whose text is a single digit character; for example, a yes rule wrapping the token 1, with
	// y=5, ends with the token text 5.
	if (null == rule) return false;

	if (rule instanceof Token) 
	{
	    Token token = ((Token) rule);
	    String text = token.getText();

	    if ((null != text) && (1 == text.length()))
	    {
		// Character.isDigit also accepts non-ASCII Unicode digits.
		if (Character.isDigit(text.charAt(0)))
		{
		    dbgGrammar("parameterizeBooleanDTMFRuleToken changing '"+token+
			       "' => '"+digit+"'");
		    token.setText(digit);
		    return true;
		}
	    }
	}
	else if (rule instanceof SRGSObjectCollection)
	{
	    SRGSObjectCollection collection = (SRGSObjectCollection) rule;

	    if (collection.size() == 1)
		return parameterizeBooleanDTMFRuleToken((RuleExpansion) collection.getSRGSObjectsArray()[0], digit);
	}

	return false;
    }
    
    boolean parameterizeRepeats(String lexical, int min, int max)
    {
	boolean status = false;
	RuleExpansion rule = getRuleExpansion(lexical);
	if (null != rule) 
	    status = setRepeats(rule, min, max);

	return status;
    }
    
    /** Set the repeats on the first item found that is not a single repeat. */
    private boolean setRepeats(RuleExpansion rule, int min, int max)
    {
	// The search is depth-first in collection order and stops at the first Item that is not a
	// single repeat, so later items keep their repeats.
	if (rule instanceof Item)
	{
	    Item item = (Item) rule;
	    if (!item.isSingleRepeat()) { 
		item.setRepeats(min,max);
		return true;
	    }
	}

	// An Item that is a single repeat still reaches this check, so its children are searched if it
	// is also a collection.
	if (rule instanceof SRGSObjectCollection)
	{
	    SRGSObjectCollection collection = (SRGSObjectCollection) rule;
	    
	    Enumeration e = collection.getSRGSObjects();
	    while (e.hasMoreElements())
	    {
		rule = (RuleExpansion) e.nextElement();

		if (setRepeats(rule,min,max))
		    return true;
	    }
	}

	return false;
    }

    //======================================
    // debugging
    static void dbgGrammar(String msg)
    {
	// Messages are tagged .IBMGrammar in the service's debug output.
	IBMCompilerService.dbg(".IBMGrammar",msg);
    }
}
