package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * An SRGS <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-grammar">grammar</a> 
 * which is the root element in a grammar document. This represents a grammar file containing 
 * one or more <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-rule_def">rule definitions</a>.
 */
public abstract class Grammar extends SRGSObject implements SRGSObjectCollection {
	///////////////////////////////////////////////////////////////////////////////
	//  Members
	private String          _baseURI = null;	// base URI for the grammar
	private String          _langId = null;		// language of the grammar
	private String          _mode = null;		// grammar mode
	private String          _root = null;		// root rule for the grammar(if applicable)
	private String          _tagFormat = null;	// default tag format for the grammar

	/**
	 * Kept in insertion order; compareTo and both printers walk the tags in this order.
	 */
	private Vector          _vSITags = new Vector();		// the held SI tags
	private Properties      _prop = new Properties();	// the grammar properties
	/**
	 * Keyed by rule name. Hashtable rejects null keys and values and iterates in hash order, so
	 * rule listings, printed output and validation never follow insertion order.
	 */
	private Hashtable       _tRuleDefs = new Hashtable();// the held rule definitions

	/////////////////////////////////////////////////////////////////////////////
	//  Public

    ////////////////////////////////////////////////////////////
    //  Getters
    /**
     * Retrieve <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-base_uri">base URI</a>
     * for the grammar.
     * @return The <i>base URI</i> for the grammar or null if none is specified.
     */
    public String getBaseURI()
    { return _baseURI; }

    /**
     * Retrieve <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-language_id">language </a>
     * setting used by the grammar.
     * @return The <i>language identifier</i> for the grammar or null if none is specified.
     */
    public String getLangId()
    { return _langId; }

    /**
     * Retrieve grammar <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-mode_name">mode</a> setting.
     * @return The <i>mode name</i> for the grammar or null if none is specified.
     */
    public String getMode()
    { return _mode; }

    /**
     * Determine if the grammar is of a certain mode (compared ignoring case).
     * @param mode The mode to check against; null matches a grammar without a mode.
     * @return <i>true</i> if the grammar is in the specified mode, <i>false</i> otherwise.
     */
    public boolean isMode(String mode) {
		// A null argument matches only a grammar with no mode. Mode strings match ignoring case,
		// so "Voice" equals "voice".
		if (null != _mode)
			return _mode.equalsIgnoreCase(mode);
        else
			return (null == mode);
    }

	/**
	 * Retrieve a grammar property.
	 * @param prop The property name.
	 * @return The string value of the property <i>prop</i> or null if <i>prop</i> is not found.
	 */
	public String getProperty(String prop)
	{ return _prop.getProperty(prop); }

    /**
     * Retrieve the root rule name of the grammar. 
     * @return The root rule name of the grammar or null if none is specified.
     */
    public String getRoot()
    { return _root; }

    /**
     * Retrieve default tag format of the grammar.
     * @return The tag format of the grammar or null if none is specified.
     */
    public String getTagFormat()
    { return _tagFormat; }

    /**
     * Return the semantic interpretation tags (SITags) held in the grammar.
     * @return <i>Tag[]</i> The retrieved SI tags held in the grammar.
     */
    public Tag[] getSITags() {
	// Returns a fresh array, so callers may reorder or clear it without touching the grammar; the
	// Tag objects themselves are shared.
	Tag[] tTags = new Tag[_vSITags.size()];
	_vSITags.copyInto(tTags);
	return tTags;
    }

    /**
     * Add a semantic interpretation tag (SI Tag) to the grammar.
     * @param sSITag A semantic interpretation tag (SI Tag).
     */
    public void addSITag(String sSITag)
    { _vSITags.addElement(new Tag(sSITag)); }

    /**
     * Retrieve a <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-rule_def">rule definition</a> from the grammar.
     * @param rulename The name of the rule definition to retrieve.
     * @return The <i>RuleDef</i> that matches the <i>rulename</i> or null 
	 *			if <i>rulename</i> is not found.
     */
    public RuleDef getRuleDef(String rulename) {
		// Guarded because Hashtable.get throws NullPointerException on a null key; a null name is
		// treated as not found.
		if (null == rulename)
			return null;
		else
			return (RuleDef)_tRuleDefs.get(rulename);
    }

    /**
     * Retrieve a <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-rule_def">rule expansion</a> from the grammar.
     * @param rulename The name of the rule to retrieve the definition from in the grammar.
     * @return The <i>RuleExpansion</i> that matches the rule <i>rulename</i> or null
	 *			if <i>rulename</i> is not found.
     */
    public RuleExpansion getRuleExpansion(String rulename) {
	RuleDef rd = getRuleDef(rulename);
	if ( null != rd )
	    return rd.getRuleExpansion();
	else
	    return null;
    }

