/*
 * Symbol that refers to a rule by its identifier. Pooling stores the identifier's text before the
 * inherited symbol text. Writing emits a token chosen by the subclass, with repeats attached,
 * followed by its tags.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/** NonTerminal. 
 <p>
 See RuleName & RuleId.
 */
public abstract class NonTerminal extends Symbol {

  /** Rule Identifier. */
  protected RuleIdentifier _ruleId;

  public NonTerminal( RuleIdentifier ruleId) {
    _ruleId = ruleId;
  }

  public RuleIdentifier getRuleIdentifier() {
    return _ruleId;
  }

  // ///

  public void poolText( StringPool pool) throws StringPoolException {
    _ruleId.poolText( pool);
    super.poolText( pool);
  }

  public void writeTokens( Token.TokenDataOutputStream os) throws IOException {
    Token.NonTerminalToken token = createToken();
    // Repeats must be attached before the write, because the token is written in this same call.
    attachRepeats( token);
    token.write( os);
    writeTags( os);
  }

  protected abstract Token.NonTerminalToken createToken();

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append( "<" + getRuleIdentifier().toString() + ">");
    buf.append( getRepeatString());
    String[] tags = getTagStrings();
    for ( int i = 0; i < tags.length; i++) {
      buf.append( " -> ");
      buf.append( tags[i]);
    }
    return buf.toString();
  }
}
