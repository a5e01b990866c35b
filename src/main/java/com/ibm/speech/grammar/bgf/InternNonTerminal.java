/*
 * Names a rule by a plain or package-qualified name; when tokens are written it emits an intern
 * non-terminal token carrying the rule name's pooled id.
 */
package com.ibm.speech.grammar.bgf;

/** NonTerminal written as an intern non-terminal token. */
public class InternNonTerminal extends NamedNonTerminal {


  public InternNonTerminal( String ruleName) {
    super( ruleName);
  }

  public InternNonTerminal( String packageName, String ruleName) {
    super( packageName, ruleName);
  }

  protected Token.NonTerminalToken createToken() {
    return new Token.InternNonTerminalToken( getRuleName().getId());
  }
}
