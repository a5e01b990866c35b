/*
 * Checks that SRGS XML grammars are validated against the grammar DTD, and that setting the system
 * property com.ibm.speech.grammar.grammar+xml.validate to false turns validation off. The invalid
 * fixture places bare text directly inside one-of. The error's line number is checked both with
 * and without the XML declaration.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** SRGS XML grammars are validated against the grammar DTD unless validation is turned off. */
public class ValidationTest {
  static final String INVALID = "<?xml version=\"1.0\"?>\n"
      + "<grammar version=\"1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\" root=\"r\">\n"
      + "<rule id=\"r\" scope=\"public\">\n"
      + "<one-of>hello</one-of>\n"
      + "</rule>\n</grammar>\n";

  @Test
  public void invalidGrammarIsRefusedWithItsLine() throws Exception {
    for (String text : new String[] {INVALID, INVALID.substring(INVALID.indexOf("<grammar"))}) { // with and without <?xml?>
      try {
        Grammars.load(text, "application/srgs+xml");
        fail("loaded text straight inside one-of");
      } catch (CompilerServiceGrammarException e) {
        assertEquals(text == INVALID ? 4 : 3, e.lineNumber);
      }
    }
  }

  @Test
  public void invalidGrammarLoadsWithoutValidation() throws Exception {
    // The property is cleared in finally so that later tests validate again.
    System.setProperty("com.ibm.speech.grammar.grammar+xml.validate", "false");
    try {
      assertEquals("r", Grammars.load(INVALID, "application/srgs+xml").getGrammarProperty("root"));
      String upperCase = INVALID.replace("<one-of>hello</one-of>", "<Item>hello</Item> there");
      assertEquals("<r> hello there . .", Grammars.writeBGF(Grammars.load(upperCase, "application/srgs+xml"), null).text());
    } finally {
      System.clearProperty("com.ibm.speech.grammar.grammar+xml.validate");
    }
  }
}
