/*
 * Parses grammars written in XML. parse() stamps the grammar with the XML media type and runs a
 * SAX-based parser that fills both the grammar and this parser's MetaData. If the document set no
 * tag format, it then supplies a default one. readMediaInfo() reads only the XML declaration, to
 * get its version and encoding. The static helpers check rule names against XML name rules and
 * turn repeat bounds and a probability into normalized item settings.
 */
package com.ibm.speech.grammar.srgs;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;

/**
 *  Parses  XML grammar files
 */

public class XMLGrammarParser implements GrammarParser {
    /**
     * Tag format that parse() gives to grammars declaring none.
     */
    private static String tagFormat = "semantics/1.0";
    /**
     * Used by both media-type getters, stored as the grammar's media-type property and copied into
     * MediaInfo.
     */
    static String mediaType = "application/srgs+xml";
    /**
     * One MetaData per parser instance; each parse() call receives this same object, and
     * getMetaData() returns it.
     */
    MetaData _metaData = new MetaData();
    
    public XMLGrammarParser() {
       super();
    }
    
   static void dbg(String s) {
      dbg("",s);
   }

   static void dbg(String prefix, String s) {
      Grammar.dbg(".XMLGrammarParser" + prefix, s);
   }
    
    public String getMediaType() {
        return mediaType;
    }
    
    public static String getMediaTypeString() {
        return mediaType;
    }
    
    public String getDefaultTagFormat() {
        return tagFormat;
    }
    
    /**
     * Read XML media meta-information from the given reader,
     * i.e. character encoding and version
     */
    public static MediaInfo readMediaInfo(Reader r) {
       // Stays null unless the "<?xml" marker is matched, so null tells the caller that no XML
       // declaration was found.
       MediaInfo info = null;
       dbg("Reading Media Info for XML");
       try {
          LineParser lp = new LineParser(r,100);
          if (lp.next("<?xml")) {
             lp.skip();
             info = new MediaInfo();
             info.mediaType = getMediaTypeString();
             // get version
             if (lp.next("version")) {
                lp.skip();
                if (lp.next("=")) {
                   lp.skip();
                   // The version may be quoted with either mark; a single quote is assumed unless
                   // a double quote is next.
                   String delim = "'";
                   if (lp.peek("\"")) delim = "\"";
                   info.version = lp.getDelimited(delim,delim,false);
                   lp.skip();                  
                }
             }
             // get encoding
             if (lp.next("encoding")) {
                lp.skip();
                if (lp.next("=")) {
                   lp.skip();
                   // The encoding is read only when it is quoted; an unquoted value leaves
                   // charEncoding unset.
                   if (lp.peek("\"")) {
                      info.charEncoding = lp.getDelimited("\"","\"",false);
                   }
                   else if (lp.peek("'")) {
                      info.charEncoding = lp.getDelimited("'","'",false);
                   }
                   lp.skip();
                }
             }
          }
       }
       catch (IOException ex) {}
       // Read errors are swallowed above, so the result may be null or may hold only the fields
       // read before the failure.
       dbg("Done with Media Info");
       return info;
    }
    
    /**
     *  Implementation of GrammarParser interface method
     */
    public MetaData getMetaData() {
        return _metaData;
    }
    
