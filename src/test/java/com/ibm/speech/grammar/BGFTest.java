/*
 * Loads one SRGS XML grammar and checks the BGF that writeBGF produces, read back through
 * Grammars.Bgf: header fields, the token stream as rendered by text(), and the string pool.
 * compileRule's image is compared with writeBGF's output after each is decoded in its own byte
 * order. Further tests check that inline groups written as temporary rules are shared when equal,
 * and that a reference to an undefined rule fails the load.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** writeBGF and compileRule: the BGF data built from a loaded grammar. */
public class BGFTest {
  /**
   * The first alternative carries weight 3 and a tag; the second has weight 1, a 2-3 repeat on b
   * and an inline one-of, which is written as the temporary rule <#0>.
   */
  static final String SRGS = "<?xml version=\"1.0\"?>\n"
      + "<grammar version=\"1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\" xml:lang=\"en-US\""
      + " root=\"r\" tag-format=\"semantics/1.0\">\n"
      + "<rule id=\"r\" scope=\"public\"><one-of>\n"
      + "  <item weight=\"3\">a<tag>t1</tag></item>\n"
      + "  <item weight=\"1\"><item repeat=\"2-3\">b</item><one-of><item>c</item><item>d</item></one-of> x</item>\n"
      + "</one-of></rule>\n</grammar>\n";

  @Test
  public void writeBGFWritesHeaderTokensAndPool() throws Exception {
    IBMCompilerService service = Grammars.load(SRGS, "application/srgs+xml");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    service.writeBGF("r", out, false);
    byte[] data = out.toByteArray();
    Grammars.Bgf bgf = new Grammars.Bgf(data);

    assertEquals("HBG0", new String(data, 8, 4, StandardCharsets.US_ASCII));
    assertEquals(data.length, bgf.header[0]);
    // Tokens start at byte 56, right after the fourteen four-byte header ints the reader takes.
    assertEquals(56, bgf.header[1]);
    // The data is exactly header, tokens and pool: header[3] counts tokens and header[5] counts
    // pool bytes.
    assertEquals(data.length, 56 + 4 * bgf.header[3] + bgf.header[5]);
    assertEquals(2, bgf.header[4]);
    // Splitting the pool on NUL with limit -1 leaves one empty piece after the last terminator, so
    // pool.length - 1 is the number of strings.
    assertEquals(bgf.pool.length - 1, bgf.header[6]);
    assertEquals("r", bgf.pool[bgf.header[7]]);
    assertEquals("semantics/1.0", bgf.pool[bgf.header[12]]);
    // Weights 3 and 1 come out as 786432 and 262144, which keep the 3:1 ratio and sum to 1048576.
    // The 2-3 repeat is the <> mark followed by the int tokens 2 and 3. The one-of becomes the
    // reference $#0 to the temporary rule written after r.
    assertEquals("<r> /786432/ a {t1} . /262144/ b<> 2 3 $#0 x . . <#0> c . d . .", bgf.text());
  }

  @Test
  public void compileRuleWritesTheCompilerImageInNativeOrder() throws Exception {
    IBMCompilerService service = Grammars.load(SRGS, "application/srgs+xml");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    service.compileRule(null, out);
    byte[] image = out.toByteArray();
    Grammars.Bgf compiled = new Grammars.Bgf(image);
    // writeBGF with false writes the HBG0 order; the comparison below uses decoded ints, so the
    // two images may differ in byte order.
    Grammars.Bgf written = Grammars.writeBGF(service, null);

    // compileRule writes in the machine's own byte order, so the tag is LBG0 on little-endian
    // hosts and HBG0 otherwise; Bgf picks its order from byte 8, so either one decodes.
    assertEquals(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "LBG0" : "HBG0",
        new String(image, 8, 4, StandardCharsets.US_ASCII));
    assertEquals(image.length, compiled.header[0]);
    // Once each image is read in its own order, its tokens and pool match.
    assertArrayEquals(written.tokens, compiled.tokens);
    assertArrayEquals(written.pool, compiled.pool);
  }

  @Test
  public void checkDuplicateTempRulesWritesEqualTempRulesOnce() throws Exception {
    // The two identical (a | b) groups are the case the duplicate check merges.
    String abnf = "#ABNF 1.0;\nroot $r;\npublic $r = (a | b) x (a | b);\n";
    IBMCompilerService service = Grammars.load(abnf, "application/srgs");
    // The check is on by default, so both groups refer to the one temporary rule $#1.
    assertEquals("<r> $#1 x $#1 . . <#1> a . b . .", Grammars.writeBGF(service, null).text());

    service.setProperty("IBMCompilerService.checkDuplicateTempRules", "false");
    // With the check off, each group gets its own temporary rule, $#0 and $#1, and their bodies
    // are identical.
    assertEquals("<r> $#0 x $#1 . . <#1> a . b . . <#0> a . b . .", Grammars.writeBGF(service, null).text());
  }

  @Test
  public void unresolvedRuleReferenceIsRefused() throws Exception {
    try {
      Grammars.load("#ABNF 1.0;\nroot $r;\npublic $r = a $missing;\n", "application/srgs");
      fail("loaded a reference to a missing rule");
    } catch (CompilerServiceGrammarException e) {
      // The exception names the unresolved rule in ruleName.
      assertEquals("missing", e.ruleName);
    }
  }
}
