package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Container of a set of named {@link Grammar grammar}(s).
 */
public class GrammarCollection implements SRGSObjectCollection {
	///////////////////////////////////////////////////////////////////////////////
	//  Members
	private Hashtable _tGrammars = new Hashtable();// the grammars held, keyed by name

	/////////////////////////////////////////////////////////////////////////////
	//  Methods
    ////////////////////////////////////////////////////////////
    //  Getters
    /**
     * Retrieve a {@link Grammar Grammar} object in the {@link GrammarCollection} by its name. 
     * @param sAbsURI The name representing the {@link Grammar Grammar}.
     * @return The {@link Grammar Grammar} that matches <i>sAbsURI</i>,
	 *			a null if no {@link Grammar Grammar} found associated with <i>sAbsURI</i>.
     */	
	public Grammar getGrammar( String sAbsURI ) {
		// Hashtable.get throws NullPointerException on a null key, so a null name is reported as
		// not found instead.
		if (null == sAbsURI )
			return null;
		return (Grammar)_tGrammars.get(sAbsURI);
	}
    
    /**
     * Save a {@link Grammar Grammar} in the {@link GrammarCollection}.
     * @param sAbsURI The name representing the {@link Grammar Grammar} to be saved.
     * @param g A {@link Grammar Grammar} object to be saved.
     * @throws IllegalArgumentException
     */
    public void addGrammar(String sAbsURI, Grammar g)
       throws IllegalArgumentException {
	// Names must be unique. A null name or a null grammar makes the Hashtable throw
	// NullPointerException.
	if( _tGrammars.containsKey(sAbsURI) )
	    throw new IllegalArgumentException("A grammar for the name '"+sAbsURI+"' already exists");
	else
	    _tGrammars.put(sAbsURI, g);
    }
    
    /**
     * Remove a {@link Grammar Grammar} from the {@link GrammarCollection} by its name.
     * @param sAbsURI The name representing the {@link Grammar Grammar} to be removed.
     * @throws IllegalArgumentException
     */
    public void removeGrammar(String sAbsURI)
		throws IllegalArgumentException {
	// remove returns null only when the name is absent, because the table never holds null values.
	if( null == _tGrammars.remove(sAbsURI) )
	    throw new IllegalArgumentException("No grammar found for the name '"+sAbsURI+"'");
    }
    
    /**
     * Get the name under which the {@link Grammar Grammar} passed in as parameter is held by the {@link GrammarCollection}.  
     * @param g A {@link Grammar Grammar} object to look up.
	 * @return The name corresponding to the {@link Grammar Grammar} object, 
	 *			or null if the {@link Grammar Grammar} does not exist in the {@link GrammarCollection}.
     */
    public String getName(Grammar g) {
	// Compares by identity, not equals. If one grammar is stored under several names, the first in
	// hash order is returned.
	String s = null;
	Enumeration e = _tGrammars.keys();
	while( e.hasMoreElements() ) {
	    s = (String)e.nextElement();
	    if( g == _tGrammars.get(s) )
		break;
	    // Reset so that a full pass with no match returns null rather than the last key seen.
	    s = null;
	}
	return s;
    }

    /**
     * Retrieve the names of all {@link Grammar Grammar} objects in the {@link GrammarCollection}. 
     * @return <i>Enumeration</i> An enumeration of all names representing the {@link Grammar Grammar}s contained in the {@link GrammarCollection}.
     */
	public Enumeration enumerateNames() 
	{ return _tGrammars.keys(); }

    /**
     * Obtain the number of {@link Grammar Grammar} objects held by this {@link GrammarCollection}.
     * @return The number of all the {@link com.ibm.speech.grammar.srgs.Grammar Grammar} objects contained in the {@link com.ibm.speech.grammar.srgs.GrammarCollection GrammarCollection}.
     */
    public int size()
    { return _tGrammars.size(); }

    // SRGSObjectCollection interface
    /**
     * Retrieve all the {@link Grammar grammar}s from the {@link com.ibm.speech.grammar.srgs.GrammarCollection GrammarCollection}.
     * @return <i>SRGSObject[]</i> An array of all the {@link com.ibm.speech.grammar.srgs.Grammar Grammar}s held in the {@link com.ibm.speech.grammar.srgs.GrammarCollection GrammarCollection}.
     */
    public SRGSObject[] getSRGSObjectsArray()
    { 
		// In table order, not insertion order.
		SRGSObject[] ra = new SRGSObject[_tGrammars.size()];
		int i = 0;
		Enumeration e = _tGrammars.elements(); 
		while( e.hasMoreElements() ) {
			// Only Grammar objects are ever stored, and Grammar extends SRGSObject, so this cast
			// cannot fail.
			ra[i++] = (SRGSObject)e.nextElement();
		}
		return ra;
    }
    
    /**
     * @return <i>Enumeration</i> An enumeration of all the {@link com.ibm.speech.grammar.srgs.Grammar Grammar}s held by the {@link com.ibm.speech.grammar.srgs.GrammarCollection GrammarCollection}.
     */
    public Enumeration getSRGSObjects()
    { return _tGrammars.elements(); }
    
}	// END Class GrammarCollection