    /**
     * List the names of the rules declared in the grammar. 
	 * Delegates to listPublicRules() or listRules().
     * @param bPublic Is public rule(s)?
     * @return The array of names of the rule definition(s) that matches:
	 *		  <ul> <li>Public rules when public == true.
	 *				<li>All rules when public != true.
	 *		  </ul>
     */
    public String[] listRules(boolean bPublic) {
	if (bPublic)
	    return listPublicRules();
	else
	    return listRules();
    }

	/**
	 * List the names of the public rules declared in the grammar.
	 * @return The array of names of the public rule(s), 
	 *		  or an empty array if there is no public rules defined.
	 */
	protected String[] listPublicRules() {
		// Sized for the case where every rule is public; the returned array is sized to the actual
		// count.
		Vector v = new Vector(_tRuleDefs.size()); 
		Enumeration eRuleDefs;
		RuleDef rd;

		eRuleDefs = _tRuleDefs.elements();

		while (eRuleDefs.hasMoreElements()) {
			rd = (RuleDef)eRuleDefs.nextElement();

			if (rd.isPublic()) {
				v.addElement(rd.getRuleName());
			}
		}

		String[] saRules = new String[v.size()];
		v.copyInto(saRules);

		return saRules;
	}

	/**
	 * List the names of the rules declared in the grammar.
	 * @return The array of all rule names, or an empty array if there is no rules defined.
	 */
	protected String[] listRules()
	{ 
		// The array is sized before the walk, so the table must not change while its keys are
		// enumerated.
		String[] saRules = new String[_tRuleDefs.size()]; 
		Enumeration eKeys;
		int i=0;

		eKeys = _tRuleDefs.keys();

		while(eKeys.hasMoreElements()) {
			saRules[i++] = (String)eKeys.nextElement();
		}

		return saRules;
	}

	/**
	 * Parse a rule in a grammar line by line. 
	 * @param sRuleDefLines The string holding lines of rule definition.
	 * @param sRuleName The start rule to parse.
	 * @param r The rulename resolver to be used.
	 * @return The resulting LogicalParseStructure.
	 * @throws InvalidRuleException
	 */
	public LogicalParseStructure parse(String[] sRuleDefLines, String sRuleName, 
						RuleResolver r) throws InvalidRuleException {
		// A new RuleParser is built per call; nothing about the parse is kept on the grammar.
		return (new RuleParser(sRuleDefLines)).parse(this, sRuleName, r);
	}

	/**
	 * Remove a rule named <i>rulename</i> from the grammar.
	 * @param rulename The name of the rule to remove from the grammar.
	 * @throws IllegalArgumentException
	 */
	public void removeRule(String rulename) throws IllegalArgumentException {
		// A null rulename makes containsKey throw NullPointerException rather than the
		// IllegalArgumentException below.
		if (!_tRuleDefs.containsKey(rulename))
			throw new IllegalArgumentException("rule definition with the name '" + rulename +
				"' cannot be found in the grammar");
		
		_tRuleDefs.remove(rulename);
    }

    /**
     * Validate the grammar by walking every public rule.
     * @param walker The walker to use, or null for a default <i>RuleWalker</i>.
     * @throws GrammarException
     */
    public void validate(RuleWalker walker) 
	    throws GrammarException {
	// Only public rules are used as starting points. The first GrammarException ends the walk and
	// leaves later rules unchecked.
	if( null == walker )
	    walker = new RuleWalker();
	
	// Walk each public rule that exists in the grammar.
	Enumeration e = _tRuleDefs.elements();	
	while( e.hasMoreElements() ) {
	    RuleDef rd = (RuleDef)e.nextElement();
	    if (!rd.isPublic())
			continue;
	    walker.walk(this, rd.getRuleName(), null);
	}
    }

    /**
     * Validate the grammar by walking from the given rule.
     * @param rulename The name of the rule to start and walk from.
     * @param walker The walker to use, or null for a default <i>RuleWalker</i>.
     * @throws GrammarException
     * @throws IllegalArgumentException
     */
    public void validate(String rulename, RuleWalker walker) 
	    throws GrammarException, IllegalArgumentException {
	// Looked up before the walker is defaulted, so an unknown or null name fails with
	// IllegalArgumentException before any walking.
	RuleDef rd = getRuleDef(rulename);
	if( null == rd )
	    throw new IllegalArgumentException("the specified rule name '" + 
				rulename + "' cannot be found");
        if( null == walker )
	    walker = new RuleWalker();

	walker.walk(this, rd.getRuleName(), null);
    }

