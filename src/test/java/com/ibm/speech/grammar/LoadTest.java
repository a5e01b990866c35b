/*
 * Loads grammars in SRGS XML, SRGS ABNF, JSGF and the bracketed BNF form through the service. It
 * checks the properties read from their headers, the documents the host is asked for, and the BGF
 * rules produced. Grammars acts as the host, and its opened list shows which URIs were fetched and
 * in what order, so imports and external references can be seen resolving against the main
 * grammar's URI. The JSGF tests show how public rules choose the root, and that a missing header
 * or grammar statement is refused.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import org.junit.Test;

/** Grammars of each media type loaded through the caller's document service. */
public class LoadTest {
  @Test
  public void srgsXmlGrammarPropertiesAreRead() throws Exception {
    Grammars host = new Grammars().put("mem:/d/g.grxml", "<?xml version=\"1.0\"?>\n"
        + "<grammar version=\"1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\" xml:lang=\"fr-CA\""
        + " mode=\"voice\" root=\"r\" tag-format=\"semantics/1.0\">\n"
        + "<rule id=\"r\" scope=\"public\">bonjour</rule>\n</grammar>\n");
    CompilerService service = Grammars.service();

    // loadGrammar with only a URI fetches the text through host and returns the activated rule
    // names, which here is just the root.
    assertArrayEquals(new String[] {"r"}, service.loadGrammar("mem:/d/g.grxml", host));
    assertEquals("fr-CA", service.getGrammarProperty("language"));
    assertEquals("voice", service.getGrammarProperty("mode"));
    assertEquals("r", service.getGrammarProperty("root"));
    assertEquals("semantics/1.0", service.getGrammarProperty("tag-format"));
    // The media type is set even though none was passed to loadGrammar.
    assertEquals("application/srgs+xml", service.getGrammarProperty("mediaType"));
  }

  @Test
  public void abnfGrammarWithExternalReference() throws Exception {
    // The ABNF header sets language, mode, root and a tag-format written in angle brackets. The
    // rule uses weights, the NULL, VOID and GARBAGE specials, an external reference with a tag, a
    // 0-1 repeat with probability 0.5, and a repeat of one or more.
    Grammars host = new Grammars()
        .put("mem:/d/g.abnf", "#ABNF 1.0 UTF-8;\nlanguage en-US;\nmode voice;\nroot $r;\ntag-format <test/1>;\n"
            + "public $r = /3/ $NULL call $<ext.abnf#name> {who} | /1/ $VOID | $GARBAGE hang <0-1 /0.5/> up <1->;\n")
        .put("mem:/d/ext.abnf", "#ABNF 1.0;\npublic $name = ann | bob;\n");
    IBMCompilerService service = Grammars.service();
    service.loadGrammar("mem:/d/g.abnf", host);

    // ext.abnf is resolved against g.abnf's URI and fetched second.
    assertEquals(Arrays.asList("mem:/d/g.abnf", "mem:/d/ext.abnf"), host.opened);
    assertEquals("en-US", service.getGrammarProperty("language"));
    // The angle brackets around the tag-format are not part of its value.
    assertEquals("test/1", service.getGrammarProperty("tag-format"));
    // Weights 3 and 1 give 629145 and 209715, and the unweighted GARBAGE alternative gets the same
    // value as the weight-1 one. The 0.5 probability becomes the weight token 524288 after hang,
    // which is why hang's repeat mark carries ~. The external rule is written under its bare name,
    // after r.
    assertEquals("<r> /629145/ NULL call $name {who} . /209715/ VOID . /209715/ GARBAGE hang?~ /524288/ up+ . ."
        + " <name> ann . bob . .", Grammars.writeBGF(service, null).text());
    // an empty comment ends at its closer; a probability without its closing slash is ignored
    assertEquals("<r> a? . .", Grammars.writeBGF(
        Grammars.load("#ABNF 1.0;\nroot $r;\n/**/ public $r = a <0-1 /0.5>;\n", "application/srgs"), null).text());
  }

