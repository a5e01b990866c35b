package com.ibm.speech.grammar.bgf;

/**
 * A rule name is a logical name tag associated with a rule within a &lt;grammar&gt;.
 */
public class RuleName extends RuleIdentifier {
	
	protected Text _ruleName;
	
	
	/**
	 * Get the text object associated with this grammar rule.
	 * @return The grammar rule name text.
	 */
	public Text getRulename() {
		return _ruleName;
	}
	
	
	/**
	 * Get the namespace prefix for the grammar rule associated with this symbol.
	 * 
	 * @return The namespace with which this grammar rule was specified, or null.
	 */
	public String getNamespace() {
		String ns = null;
		// Only a NamespaceText carries a namespace; a plain Text yields null.
		if( _ruleName instanceof NamespaceText )
			ns = ((NamespaceText)_ruleName).getNamespace();
		return ns;
	}
	
	
	/**
	 * Get the rule name without the prefixed namespace.
	 * @return The grammar rule name without a namespace prefix.
	 */
	public String getName() {
		return getRulename().getString();
	}
	
	
	/**
	 * Construct a grammar rule with the specified namespace and rule name.
	 * 
	 * @param ns The namespace or null indicating no namespace prefix.
	 * @param ruleName The name of the grammar rule within the specified namespace.
	 * @exception NullPointerException When the rule name is null.
	 */
	public RuleName(String ns, String ruleName)
			throws IllegalArgumentException, NullPointerException {
		if( null == ruleName )
			throw new NullPointerException("rule name cannot be null for Rule");
		// A null namespace gives a plain Text, so getNamespace returns null and toString prints
		// the bare name.
		if( null != ns ) {
			_ruleName = new NamespaceText( ns, ruleName );
		} else {
			_ruleName = new Text( ruleName );
		}
	}
	
	
	public RuleName(String ruleName)
			throws IllegalArgumentException, NullPointerException {
		this( null, ruleName );
	}
	
	
	public int compareTo(RuleIdentifier o) {
		return compareTo((RuleName)o);
	}
	
	
	public int compareTo(RuleName o) {
		// Ordering and equality are delegated entirely to Text.compareTo on the stored name
		// objects.
		return getRulename().compareTo( o.getRulename() );
	}
	
	
	public boolean equals(Object o) {
		if( this == o ) return true;
		return o instanceof RuleName && 0 == compareTo((RuleName)o);
	}
	
	
	public int hashCode() {
		return getRulename().hashCode();
	}
	
	
	/**
	 * Add text associated with the nonterminal to a string pool.
	 */
	public void poolText(StringPool pool) throws StringPoolException {
		getRulename().poolText( pool );
	}
	
	
	/**
	 * The id is the one poolText assigned to the name; before pooling the Text id is still 0.
	 */
	public int getId() {
		return getRulename().getId();
	}
	
	
	public Token.SymbolToken createToken() {
		return new Token.RuleNameToken( getId() );
	}
	
	
	/**
	 * With namespace "g" and name "digit" this gives "g::digit".
	 */
	public String toString() {
		String s = getName();
		if( null != getNamespace() )
			s = getNamespace() + "::" + s;
		return s;
	}

}
