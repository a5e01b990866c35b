/*
 * Builds a non-terminal's rule identifier from a RuleName, given directly or made from a name with
 * an optional package.
 */
package com.ibm.speech.grammar.bgf;

/** NonTerminal. */
public abstract class NamedNonTerminal extends NonTerminal {

  public NamedNonTerminal( String ruleName) {
    super( new RuleName( ruleName));
  }

  public NamedNonTerminal( String packageName, String ruleName) {
    super( new RuleName( packageName, ruleName));
  }

  public NamedNonTerminal( RuleName ruleName) {
    super( ruleName);
  }

  /**
   * The cast holds because each constructor here passes a RuleName.
   */
  public RuleName getRuleName() {
    return (RuleName)getRuleIdentifier();
  }
}