  @Test
  public void jsgfOnePublicRuleIsCompiled() throws Exception {
    IBMCompilerService service = Grammars.load("#JSGF V1.0;\ngrammar g;\npublic <a> = call <b>;\n<b> = ann | bob;\n",
        "application/x-jsgf");
    Grammars.Bgf bgf = Grammars.writeBGF(service, null);
    // With one public rule, header[7] is that rule's pool index, which makes a the root.
    assertEquals("a", bgf.pool[bgf.header[7]]);
    // The referenced rule b is written before a.
    assertEquals("<b> ann . bob . . <a> call $b . .", bgf.text());
  }

  @Test
  public void jsgfPublicRulesBecomeAlternativesOfOneRoot() throws Exception {
    IBMCompilerService service = Grammars.load("#JSGF V1.0;\ngrammar g;\npublic <a> = yes;\npublic <b> = no;\n",
        "application/x-jsgf");
    Grammars.Bgf bgf = Grammars.writeBGF(service, null);
    // With two public rules, header[7] has top nibble 9 and the 0x01000000 bit that text() reads
    // as a temporary rule with id 0, so the root is the generated rule <#0>.
    assertEquals(0x91000000, bgf.header[7]);
    // <#0> offers each public rule as one of its alternatives.
    assertEquals("<b> no . . <a> yes . . <#0> $b . $a . .", bgf.text());
  }

  @Test
  public void jsgfWithoutHeaderOrGrammarStatementIsRefused() throws Exception {
    // Empty text, and a header with no grammar statement, must each fail to load.
    for (String text : new String[] {"", "#JSGF V1.0;\n"}) {
      try {
        Grammars.load(text, "application/x-jsgf");
        fail("loaded '" + text + "'");
      } catch (CompilerServiceGrammarException e) {
      }
    }
  }

  @Test
  public void jsgfImportIsResolvedThroughTheService() throws Exception {
    // import <digits.*> is fetched as the document named digits beside g.jsgf, with no extension
    // added.
    Grammars host = new Grammars()
        .put("mem:/d/g.jsgf", "#JSGF V1.0;\ngrammar g;\nimport <digits.*>;\npublic <a> = dial <d>;\n")
        .put("mem:/d/digits", "#JSGF V1.0;\ngrammar digits;\npublic <d> = one | two;\n");
    IBMCompilerService service = Grammars.service();
    service.loadGrammar("mem:/d/g.jsgf", host);
    assertEquals(Arrays.asList("mem:/d/g.jsgf", "mem:/d/digits"), host.opened);
    assertEquals("<a> dial $d . . <d> one . two . . <d> $d . .", Grammars.writeBGF(service, null).text());
  }

  @Test
  public void ibmBnfRootAndInclude() throws Exception {
    Grammars host = new Grammars()
        .put("mem:/d/g.bnf", "include \"names.bnf\".\n<<top>> = call <name> | hang up .\n")
        .put("mem:/d/names.bnf", "<name> = ann | bob .\n");
    IBMCompilerService service = Grammars.service();
    // The media type is given explicitly here; the double brackets mark top as the root, and its
    // name is returned.
    assertArrayEquals(new String[] {"top"}, service.loadGrammar("mem:/d/g.bnf", "application/x-ibmbnf", host));
    // bob is defined only in the included file, so this match needs the include to have been
    // resolved.
    assertNotNull(RulesTest.parse(service, "call", "bob"));
    assertEquals("top", service.getGrammarProperty("root"));
    assertEquals(Arrays.asList("mem:/d/g.bnf", "mem:/d/names.bnf"), host.opened);
    // The rule from the included names.bnf is written first.
    assertEquals("<name> ann . bob . . <top> call $name . hang up . .", Grammars.writeBGF(service, null).text());
  }
}