    /**
     * Set <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-base_uri">base URI</a> 
     * setting used by the grammar.
     * @param sBaseURI The <i>base URI</i> within the grammar.
     */
    public void setBaseURI(String sBaseURI)
	{ _baseURI = sBaseURI;}

    /**
     * Set <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-language_id">language</a> 
     * setting used by the grammar.
     * @param sLangId The <i>language identifier</i> within the grammar.
     */
    public void setLangId(String sLangId)
	{ _langId = sLangId;}

    /**
     * Set <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-mode_name">mode</a> 
     * for the grammar.
     * @param sMode The <i>mode</i> for the grammar.
     */
    public void setMode(String sMode)
	{ _mode = sMode; }

	/**
	 * Set a string value for a grammar property.
	 * @param prop The grammar property.
	 * @param value The property value.
	 */
	public void setProperty(String prop, String value)
	{ _prop.setProperty(prop, value); }

    /**
     * Define the root <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-rule_ref">rule reference</a> 
	 * of the grammar. The value can be null.
     * @param rulename The rule reference to be designated as default root rule.
     */
    public void setRoot(String rulename) 
	{ _root = rulename; }

    /**
     * Define the default <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-tag_format">tag format</a> 
     * for the grammar.
     * @param sTagFormat A tag format string representing the URI for the default tag format. 
     */
    public void setTagFormat(String sTagFormat)
	{ _tagFormat = sTagFormat; }

    /**
     * Set a <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-rule_def">rule definition</a> in the grammar.
     * @param r A complete <i>RuleDef</i> rule definition which rulename is not held as a key in the grammar previously.
     * @throws IllegalArgumentException
     * @throws NullPointerException
     */
    public void setRule(RuleDef r) 
	throws IllegalArgumentException, NullPointerException {
	if (null == r)
	    throw new NullPointerException("Cannot set null rule definition in grammar");
	// The rule name is the table key, so a RuleDef whose name is null makes containsKey throw
	// NullPointerException.
	String              sRuleName = r.getRuleName();

	// Duplicates are rejected, not replaced; to overwrite, call removeRule first or use
	// setRule(String, RuleExpansion, boolean).
	if (_tRuleDefs.containsKey(sRuleName))
	    throw new IllegalArgumentException("rule definition with the name '" 
					+ sRuleName + "' already exists in the grammar");
	else
	    _tRuleDefs.put(sRuleName, r);
    }

    /**
     * Set a <a href="http://www.w3.org/TR/speech-grammar/grammar.html#prod-rule_def">rule definition</a> in the grammar.
     * @param rulename Name of the rule whose definition should be replaced.
     * @param re A complete <i>RuleExpansion</i> to replace the definition of <i>rulename</i>.
     * @param bIsPublic A flag indicating if a newly created rule definition is to be made public.
     * @throws IllegalArgumentException
     * @throws NullPointerException
     */
    public void setRule(String rulename, RuleExpansion re, boolean bIsPublic)
	throws IllegalArgumentException, NullPointerException {
	// Validate
	if (null == rulename)
	    throw new IllegalArgumentException("Rulename cannot be null");
	if (null == re)
	    throw new IllegalArgumentException("RuleExpansion cannot be null");

	// Retrieve the rule definition and set the rule expansion.
	RuleDef rd = (RuleDef)_tRuleDefs.get(rulename);
	// An existing definition keeps its public flag; bIsPublic only applies when a new RuleDef is
	// created.
	if ( null == rd )
	    rd = new RuleDef(rulename, re, bIsPublic);
	else 
	    rd.setRuleExpansion(re);

	// Commit the change.
	_tRuleDefs.put(rulename, rd);
    }

    ////////////////////////////////////////////////////////////
    //  SRGSObject methods
    /**
     * Compare with another grammar.
     * @param o The SRGSObject to compare with.
     * @return <b>negative integer, zero, or a positive integer</b> as this
     *		  grammar is less than, equal to, or greater than 
     *		  the argument.  
     */
    public int compareTo(SRGSObject o) 
    { return compareTo((Grammar) o); }