    /**
     *  Implementation of GrammarParser.parse interface method
     */
    public void parse(Grammar grammar, Reader reader) throws IOException, GrammarParseException {
        // Set before parsing, so the property is present even if the parse then fails.
        grammar.setProperty("media-type",getMediaType());
        XMLGrammarSAXParser sp = null;
        // Building the SAX parser can raise a LinkageError when a class it needs cannot be loaded.
        // That error is logged with the class loader and class path and rethrown as a
        // GrammarParseException rather than an Error.
        try {
           sp = new XMLGrammarSAXParser();
        } catch (LinkageError ex) {
           String exmsg = "Error loading SAX Parser with";
           // A security manager may refuse access to the class loader; the message is then built
           // without it.
           try {
              ClassLoader cl = getClass().getClassLoader();
              exmsg = exmsg.concat(" ClassLoader:" + cl + " and");
           } catch (SecurityException exsec) {}
           dbg(exmsg + " classpath:" + System.getProperty("java.class.path") + ": "
                  + ex.getClass().getName() + " - "
                  + ex.getMessage());
           throw new GrammarParseException("Error loading SAX Parser:" + ex.getClass().getName() + " - " + ex.getMessage());
        }
        // sp is non-null here because the catch block above always throws.
        sp.parse(grammar,reader,_metaData);
        // make sure tag format is not null
        String tf = grammar.getTagFormat();        
        // Defaults only when parsing left the format unset, so a format declared in the document
        // wins.
        if (null == tf) {
           grammar.setTagFormat(getDefaultTagFormat());
        }
        
    }
    
    /**
     * Accepts a name only if it is a valid XML name and has no '.', ':' or '-', although the table
     * below admits those in XML names. For example, my_rule passes and my-rule fails. The
     * validator is created on first use and kept in a static field.
     */
    public static boolean validConstrainedName(String name) {
       if (null == xmlNameValidator) {
          xmlNameValidator = new XMLNameValidator();
       }
       if (!xmlNameValidator.isValidName(name)) 
          return false;
       if (in('.',name) || in(':',name) || in('-',name))
          return false;
       return true;
    }
    
    // static members to support validConstrainedName
    static XMLNameValidator xmlNameValidator = null;
    
    static boolean in(char c, String s) {
       return s.indexOf(c) >= 0;
    }
    
    /**
     * Normalizes an item's repeats; a negative bound means that bound was not given, and NaN means
     * no probability. Both bounds missing throws. A missing max becomes Integer.MAX_VALUE and a
     * missing min copies the max. So min 2 with no max means 2 or more, and max 3 with no min
     * means exactly 3.
     */
    static void setRuleRepeat(Item item, int repeatMin, int repeatMax, float repeatProb)
      throws IllegalArgumentException 
    {
       if (repeatMax < 0 && repeatMin < 0) 
          throw new IllegalArgumentException("Negative repeats are not allowed");
       if (repeatMax < 0) repeatMax = Integer.MAX_VALUE;
       else if (repeatMin < 0) repeatMin = repeatMax;
       // fix up for 0.0 and 1.0 probability repeats
       if (!Float.isNaN(repeatProb)) {
          // Example: min 0, max 3, probability 0.0 becomes 0..0, and the zero-repeat branch below
          // turns that into a single $NULL.
          if (repeatProb == 0.0f) {
             // a probability of zero lowers the max repeat to the min
             repeatMax = repeatMin;
             repeatProb = Float.NaN; // deactivate probability element
          } else if (repeatProb == 1.0f) {
             // a probability of one raises the min repeat to the max
             if (repeatMax != Integer.MAX_VALUE)
                repeatMin = repeatMax;
             else {
                // an infinite repeat with probability one becomes a single $VOID item
                repeatMin = repeatMax = 1;
                // Example: min 1 with no max and probability 1.0 gets here with max MAX_VALUE, so
                // the item becomes one $VOID used once.
                item.setRuleExpansions( new RuleExpansion[] {SpecialRuleRef.VOID} );
             }
             repeatProb = Float.NaN; // deactivate probability element
          }
       }
       // Fetched after the $VOID replacement above, so the degenerate-repeat check sees the item's
       // current contents.
       RuleExpansion re[] = item.getRuleExpansions();
       
       // do this after the repeat probability has been set up
       if (0 == repeatMin && 0 == repeatMax) {
          // Zero repeats is a "null" repeat; so set $Null
          dbg("Zero repetition item = '" + item + "' set to $NULL");
          item.setRuleExpansions( new RuleExpansion[] {SpecialRuleRef.NULL} );
          // Reset to 1..1 so that the item stands for exactly one $NULL rather than zero copies of
          // anything.
          repeatMin = repeatMax = 1;
       }
       // Fix up degenerate repeats to avoid single tags w/ a repeat,
       // or a minimum repeat with only $VOID or $NULL:
       else if ( 1 == item.size()
                 && ( re[0] instanceof Tag
                      || ( 0 < repeatMin && re[0] == SpecialRuleRef.VOID )
                      || ( re[0] == SpecialRuleRef.NULL )
                    )
               ) {
          // make it 1-time, not repeated
          repeatMin = repeatMax = 1;
       }
       // NaN at this point, whether from the input or from the fix-ups above, clears the
       // probability instead of setting it.
       item.setRepeats(repeatMin, repeatMax);
       if (Float.isNaN(repeatProb)) item.setNoRepeatProbability();
       else item.setRepeatProbability(repeatProb);
    }
    
