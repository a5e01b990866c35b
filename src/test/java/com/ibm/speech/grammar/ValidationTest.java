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
    try {
      Grammars.load(INVALID, "application/srgs+xml");
      fail("loaded text straight inside one-of");
    } catch (CompilerServiceGrammarException e) {
      assertEquals(4, e.lineNumber);
    }
  }

  @Test
  public void invalidGrammarLoadsWithoutValidation() throws Exception {
    System.setProperty("com.ibm.speech.grammar.grammar+xml.validate", "false");
    try {
      assertEquals("r", Grammars.load(INVALID, "application/srgs+xml").getGrammarProperty("root"));
    } finally {
      System.clearProperty("com.ibm.speech.grammar.grammar+xml.validate");
    }
  }
}
