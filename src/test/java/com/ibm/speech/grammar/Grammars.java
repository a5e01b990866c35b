package com.ibm.speech.grammar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tests' caller side: a GrammarDocumentService over documents held in memory
 * by URI without query (or, for other URIs, opened as URLs), the compiler service as a caller gets it,
 * and a reader of the BGF it writes.
 */
class Grammars implements GrammarDocumentService {
  final Map<String, String> docs = new HashMap<>();
  final List<String> opened = new ArrayList<>();
  final List<String> meta = new ArrayList<>();

  Grammars put(String uri, String text) {
    docs.put(uri, text);
    return this;
  }

  public InputStream getDocument(String uri) throws GrammarDocumentServiceException {
    opened.add(uri);
    try {
      // Texts are stored without the query, so builtin:dtmf/boolean?y=7;n=9 finds
      // builtin:dtmf/boolean, while opened still records the full URI.
      String text = docs.get(uri.replaceFirst("\\?.*", "")); // a builtin's parameters are the compiler's
      // A URI with no stored text is opened as a URL. An unknown scheme such as mem: fails there
      // and becomes GrammarDocumentServiceException.
      return null != text ? new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))
                          : URI.create(uri).toURL().openStream();
    } catch (IOException | IllegalArgumentException e) {
      throw new GrammarDocumentServiceException("cannot open " + uri);
    }
  }

  public InputStream getDocument(String uri, String baseURI) throws GrammarDocumentServiceException {
    // An opaque base such as mem:g leaves a relative uri as it is; a path base such as
    // mem:/d/g.abnf resolves ext.abnf to mem:/d/ext.abnf.
    return getDocument(URI.create(baseURI).resolve(uri).toString());
  }

  /**
   * The encoding is ignored; stored texts are UTF-8 bytes regardless.
   */
  public InputStream getDocument(String uri, String baseURI, String encoding) throws GrammarDocumentServiceException {
    return getDocument(uri, baseURI);
  }

  public void releaseDocument(String uri, InputStream stream) {
  }

  public void setMetaData(String uri, String name, String value, String algorithm) {
    meta.add(name + "=" + value + " (" + algorithm + ")");
  }

  static IBMCompilerService service() throws Exception {
    return (IBMCompilerService) CompilerServiceManager.newInstance("com.ibm.speech.grammar.IBMCompilerServiceManager")
        .createService(Locale.US);
  }

  /** Loads the grammar text under the URI "mem:g" and returns the service. */
  static IBMCompilerService load(String text, String mediaType) throws Exception {
    IBMCompilerService service = service();
    // Each load gets a fresh host with no stored documents, so only the text given here can be
    // read.
    service.loadGrammar("mem:g", new StringReader(text), mediaType, new Grammars());
    return service;
  }

  static Bgf writeBGF(IBMCompilerService service, String rule) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    service.writeBGF(rule, out, false);
    return new Bgf(out.toByteArray());
  }

  /** BGF read back: header, tokens and pool; text() shows the tokens. */
  static class Bgf {
    final ByteOrder order;
    /**
     * 14 ints make the 56 bytes the writer puts before the tokens.
     */
    final int[] header = new int[14];
    final int[] tokens;
    final String[] pool;

    Bgf(byte[] data) {
      // Byte 8 is the first letter of the magic: L (LBG0) means little-endian, and anything else
      // means big-endian.
      order = data[8] == 'L' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
      ByteBuffer buf = ByteBuffer.wrap(data).order(order);
      buf.asIntBuffer().get(header);
      tokens = new int[header[3]];
      // asIntBuffer starts at the buffer's position without moving it, so the header read leaves
      // position 0 and the tokens need it set.
      buf.position(header[1]);
      buf.asIntBuffer().get(tokens);
      pool = new String(data, header[1] + 4 * tokens.length, header[5], StandardCharsets.UTF_8).split("\0", -1);
    }

    /** Tokens as text: rule <name> or <#id>, word, $rule, $#id, {tag}, /weight/, int, NULL, VOID, GARBAGE, end '.';
        a symbol's repeat follows it as ? * + or <>, and ~ when a weight token follows. */
    String text() {
      StringBuilder sb = new StringBuilder();
      for (int t : tokens) {
        // Token layout: the kind is in the top 4 bits, the repeat in bits 24-26, a weight-follows
        // flag in bit 27, and the value in the low 24 bits.
        int value = t & 0xFFFFFF;
        String s;
        switch (t >>> 28) {
          case 0x0: s = "."; break;
          case 0x1: s = "$" + pool[value]; break;
          case 0x2: s = "$#" + value; break;
          case 0x4: s = pool[value]; break;
          case 0x5: s = "{" + pool[value] + "}"; break;
          case 0x7: s = "" + value; break;
          case 0x8: s = "/" + value + "/"; break;
          // A rule header with any of bits 24-27 set is a temp rule numbered by its value; for
          // example 0x91000000 is <#0>.
          case 0x9: s = (t & 0x0F000000) != 0 ? "<#" + value + ">" : "<" + pool[value] + ">"; break;
          case 0xA: s = new String[] {"NULL", "VOID", "GARBAGE"}[value]; break;
          default: s = "?" + Integer.toHexString(t);
        }
        // Only kinds 1 to 4 (references and words) carry repeat bits.
        if ((t >>> 28) >= 1 && (t >>> 28) <= 4) {
          s += new String[] {"", "?", "*", "+", "<>"}[(t >>> 24) & 7] + ((t & 0x08000000) != 0 ? "~" : "");
        }
        sb.append(sb.length() == 0 ? "" : " ").append(s);
      }
      return sb.toString();
    }
  }
}