    /**
     * Checks XML names. It prefers Xerces' XMLChar.isValidName(), found through reflection, and
     * otherwise uses a table of per-character class bits built from the range arrays below. The
     * method handle and the table are both static, so the choice made by one instance applies to
     * all.
     */
    static class XMLNameValidator 
    {
       /**
        * Null when Xerces cannot be found or after a reflective call has failed; the table is used
        * in both cases.
        */
       static Method isValidNameMethod = null;

       // Bit masks for the character classes
       static final int MASK_BASECHAR = 0x01;
       static final int MASK_IDEOGRAPHIC = 0x02;
       static final int MASK_DIGIT = 0x04;
       static final int MASK_COMBININGCHAR = 0x08;
       static final int MASK_EXTENDER = 0x10;
       static final int MASK_STARTCHAR = 0x20;
       static final int MASK_OTHERCHAR = 0x40;
       // Or'd cumulative masks - effectively letter, name_char, name_start masks
       static final int MASK_LETTER = 0x03;
       /**
        * All class bits except MASK_STARTCHAR: 0x01|0x02|0x04|0x08|0x10|0x40 = 0x5F. Characters
        * marked only with MASK_STARTCHAR would therefore not count after the first position; '_'
        * and ':' pass there through MASK_OTHERCHAR.
        */
       static final int MASK_NAME = 0x5F;
       /**
        * Digits, combining characters, extenders, '.' and '-' carry none of these bits, so none of
        * them can begin a name.
        */
       static final int MASK_NAMESTART = 0x23;  // StartChar|BaseChar|Ideographic

       /**
        * Looking the class up by name lets this work whether or not Xerces is present. Any
        * exception in the lookup leaves the method null, and the table is built instead.
        */
       public XMLNameValidator() {
          try {
             Class xmlchar = Class.forName("org.apache.xerces.util.XMLChar");
             isValidNameMethod = xmlchar.getMethod("isValidName",new Class[] {String.class});
             dbg("Loaded org.apache.xerces.util.XMLChar.isValidName()");
          } catch (Exception ex) {
             dbg("Unable to load org.apache.xerces.util.XMLChar.isValidName() : " +
                  ex.getMessage());
          }
          if (null == isValidNameMethod) 
             buildTable();
       }
       
       // Marks every character in the given pairs of ranges with the mask
       protected void setRangeMask(int[] range, int mask) {
          // Each pair of elements gives an inclusive low and high bound, so arrays must have even
          // length and every bound must be below the table size.
          for (int i = 0; i < range.length; i += 2) {
             for (int r = range[i]; r <= range[i+1]; r++) {
                // OR keeps bits already set, since a character may belong to several classes, such
                // as '_' with both start and other bits.
                _table[r] |= mask;
             }
          }
       }
       /**
        * Shared by all instances; it holds one entry for each 16-bit char value and stays null
        * until buildTable() runs.
        */
       static byte[] _table = null;
       
