/*
 * Loads grammars handed in as a byte stream or a Reader instead of a URI. For bytes, the service
 * picks the encoding from a byte order mark. The media type comes from the grammar's header line
 * or, for header-less bytes, from a system property naming a default. An empty media type argument
 * is refused with its own message.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** Grammars handed in as an InputStream or a Reader: encoding and media type. */
public class StreamTest {
  /**
   * é is outside ASCII, so a wrong encoding would change the word in the BGF text.
   */
  static final String ABNF = "#ABNF 1.0;\nroot $r;\npublic $r = caf\u00e9;\n";

  static String loadStream(byte[] bytes) throws Exception {
    IBMCompilerService service = Grammars.service();
    service.loadGrammar("mem:g", new ByteArrayInputStream(bytes), new Grammars());
    return Grammars.writeBGF(service, null).text();
  }

  @Test
  public void byteOrderMarkChoosesTheEncoding() throws Exception {
    // UTF-8 bytes preceded by the encoded byte order mark.
    byte[] utf8 = ("\ufeff" + ABNF).getBytes(StandardCharsets.UTF_8);
    assertEquals("<r> caf\u00e9 . .", loadStream(utf8));
    // Java's UTF_16 encoder writes a big-endian byte order mark first, so this covers the UTF-16
    // path.
    assertEquals("<r> caf\u00e9 . .", loadStream(ABNF.getBytes(StandardCharsets.UTF_16)));
  }

  @Test
  public void readerMediaTypeIsDetectedFromTheHeader() throws Exception {
    IBMCompilerService service = Grammars.service();
    service.loadGrammar("mem:g", new StringReader("#JSGF V1.0;\ngrammar g;\npublic <r> = hi;\n"), new Grammars());
    // No media type is passed, so the JSGF header decides it.
    assertEquals("application/x-jsgf", service.getGrammarProperty("mediaType"));
  }

  @Test
  public void defaultMediaTypeIsTakenFromTheSystemProperty() throws Exception {
    // BNF text has no header naming its type, so the default property decides; it is cleared
    // afterwards.
    System.setProperty("com.ibm.speech.grammar.defaultMediaType", "application/x-ibmbnf");
    try {
      assertEquals("<r> hello . .", loadStream("<<r>> = hello .\n".getBytes(StandardCharsets.UTF_8)));
    } finally {
      System.clearProperty("com.ibm.speech.grammar.defaultMediaType");
    }
  }

  @Test
  public void emptyMediaTypeIsRefused() throws Exception {
    try {
      Grammars.load(ABNF, "");
      fail("loaded with an empty media type");
    } catch (CompilerServiceException e) {
      // The message text is fixed and is checked exactly.
      assertEquals("empty mediaType argument", e.getMessage());
    }
  }
}
