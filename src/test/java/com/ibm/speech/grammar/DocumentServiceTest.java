/*
 * Exercises the callbacks that a caller's GrammarDocumentService receives, and the srgs Grammar
 * object's own printing. Grammars records each URI it opens and each setMetaData call, so the
 * tests can check that meta elements reach the host and that a relative ruleref is resolved
 * against the referring file's URI. Other tests print a loaded grammar as XML and as ABNF, load
 * both back and compare BGF output, and check that compareTo gives opposite signs for grammars
 * that differ only in a rule's scope.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ibm.speech.grammar.srgs.Grammar;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What the host's GrammarDocumentService is handed, and grammars rendered and loaded back. */
public class DocumentServiceTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * One fixture covers meta, an optional item, a weighted and tagged alternative, a local rule
   * reference and the GARBAGE special rule, so a round trip has each of these to preserve.
   */
  static final String XML = "<?xml version=\"1.0\"?>\n"
      + "<grammar version=\"1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\" xml:lang=\"en-US\" root=\"r\"\n"
      + " tag-format=\"swi-semantics/1.0\">\n"
      + "<meta name=\"author\" content=\"Ann\"/>\n"
      + "<rule id=\"r\" scope=\"public\">call <item repeat=\"0-1\">me</item>\n"
      + "  <one-of><item weight=\"2\">now<tag>n</tag></item><item>later</item></one-of>"
      + "  <ruleref uri=\"#p\"/></rule>\n"
      + "<rule id=\"p\">please <ruleref special=\"GARBAGE\"/></rule>\n"
      + "</grammar>\n";

  @Test
  public void metaIsReportedToTheHostByNameAndContent() throws Exception {
    Grammars host = new Grammars();
    Grammars.service().loadGrammar("mem:g", new java.io.StringReader(XML), "application/srgs+xml", host);
    // setMetaData receives the meta name, its content and the string meta, which the host records
    // as name=value (algorithm).
    assertEquals(Arrays.asList("author=Ann (meta)"), host.meta);
  }

  @Test
  public void relativeReferenceIsResolvedAgainstTheReferringGrammar() throws Exception {
    // Real files are used so that the reference has to resolve through a file: URI.
    File main = folder.newFile("main.grxml");
    Files.writeString(main.toPath(), "<?xml version=\"1.0\"?>\n"
        + "<grammar version=\"1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\" root=\"r\">\n"
        + "<rule id=\"r\" scope=\"public\">dial <ruleref uri=\"digits.abnf#d\"/></rule>\n</grammar>\n");
    Files.writeString(folder.newFile("digits.abnf").toPath(), "#ABNF 1.0;\npublic $d = one | two;\n");
    Grammars host = new Grammars();
    CompilerService service = Grammars.service();

    // When only a URI is passed, the service must fetch main itself through host.getDocument.
    service.loadGrammar(main.toURI().toString(), host);
    // The opened list is checked only after compileRule, so the test holds whether digits.abnf is
    // fetched at load time or at compile time.
    service.compileRule(null, new ByteArrayOutputStream());
    // digits.abnf#d resolves against main's URI, which gives the file beside it in the temporary
    // folder.
    assertEquals(Arrays.asList(main.toURI().toString(), new File(folder.getRoot(), "digits.abnf").toURI().toString()),
        host.opened);
  }

  @Test
  public void printedXmlAndAbnfLoadBackToTheSameRules() throws Exception {
    IBMCompilerService service = Grammars.load(XML, "application/srgs+xml");
    Grammar grammar = (Grammar) service.getGrammarObject("Grammar");
    String bgf = Grammars.writeBGF(service, null).text();

    for (IBMCompilerService back : new IBMCompilerService[] {
        Grammars.load(String.join("\n", grammar.print()), "application/srgs+xml"), Grammars.load(grammar.toString(), "application/srgs")}) {
      // Equal BGF text means the rules, weights, repeats and tags all survived the round trip.
      assertEquals(bgf, Grammars.writeBGF(back, null).text());
      // The tag-format is kept in both notations.
      assertEquals("swi-semantics/1.0", ((Grammar) back.getGrammarObject("Grammar")).getTagFormat());
    }
  }

  @Test
  public void grammarsDifferingInARuleScopeCompareInOppositeOrders() throws Exception {
    Grammar pub = (Grammar) Grammars.load("#ABNF 1.0;\nroot $r;\npublic $r = a;\n", "application/srgs").getGrammarObject("Grammar");
    Grammar priv = (Grammar) Grammars.load("#ABNF 1.0;\nroot $r;\n$r = a;\n", "application/srgs").getGrammarObject("Grammar");
    assertNotEquals(0, pub.compareTo(priv));
    // The signs must be opposite, so that ordering such grammars stays consistent.
    assertEquals(-Integer.signum(pub.compareTo(priv)), Integer.signum(priv.compareTo(pub)));
  }
}