       protected void buildTable() {
          // Returns early once the table exists, so later calls do not rebuild it.
          if (null != _table) {
             return;
          }
          // Here is our table
          _table = new byte[0x10000];
          
          // Init and fill in the table with values
          for (int i = 0; i < _table.length; i++)
             _table[i] = (byte)0;
          
          // Masks as array of ranges. Treated as pairs of values.
          setRangeMask(_baseChar,MASK_BASECHAR);
          setRangeMask(_ideographic,MASK_IDEOGRAPHIC);
          setRangeMask(_digit,MASK_DIGIT);
          setRangeMask(_combiningChar,MASK_COMBININGCHAR);
          setRangeMask(_extender,MASK_EXTENDER);
          
          // Punctuation allowed in names; '_' and ':' may also start one
          _table['.'] |= MASK_OTHERCHAR;
          _table['-'] |= MASK_OTHERCHAR;
          _table['_'] |= (MASK_STARTCHAR|MASK_OTHERCHAR);
          _table[':'] |= (MASK_STARTCHAR|MASK_OTHERCHAR);      
          
          dbg("Built XMLNameValidator table");
          return;
       }
       
       /**
        * After a failed reflective call, the table is built before the method is dropped, so this
        * call and all later ones fall through to the table check.
        */
       public boolean isValidName(String name) {
          if (null != isValidNameMethod) {
             try {
                // The receiver is null because isValidName is static; only an exact Boolean.TRUE
                // counts as valid.
                Object ret = isValidNameMethod.invoke(null,new Object[] {name});
                return Boolean.TRUE.equals(ret);
             } catch (Exception ex) {
                dbg("Error invoking XMLChar.isValidName() : " + ex.getMessage());
                // load table
                buildTable();
                isValidNameMethod = null;
             }
          }
          return isXMLName(name);
       }
       
       boolean isXMLName(String name) {
          // On this path empty names are rejected and a null name throws NullPointerException.
          if (name.length() == 0) return false;
          if (!isXMLNameStartChar(name.charAt(0))) return false;
          // The first character is checked against the start mask and the rest against the wider
          // name mask.
          for (int i = 1; i < name.length(); i++) {
             if (!isXMLNameChar(name.charAt(i))) return false;
          }
          return true;
       }
       
       boolean isXMLNameStartChar(int c) {
          // The bound check matters only for int arguments, since any char value falls inside the
          // table.
          return ( ( c < _table.length ) && ( _table[c] & MASK_NAMESTART ) != 0 );
       }
       
       boolean isXMLNameChar(int c) {
          return ( ( c < _table.length ) && ( _table[c] & MASK_NAME ) != 0 );
       }
       
       /* XML name character classes as pairs of ranges,
        * limited to the 16-bit character range
        */
       
