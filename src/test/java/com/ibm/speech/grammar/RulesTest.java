/*
 * Checks which rule a load makes active and how words are matched against rules. A URI fragment
 * picks one public rule, and a grammar without a root loads only when activatePublicRules is set.
 * builtin: URIs carry parameters after ? that rewrite the fetched grammar or cause it to be
 * refused. The parse tests build a URIRuleResolver over the service's loaded grammar collection
 * and ask the srgs Grammar for a LogicalParseStructure, which is null when the words do not match.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.GrammarCollection;
import com.ibm.speech.grammar.srgs.LogicalParseStructure;
import com.ibm.speech.grammar.srgs.URIRuleResolver;
import java.io.StringReader;
import org.junit.Test;

/** Which rule a load activates, builtin grammars' parameters, and word sequences parsed against a rule. */
public class RulesTest {
  /**
   * r is the root, s another public rule and p a private one, so a fragment can name each kind.
   */
  static final String RULES = "#ABNF 1.0;\nroot $r;\npublic $r = one;\npublic $s = two;\n$p = three;\n";

  /**
   * Each call uses a fresh Grammars host with no documents, so the grammar text must come from the
   * reader.
   */
  static String[] load(IBMCompilerService service, String uri, String abnf) throws Exception {
    return service.loadGrammar(uri, new StringReader(abnf), "application/srgs", new Grammars());
  }

  static void assertRefused(String uri, String abnf) throws Exception {
    try {
      load(Grammars.service(), uri, abnf);
      fail("loaded " + uri);
    } catch (CompilerServiceGrammarException e) {
    }
  }

  @Test
  public void uriFragmentSelectsAPublicRule() throws Exception {
    IBMCompilerService service = Grammars.service();
    // The fragment s overrides the declared root: only s is returned and written.
    assertArrayEquals(new String[] {"s"}, load(service, "mem:g#s", RULES));
    assertEquals("<s> two . .", Grammars.writeBGF(service, null).text());
    // A fragment cannot select a private rule or an undefined one.
    assertRefused("mem:g#p", RULES);
    assertRefused("mem:g#q", RULES);
  }

  @Test
  public void grammarWithoutRootIsRefusedUnlessPublicRulesAreActivated() throws Exception {
    String noRoot = "#ABNF 1.0;\npublic $r = one;\npublic $s = two;\n";
    assertRefused("mem:g", noRoot);

    IBMCompilerService service = Grammars.service();
    // With this property set, every public rule is activated even though there is no root.
    service.setProperty("IBMCompilerService.activatePublicRules", "true");
    String[] rules = load(service, "mem:g", noRoot);
    // The first returned name is null because there is no root; the two public rules follow it.
    assertNull(rules[0]);
    assertEquals(3, rules.length);
    // The public rules become alternatives of a generated temporary rule, which is written last.
    assertTrue(Grammars.writeBGF(service, null).text().endsWith("<#0> $s . $r . ."));
  }

  /**
   * The builtin grammars are held in memory. Grammars.getDocument drops the ?parameters when it
   * looks them up, so the service still sees the parameters while the host serves the plain
   * document.
   */
  static final Grammars BUILTINS = new Grammars()
      .put("builtin:dtmf/boolean", "#ABNF 1.0;\nmode dtmf;\nroot $b;\npublic $b = $yes | $no;\n$yes = 1;\n$no = 2;\n")
      .put("builtin:dtmf/digits", "#ABNF 1.0;\nmode dtmf;\nroot $digits;\npublic $digits = (0|1|2|3|4|5|6|7|8|9) <1->;\n");

  static String loadBuiltin(String uri) throws Exception {
    IBMCompilerService service = Grammars.service();
    service.loadGrammar(uri, BUILTINS);
    return Grammars.writeBGF(service, null).text();
  }