    /**
     * Ordering keys, in priority: language, mode, root, base URI, tag count, tags pairwise, rule
     * count, then each rule. Tag format and properties take no part, so grammars differing only
     * there compare as 0.
     */
    public int compareTo(Grammar g) {
		int             diff = 0;

		// compare the attributes
		if (0 != (diff = SRGSObject.compareStrings(this.getLangId(), g.getLangId())))
			return diff;

		if (0 != (diff = SRGSObject.compareStrings(this.getMode(), g.getMode())))
			return diff;

		if (0 != (diff = SRGSObject.compareStrings(this.getRoot(), g.getRoot())))
			return diff;

		if (0 != (diff = SRGSObject.compareStrings(this.getBaseURI(), g.getBaseURI())))
			return diff;

		// compare the held SI tags
		int len = this._vSITags.size(); 
		// The count difference decides first. 3 tags against 1 gives 2 and the loop is skipped;
		// tags are compared pairwise only when the counts are equal.
		diff = len - g._vSITags.size();
		for (int i=0; (i < len && 0 == diff); ++i) {
			diff = ((Tag)this._vSITags.elementAt(i)).compareTo((Tag)g._vSITags.elementAt(i));
		}
		if (0 != diff)
			return diff;

		// compare the held rule definitions
		diff = this._tRuleDefs.size() - g._tRuleDefs.size();
		RuleDef             rd = null;
		Enumeration e = this._tRuleDefs.elements(); 
		while( e.hasMoreElements() && 0 == diff ) {
			rd = (RuleDef)e.nextElement();
			// Rules are matched by name in the other grammar, because the two tables need not
			// enumerate in the same order.
			diff = rd.compareTo(g.getRuleDef(rd.getRuleName()));
		}

		return diff;
	}	// END compareTo(g)
    
	///////////////////////////////////////////////////////////////////////////////
	//  Static and instance methods
	//
	/**
	 * Returns a string representation of the grammar rendered in 
	 * <a href="http://www.w3.org/TR/2000/NOTE-speech-grammar-20000616/">ABNF</a>.
	 * @return The String representation of this Grammar instance.
	 */
    public String toString() {
	StringBuffer        sb = new StringBuffer();
	// Must stay the very first line: detectMedia recognises ABNF text by its "#ABNF" prefix.
	sb.append("#ABNF 1.0;\n");
	sb.append("/**\n");
	sb.append(" *  Generated by \"com.ibm.speech.grammar.srgs.Grammar\".\n");
	sb.append(" *  Copyright 2002-2003 Sample Vendor, All Rights Reserved.\n");
	sb.append(" */\n\n");

	if (null != _langId)
	    sb.append("language " + _langId + ";\n");

	if (null != _mode)
	    sb.append("mode " + _mode + ";\n");

	if (null != _root)
	    sb.append("root $" + _root + ";\n");

	if (null != _baseURI)
	    sb.append("base <" + _baseURI + ">;\n");

	// The extra newline separates the header block from the tags and rules when a tag format is
	// set.
	if (null != _tagFormat)
	    sb.append("tag-format <" + _tagFormat + ">;\n\n");

	// Print out the semantic interpretation tags.
	Enumeration e = _vSITags.elements();
	while (e.hasMoreElements()) {
	    sb.append(e.nextElement().toString() + ";\n");
	}
	if (_vSITags.size() > 0)
	    sb.append("\n");

	// Generate rule definitions.
	Enumeration enumeration = _tRuleDefs.elements();
	while (enumeration.hasMoreElements()) {
		RuleDef rd = (RuleDef)enumeration.nextElement();
		sb.append(rd.toString() + "\n");
	}

	return sb.toString();
    }

    static int getIndentValue() {
	// Read on every call, so a changed property affects the next print. Unset or non-numeric
	// values give 2; a negative value gives no indent.
	String ival = System.getProperty("com.ibm.speech.grammar.srgs.output.indent");
	int indent = 2;
	if ( null != ival ) {
	    try { 
		indent = Integer.parseInt(ival);
	    } catch(NumberFormatException e) {
		indent = 2;
	    }
	}
	return indent;
    }

    /**
     * Rewrites v in place, so every element must be a String. With indent 2, "<rule>" becomes "
     * <rule>".
     */
    static void addIndents( Vector v, int indent ) {
	String indents = "";
	for (int j=0; j<indent; j++ )
	    indents = indents.concat(" ");

	int size = v.size();
	for(int i=0; i<size; i++) {
	    String s = (String)v.elementAt(i);
	    v.setElementAt(indents+s,i);
	}
    }
    
