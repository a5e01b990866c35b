/*
 * Covers how a caller obtains the service and how it sets the service's properties.
 * CompilerServiceManager.newInstance reads the manager's class name from a system property, which
 * the test sets and then clears. The property tests check enumeration order and default values,
 * and how compiler flags reach header[10] of the BGF. writeBGF copies the flags there only when
 * addOptionsToStream is on, while compileRule adds tag flags when autoUseTags is on.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

/** The service as a caller gets it, and its properties. */
public class ServiceTest {
  static final String PROPERTY = "com.ibm.speech.grammar.CompilerServiceManager";
  static final String ABNF = "#ABNF 1.0;\nroot $r;\npublic $r = hello;\n";

  @Test
  public void newInstanceCreatesTheManagerNamedByTheSystemProperty() throws Exception {
    // The property is cleared in finally, so a failure here does not leave it set for later tests.
    System.setProperty(PROPERTY, "com.ibm.speech.grammar.IBMCompilerServiceManager");
    try {
      CompilerServiceManager manager = CompilerServiceManager.newInstance();
      CompilerService service = manager.createService(Locale.US);
      assertTrue(service instanceof IBMCompilerService);
      // releaseService hands the service back to the manager that created it.
      manager.releaseService(service);
    } finally {
      System.clearProperty(PROPERTY);
    }
    try {
      CompilerServiceManager.newInstance();
      fail("created a manager with no property set");
    } catch (NullPointerException e) {
      assertTrue(e.getMessage().contains(PROPERTY));
    }
  }

  @Test
  public void propertiesAreEnumeratedSortedAndReadBack() throws Exception {
    IBMCompilerService service = Grammars.service();
    service.setProperty("compiler.perplexity", "true");
    List<String> names = Collections.list(service.enumProperties());
    List<String> sorted = new ArrayList<>(names);
    Collections.sort(sorted);

    // enumProperties returns the names already sorted.
    assertEquals(sorted, names);
    assertTrue(names.contains("IBMCompilerService.checkDuplicateTempRules"));
    assertTrue(names.contains("decoder.phraseHalt"));
    // Every name falls under one of these prefixes.
    assertTrue(names.stream().allMatch(n -> n.matches(
        "(compiler|decoder|CompilerService|IBMCompilerService|com\\.ibm\\.speech\\.grammar)\\..*")));
    assertEquals("true", service.getProperty("compiler.perplexity"));
    // A flag that was never set reads back as false.
    assertEquals("false", service.getProperty("compiler.keepTags"));
    try {
      // A null name is refused with a NullPointerException.
      service.setProperty(null, "true");
      fail("set a property without a name");
    } catch (NullPointerException e) {
    }
  }

  @Test
  public void compilerFlagsReachTheBGFHeaderWithAddOptionsToStream() throws Exception {
    IBMCompilerService service = Grammars.load(ABNF, "application/srgs");
    service.setProperty("compiler.equalizeArcs", "true");
    service.setProperty("compiler.useNullArcs", "true");
    service.setProperty("IBMCompilerService.autoUseTags", "false");
    // By default the flags stay out of the stream, so header[10] is 0.
    assertEquals(0, Grammars.writeBGF(service, null).header[10]);

    service.setProperty("IBMCompilerService.addOptionsToStream", "true");
    // Once addOptionsToStream is on, equalizeArcs and useNullArcs together show up as 0x05;
    // autoUseTags is off, so no tag bits are added.
    assertEquals(0x05, Grammars.writeBGF(service, null).header[10]);
  }

  @Test
  public void autoUseTagsAddsTagFlagsForCompiling() throws Exception {
    // ABNF source yields 0xC0, while the bracketed BNF form yields only 0x40.
    assertEquals(0xC0, compiledFlags(Grammars.load(ABNF, "application/srgs")));
    assertEquals(0x40, compiledFlags(Grammars.load("<<r>> = hello .\n", "application/x-ibmbnf")));
    IBMCompilerService service = Grammars.load(ABNF, "application/srgs");
    service.setProperty("IBMCompilerService.autoUseTags", "false");
    // With autoUseTags off, compileRule adds no flags.
    assertEquals(0, compiledFlags(service));
  }

  static int compiledFlags(IBMCompilerService service) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    service.compileRule(null, out);
    // header[10] is read from the image that compileRule wrote, not from writeBGF's output.
    return new Grammars.Bgf(out.toByteArray()).header[10];
  }
}