       static final int _baseChar[] = {
          0x0041, 0x005A,
            0x0061, 0x007A,
            0x00C0, 0x00D6,
            0x00D8, 0x00F6,
            0x00F8, 0x00FF,
            0x0100, 0x0131,
            0x0134, 0x013E,
            0x0141, 0x0148,
            0x014A, 0x017E,
            0x0180, 0x01C3,
            0x01CD, 0x01F0,
            0x01F4, 0x01F5,
            0x01FA, 0x0217,
            0x0250, 0x02A8,
            0x02BB, 0x02C1,
            0x0386, 0x0386,
            0x0388, 0x038A,
            0x038C, 0x038C,
            0x038E, 0x03A1,
            0x03A3, 0x03CE,
            0x03D0, 0x03D6,
            0x03DA, 0x03DA,
            0x03DC, 0x03DC,
            0x03DE, 0x03DE,
            0x03E0, 0x03E0,
            0x03E2, 0x03F3,
            0x0401, 0x040C,
            0x040E, 0x044F,
            0x0451, 0x045C,
            0x045E, 0x0481,
            0x0490, 0x04C4,
            0x04C7, 0x04C8,
            0x04CB, 0x04CC,
            0x04D0, 0x04EB,
            0x04EE, 0x04F5,
            0x04F8, 0x04F9,
            0x0531, 0x0556,
            0x0559, 0x0559,
            0x0561, 0x0586,
            0x05D0, 0x05EA,
            0x05F0, 0x05F2,
            0x0621, 0x063A,
            0x0641, 0x064A,
            0x0671, 0x06B7,
            0x06BA, 0x06BE,
            0x06C0, 0x06CE,
            0x06D0, 0x06D3,
            0x06D5, 0x06D5,
            0x06E5, 0x06E6,
            0x0905, 0x0939,
            0x093D, 0x093D,
            0x0958, 0x0961,
            0x0985, 0x098C,
            0x098F, 0x0990,
            0x0993, 0x09A8,
            0x09AA, 0x09B0,
            0x09B2, 0x09B2,
            0x09B6, 0x09B9,
            0x09DC, 0x09DD,
            0x09DF, 0x09E1,
            0x09F0, 0x09F1,
            0x0A05, 0x0A0A,
            0x0A0F, 0x0A10,
            0x0A13, 0x0A28,
            0x0A2A, 0x0A30,
            0x0A32, 0x0A33,
            0x0A35, 0x0A36,
            0x0A38, 0x0A39,
            0x0A59, 0x0A5C,
            0x0A5E, 0x0A5E,
            0x0A72, 0x0A74,
            0x0A85, 0x0A8B,
            0x0A8D, 0x0A8D,
            0x0A8F, 0x0A91,
            0x0A93, 0x0AA8,
            0x0AAA, 0x0AB0,
            0x0AB2, 0x0AB3,
            0x0AB5, 0x0AB9,
            0x0ABD, 0x0ABD,
            0x0AE0, 0x0AE0,
            0x0B05, 0x0B0C,
            0x0B0F, 0x0B10,
            0x0B13, 0x0B28,
            0x0B2A, 0x0B30,
            0x0B32, 0x0B33,
            0x0B36, 0x0B39,
            0x0B3D, 0x0B3D,
            0x0B5C, 0x0B5D,
            0x0B5F, 0x0B61,
            0x0B85, 0x0B8A,
            0x0B8E, 0x0B90,
            0x0B92, 0x0B95,
            0x0B99, 0x0B9A,
            0x0B9C, 0x0B9C,
            0x0B9E, 0x0B9F,
            0x0BA3, 0x0BA4,
            0x0BA8, 0x0BAA,
            0x0BAE, 0x0BB5,
            0x0BB7, 0x0BB9,
            0x0C05, 0x0C0C,
            0x0C0E, 0x0C10,
            0x0C12, 0x0C28,
            0x0C2A, 0x0C33,
            0x0C35, 0x0C39,
            0x0C60, 0x0C61,
            0x0C85, 0x0C8C,
            0x0C8E, 0x0C90,
            0x0C92, 0x0CA8,
            0x0CAA, 0x0CB3,
            0x0CB5, 0x0CB9,
            0x0CDE, 0x0CDE,
            0x0CE0, 0x0CE1,
            0x0D05, 0x0D0C,
            0x0D0E, 0x0D10,
            0x0D12, 0x0D28,
            0x0D2A, 0x0D39,
            0x0D60, 0x0D61,
            0x0E01, 0x0E2E,
            0x0E30, 0x0E30,
            0x0E32, 0x0E33,
            0x0E40, 0x0E45,
            0x0E81, 0x0E82,
            0x0E84, 0x0E84,
            0x0E87, 0x0E88,
            0x0E8A, 0x0E8A,
            0x0E8D, 0x0E8D,
            0x0E94, 0x0E97,
            0x0E99, 0x0E9F,
            0x0EA1, 0x0EA3,
            0x0EA5, 0x0EA5,
            0x0EA7, 0x0EA7,
            0x0EAA, 0x0EAB,
            0x0EAD, 0x0EAE,
            0x0EB0, 0x0EB0,
            0x0EB2, 0x0EB3,
            0x0EBD, 0x0EBD,
            0x0EC0, 0x0EC4,
            0x0F40, 0x0F47,
            0x0F49, 0x0F69,
            0x10A0, 0x10C5,
            0x10D0, 0x10F6,
            0x1100, 0x1100,
            0x1102, 0x1103,
            0x1105, 0x1107,
            0x1109, 0x1109,
            0x110B, 0x110C,
            0x110E, 0x1112,
            0x113C, 0x113C,
            0x113E, 0x113E,
            0x1140, 0x1140,
            0x114C, 0x114C,
            0x114E, 0x114E,
            0x1150, 0x1150,
            0x1154, 0x1155,
            0x1159, 0x1159,
            0x115F, 0x1161,
            0x1163, 0x1163,
            0x1165, 0x1165,
            0x1167, 0x1167,
            0x1169, 0x1169,
            0x116D, 0x116E,
            0x1172, 0x1173,
            0x1175, 0x1175,
            0x119E, 0x119E,
            0x11A8, 0x11A8,
            0x11AB, 0x11AB,
            0x11AE, 0x11AF,
            0x11B7, 0x11B8,
            0x11BA, 0x11BA,
            0x11BC, 0x11C2,
            0x11EB, 0x11EB,
            0x11F0, 0x11F0,
            0x11F9, 0x11F9,
            0x1E00, 0x1E9B,
            0x1EA0, 0x1EF9,
            0x1F00, 0x1F15,
            0x1F18, 0x1F1D,
            0x1F20, 0x1F45,
            0x1F48, 0x1F4D,
            0x1F50, 0x1F57,
            0x1F59, 0x1F59,
            0x1F5B, 0x1F5B,
            0x1F5D, 0x1F5D,
            0x1F5F, 0x1F7D,
            0x1F80, 0x1FB4,
            0x1FB6, 0x1FBC,
            0x1FBE, 0x1FBE,
            0x1FC2, 0x1FC4,
            0x1FC6, 0x1FCC,
            0x1FD0, 0x1FD3,
            0x1FD6, 0x1FDB,
            0x1FE0, 0x1FEC,
            0x1FF2, 0x1FF4,
            0x1FF6, 0x1FFC,
            0x2126, 0x2126,
            0x212A, 0x212B,
            0x212E, 0x212E,
            0x2180, 0x2182,
            0x3041, 0x3094,
            0x30A1, 0x30FA,
            0x3105, 0x312C,
            0xAC00, 0xD7A3,
      };
       