    public Vector print() {
	Vector v = new Vector();
	// Must stay the first element: detectMedia recognises XML text by its "<?xml" prefix.
	v.addElement("<?xml version=\"1.0\"?>");
	v.addElement("<!--");
	v.addElement("    Generated by \"com.ibm.speech.grammar.srgs.Grammar\".");
	v.addElement("    Copyright 2002-2003 Sample Vendor, All Rights Reserved.");
	v.addElement("-->");
	v.addElement("<!DOCTYPE grammar PUBLIC \"-//W3C//DTD GRAMMAR 1.0//EN\"");
	v.addElement("        \"http://www.w3.org/TR/speech-grammar/grammar.dtd\">");
	v.addElement("<grammar version=\"1.0\"");
	v.addElement("         xmlns=\"http://www.w3.org/2001/06/grammar\"");
	v.addElement("         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
	v.addElement("         xsi:schemaLocation=\"http://www.w3.org/2001/06/grammar");
	v.addElement("                             http://www.w3.org/TR/speech-grammar/grammar.xsd\"");
	String attrString = "";

	String atString = getBaseURI();
	if ( null != atString ) {
	    attrString = attrString.concat(" xml:base=\"" + atString + "\"");
	}

	atString = getLangId();
	if ( null != atString )
	    attrString = attrString.concat(" xml:lang=\"" + atString+"\"");

	atString = getRoot();
	if ( null != atString )
	    attrString = attrString.concat(" root=\""+atString+"\"");

	atString = getMode();
	if ( null != atString )
	    attrString = attrString.concat(" mode=\""+atString+"\"");

	atString = getTagFormat();
	if ( null != atString )
	    attrString = attrString.concat(" tag-format=\""+atString+"\"");

	// Indents the attribute line under the grammar start tag. With no attributes the line is just
	// ">", closing that tag. With only root "main" it is nine spaces, then root="main">.
	if (attrString.length() > 0)
	    attrString = "        " + attrString;
	v.addElement(attrString+">\n");

	// Print out the SITags
	Enumeration e2 = _vSITags.elements();
	while( e2.hasMoreElements() ) {
	    Tag tmp_tag = (Tag)e2.nextElement();
	    Vector tmp_vec = tmp_tag.print();
	    // Each tag and each rule is indented as its own block and followed by a blank-line
	    // element.
	    addIndents(tmp_vec, getIndentValue());
	    v.addAll(tmp_vec);
	    v.addElement("\n");
	}

	// Print out the rule definition
	v.addElement("  <!-- rule declarations -->\n");
	Enumeration enumeration = _tRuleDefs.elements();
	while (enumeration.hasMoreElements()) {
	    RuleDef rd = (RuleDef)enumeration.nextElement();
	    Vector tmp_vec = rd.print();
	    addIndents(tmp_vec, getIndentValue());
	    v.addAll(tmp_vec);
	    v.addElement("\n");
	}

	v.addElement("</grammar>");
	return v;
    }

    //////////////////////////////////////////////////////////////
    //  SRGSObjectCollection interface
    /**
     * Obtain the number of {@link RuleDef rule definitions} held by this {@link com.ibm.speech.grammar.srgs.Grammar Grammar}.
     * @return The number of rule definitions in the grammar.
     */
    public int size()
    { return _tRuleDefs.size(); }

    /**
     * Retrieve the {@link RuleExpansion rule expansion}(s) of all the {@link RuleDef rule definitions} held in the {@link com.ibm.speech.grammar.srgs.Grammar Grammar} as an array.
     * @return <i>SRGSObject[]</i> The rule expansion(s) of all the rule definitions in the {@link com.ibm.speech.grammar.srgs.Grammar Grammar}.
     */
    public SRGSObject[] getSRGSObjectsArray()
    { 
	// Holds rule expansions, not RuleDefs, in table order.
	SRGSObject[] ra = new SRGSObject[_tRuleDefs.size()];
	int i = 0;
	Enumeration e = _tRuleDefs.elements(); 
	while( e.hasMoreElements() ) {
	    RuleDef rd = (RuleDef)e.nextElement();
	    ra[i++] = rd.getRuleExpansion();
	}
	return ra;
    }

    /**
     * @return <i>Enumeration</i> The rule expansion(s) of all the rule definitions held in the {@link com.ibm.speech.grammar.srgs.Grammar Grammar}.
     */
    public Enumeration getSRGSObjects()
    {
	// Wraps the rule definition enumeration so that it yields
	// each definition's rule expansion.
	class RuleDefEnumeration implements Enumeration {
	    /**
	     * Wraps the live table enumeration rather than a snapshot, so it reflects the table as it
	     * is read.
	     */
	    Enumeration _rde;
	    RuleDefEnumeration(Enumeration re) {
		_rde = re;
	    }
            public boolean hasMoreElements()
	    { return _rde.hasMoreElements(); }
            public Object nextElement() 
	    { return ((RuleDef)_rde.nextElement()).getRuleExpansion(); }
	}
	return new RuleDefEnumeration(_tRuleDefs.elements());
    }
}
