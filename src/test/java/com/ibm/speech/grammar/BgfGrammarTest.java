/*
 * Builds a BGF grammar directly from Grammar, Rule, Alt and Terminal objects, with no source text,
 * and checks what Grammar.write emits. One test writes the same grammar with the little-endian
 * flag on and off and compares the decoded results. The other checks that an empty alternative
 * becomes a NULL token and that a caller's StringPool collects names and words in the order they
 * were first used.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.speech.grammar.bgf.Alt;
import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.Grammar;
import com.ibm.speech.grammar.bgf.Rule;
import com.ibm.speech.grammar.bgf.RuleName;
import com.ibm.speech.grammar.bgf.StringPool;
import com.ibm.speech.grammar.bgf.Terminal;
import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import org.junit.Test;

/** A BGF grammar built in code and written in either byte order. */
public class BgfGrammarTest {
  @Test
  public void grammarIsWrittenLittleAndBigEndian() throws Exception {
    Grammar grammar = new Grammar(new RuleName("top"));
    Rule rule = new Rule(new RuleName("top"));
    Alt alt = new Alt();
    alt.append(new Terminal("hi"));
    Terminal there = new Terminal("there");
    // The 0-1 repeat shows up as ? after the word, both in the BGF text and in toString.
    there.setRepeats(0, 1);
    there.addTag("t");
    alt.append(there);
    rule.append(alt);
    grammar.add(rule);

    ByteArrayOutputStream little = new ByteArrayOutputStream();
    ByteArrayOutputStream big = new ByteArrayOutputStream();
    // write returns the number of bytes it wrote, and the same length lands in header[0].
    int length = grammar.write(little, null, true);
    grammar.write(big, null, false);
    Grammars.Bgf fromLittle = new Grammars.Bgf(little.toByteArray());
    Grammars.Bgf fromBig = new Grammars.Bgf(big.toByteArray());

    assertEquals(ByteOrder.LITTLE_ENDIAN, fromLittle.order);
    assertEquals(ByteOrder.BIG_ENDIAN, fromBig.order);
    assertEquals(length, little.size());
    assertEquals(length, fromLittle.header[0]);
    fromLittle.header[2] = fromBig.header[2]; // LBG0 and HBG0, read in their own order
    // Every other header field must be equal, whichever order wrote it.
    assertArrayEquals(fromBig.header, fromLittle.header);
    assertEquals("<top> hi there? {t} . .", fromLittle.text());
    assertEquals("<top> hi there? {t} . .", fromBig.text());
    // toString prints the bracketed <<top>> form, with the tag as :t and the repeat mark after it.
    assertTrue(grammar.toString(), grammar.toString().contains("<<top>> = hi  there :t ?."));
  }

  @Test
  public void emptyAlternativeIsCountedAndPoolStringsKeepTheirIndices() throws Exception {
    Grammar grammar = new Grammar(new RuleName("top"));
    Rule rule = new Rule(new RuleName("top"));
    Alt alt = new Alt();
    alt.append(new Terminal("hi"));
    rule.append(alt);
    // An Alt with nothing appended to it.
    rule.append(new Alt());
    grammar.add(rule);
    // Passing a pool lets the caller see the strings that write adds to it.
    StringPool pool = new BGFData().getStringPool();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    grammar.write(out, pool, false);

    // The empty alternative is written as the NULL special token, entry 0 of the specials table in
    // text().
    assertEquals("<top> hi . NULL . .", new Grammars.Bgf(out.toByteArray()).text());
    // Index 0 holds the empty string, followed by top and hi in the order write met them.
    assertArrayEquals(new String[] {"", "top", "hi"}, pool.getStrings());
  }
}