       /**
        * Like the other range arrays, this holds inclusive low and high pairs for setRangeMask.
        * Pair order does not matter, because each range only adds bits.
        */
       static final int _ideographic[] = {
          0x4E00, 0x9FA5,
            0x3007, 0x3007,
            0x3021, 0x3029,
      };
       
       /**
        * Digits get MASK_DIGIT, which is in MASK_NAME but not MASK_NAMESTART, so a digit may
        * follow but never begin a name.
        */
       static final int _digit[] = {
          0x0030, 0x0039,
            0x0660, 0x0669,
            0x06F0, 0x06F9,
            0x0966, 0x096F,
            0x09E6, 0x09EF,
            0x0A66, 0x0A6F,
            0x0AE6, 0x0AEF,
            0x0B66, 0x0B6F,
            0x0BE7, 0x0BEF,
            0x0C66, 0x0C6F,
            0x0CE6, 0x0CEF,
            0x0D66, 0x0D6F,
            0x0E50, 0x0E59,
            0x0ED0, 0x0ED9,
            0x0F20, 0x0F29,
      };
       
       /**
        * Combining characters are likewise allowed only after the first character of a name.
        */
       static final int _combiningChar[] = {
          0x0300, 0x0345,
            0x0360, 0x0361,
            0x0483, 0x0486,
            0x0591, 0x05A1,
            0x05A3, 0x05B9,
            0x05BB, 0x05BD,
            0x05BF, 0x05BF,
            0x05C1, 0x05C2,
            0x05C4, 0x05C4,
            0x064B, 0x0652,
            0x0670, 0x0670,
            0x06D6, 0x06DC,
            0x06DD, 0x06DF,
            0x06E0, 0x06E4,
            0x06E7, 0x06E8,
            0x06EA, 0x06ED,
            0x0901, 0x0903,
            0x093C, 0x093C,
            0x093E, 0x094C,
            0x094D, 0x094D,
            0x0951, 0x0954,
            0x0962, 0x0963,
            0x0981, 0x0983,
            0x09BC, 0x09BC,
            0x09BE, 0x09BE,
            0x09BF, 0x09BF,
            0x09C0, 0x09C4,
            0x09C7, 0x09C8,
            0x09CB, 0x09CD,
            0x09D7, 0x09D7,
            0x09E2, 0x09E3,
            0x0A02, 0x0A02,
            0x0A3C, 0x0A3C,
            0x0A3E, 0x0A3E,
            0x0A3F, 0x0A3F,
            0x0A40, 0x0A42,
            0x0A47, 0x0A48,
            0x0A4B, 0x0A4D,
            0x0A70, 0x0A71,
            0x0A81, 0x0A83,
            0x0ABC, 0x0ABC,
            0x0ABE, 0x0AC5,
            0x0AC7, 0x0AC9,
            0x0ACB, 0x0ACD,
            0x0B01, 0x0B03,
            0x0B3C, 0x0B3C,
            0x0B3E, 0x0B43,
            0x0B47, 0x0B48,
            0x0B4B, 0x0B4D,
            0x0B56, 0x0B57,
            0x0B82, 0x0B83,
            0x0BBE, 0x0BC2,
            0x0BC6, 0x0BC8,
            0x0BCA, 0x0BCD,
            0x0BD7, 0x0BD7,
            0x0C01, 0x0C03,
            0x0C3E, 0x0C44,
            0x0C46, 0x0C48,
            0x0C4A, 0x0C4D,
            0x0C55, 0x0C56,
            0x0C82, 0x0C83,
            0x0CBE, 0x0CC4,
            0x0CC6, 0x0CC8,
            0x0CCA, 0x0CCD,
            0x0CD5, 0x0CD6,
            0x0D02, 0x0D03,
            0x0D3E, 0x0D43,
            0x0D46, 0x0D48,
            0x0D4A, 0x0D4D,
            0x0D57, 0x0D57,
            0x0E31, 0x0E31,
            0x0E34, 0x0E3A,
            0x0E47, 0x0E4E,
            0x0EB1, 0x0EB1,
            0x0EB4, 0x0EB9,
            0x0EBB, 0x0EBC,
            0x0EC8, 0x0ECD,
            0x0F18, 0x0F19,
            0x0F35, 0x0F35,
            0x0F37, 0x0F37,
            0x0F39, 0x0F39,
            0x0F3E, 0x0F3E,
            0x0F3F, 0x0F3F,
            0x0F71, 0x0F84,
            0x0F86, 0x0F8B,
            0x0F90, 0x0F95,
            0x0F97, 0x0F97,
            0x0F99, 0x0FAD,
            0x0FB1, 0x0FB7,
            0x0FB9, 0x0FB9,
            0x20D0, 0x20DC,
            0x20E1, 0x20E1,
            0x302A, 0x302F,
            0x3099, 0x3099,
            0x309A, 0x309A,
      };
       
       /**
        * Extenders get MASK_EXTENDER, which also counts only for characters after the first.
        */
       static final int _extender[] = {
          0x00B7, 0x00B7,
            0x02D0, 0x02D0,
            0x02D1, 0x02D1,
            0x0387, 0x0387,
            0x0640, 0x0640,
            0x0E46, 0x0E46,
            0x0EC6, 0x0EC6,
            0x3005, 0x3005,
            0x3031, 0x3035,
            0x309D, 0x309E,
            0x30FC, 0x30FE,
      };
    };
   
};