  @Test
  public void builtinParametersChangeTheGrammar() throws Exception {
    String yesNo = loadBuiltin("builtin:dtmf/boolean?y=7;n=9");
    // y=7 and n=9 replace the digits in the yes and no rules.
    assertTrue(yesNo, yesNo.contains("<yes> 7 . .") && yesNo.contains("<no> 9 . ."));
    // Without parameters, the digit group repeats one or more times.
    assertTrue(loadBuiltin("builtin:dtmf/digits").startsWith("<digits> $#0+ . ."));
    // minlength 2 and maxlength 4 turn the repeat into a 2-4 range: the <> mark followed by the
    // int tokens 2 and 4.
    assertTrue(loadBuiltin("builtin:dtmf/digits?minlength=2;maxlength=4").startsWith("<digits> $#0<> 2 4 . ."));
  }

  @Test
  public void badBuiltinParametersAreRefused() throws Exception {
    // A length of 0, a maxlength of 0 and a minimum above the maximum must each fail the load.
    for (String uri : new String[] {"builtin:dtmf/digits?length=0", "builtin:dtmf/digits?maxlength=0",
        "builtin:dtmf/digits?minlength=3;maxlength=2"}) {
      try {
        loadBuiltin(uri);
        fail("loaded " + uri);
      } catch (CompilerServiceGrammarException e) {
      }
    }
  }

  @Test
  public void wordsAreParsedAgainstARule() throws Exception {
    // Tags come from both the inner rule and the outer alternative that references it.
    IBMCompilerService service = Grammars.load(
        "#ABNF 1.0;\nroot $r;\npublic $r = call ($name {who} | home {where});\n$name = ann {n=ann} | bob;\n",
        "application/srgs");
    Grammar grammar = (Grammar) service.getGrammarObject("Grammar");
    URIRuleResolver resolver = new URIRuleResolver((GrammarCollection) service.getGrammarObject("Grammars"));

    LogicalParseStructure parse = grammar.parse(new String[] {"call", "ann"}, "r", resolver);
    // Tags come back in the order they were passed: the inner n=ann before the outer who.
    assertArrayEquals(new String[] {"n=ann", "who"}, parse.getTags());
    // The grammar allows nothing after a name, so the trailing home makes parse return null rather
    // than a partial match.
    assertNull(grammar.parse(new String[] {"call", "ann", "home"}, "r", resolver));
  }

  static LogicalParseStructure parse(IBMCompilerService service, String... words) throws Exception {
    URIRuleResolver resolver = new URIRuleResolver((GrammarCollection) service.getGrammarObject("Grammars"));
    // The rule name is passed as null here, whereas wordsAreParsedAgainstARule names r.
    return ((Grammar) service.getGrammarObject("Grammar")).parse(words, null, resolver);
  }

  @Test
  public void repeatBacktracksToTheNextAlternative() throws Exception {
    // Each pass of the repeat takes either a or a b, and at most two passes may come before c.
    IBMCompilerService service = Grammars.load("#ABNF 1.0;\nroot $r;\npublic $r = (a | a b) <0-2> c;\n", "application/srgs");
    // Matching a b, then a, needs the longer alternative on the first pass and the shorter one on
    // the second, so the matcher has to backtrack between alternatives.
    assertNotNull(parse(service, "a", "b", "a", "c"));
    // Three a's would need three passes, one more than the 0-2 limit allows.
    assertNull(parse(service, "a", "a", "a", "c"));
  }

  @Test
  public void xmlTokenTextIsNormalized() throws Exception {
    String xml = "<?xml version=\"1.0\"?>\n<grammar version=\"1.0\" xmlns=\"http://www.w3.org/2001/06/grammar\" root=\"r\">\n"
        + "<rule id=\"r\" scope=\"public\"><token>%s</token></rule>\n</grammar>\n";
    // Spaces around the token text are trimmed, so the word yes matches.
    assertNotNull(parse(Grammars.load(String.format(xml, " yes "), "application/srgs+xml"), "yes"));
    try {
      // A token that holds only whitespace must fail the load.
      Grammars.load(String.format(xml, "   "), "application/srgs+xml");
      fail("loaded a whitespace-only token");
    } catch (CompilerServiceGrammarException e) {
    }
  }
}
