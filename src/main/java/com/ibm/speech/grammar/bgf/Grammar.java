package com.ibm.speech.grammar.bgf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/** BNF Grammar. */
public class Grammar implements TokenWritable {

  // ///////////////////////////////////////////////////////////////////////////
  // Variables
  // /////////
  
  /** Rules indexed by RuleId. */
  Hashtable _tRules = new Hashtable();
  
  /** Root RuleName. */
  protected RuleIdentifier _root = null;

  /** Tag format (optional). */
  private String _tagFormat = null;

  /** Locale. */
  private Locale _locale = null;
  
  /** Tag list (Text).
      Set of actual tags. */
  protected Vector _vTags = new Vector();

  
  // ///////////////////////////////////////////////////////////////////////////
  // Constructors
  // ////////////
  
  /** Constructor. */
  public Grammar( RuleName root) throws IllegalArgumentException {
    // A null root is rejected here because getRootRule() and write() rely on a root identifier.
    if ( null == root) {
      throw new IllegalArgumentException("Cannot create a null root grammar");
    }
    _root = root;
  }
  
  /** Constructor. 
      Assumption: Grammar must contain a root rule! */
  public Grammar() {
    // The root is a fresh temp non-terminal, so it takes id 0 and later temp non-terminals start
    // at 1. The rule for it must be added before write(), which dereferences getRootRule().
    _root = createTempNonTerminal().getRuleIdentifier();
  }
  

  // ///////////////////////////////////////////////////////////////////////////
  // Accessors
  // /////////

  /** Get Tag format. */
  public String getTagFormat() {
    return _tagFormat;
  }

  /** Set Tag format. */
  public void setTagFormat( String s) {
    _tagFormat = s;
  }

  /** Get Locale of Grammar. */
  public Locale getLocale() {
    return _locale;
  }

  /** Set Locale of Grammar. */
  public void setLocale( Locale l) {
    _locale = l;
  }

  /** Get Tags. */
  public String[] getTags() {
    // Tags come back in the order they were added.
    String[] tags = new String[_vTags.size()];
    int i = 0;
    for (Enumeration e = _vTags.elements(); e.hasMoreElements(); ) {
      tags[i++] = ((Text)e.nextElement()).getString();
    }
    return tags;
  }
  
  /** Add Tag. */
  public void addTag( String tag) {
    _vTags.addElement( new Text( tag));
  }


  // ///////////////////////////////////////////////////////////////////////////
  // Accessors - Rules
  // /////////////////
  
  /** Get Rule given a RuleId. */
  public Rule getRule( RuleIdentifier ruleId) {
    if ( null == ruleId) return null; // A null rule id has no rule
    return (Rule)_tRules.get( ruleId); 
  }

  /** Get Root Rule. */
  public Rule getRootRule() {
    return getRule( getRootRuleIdentifier());
  }
  
  /** Get root Rule ID. */
  public RuleIdentifier getRootRuleIdentifier() {
    return _root; 
  }
  
  /** Remove rule. */
  public void removeRule( RuleIdentifier ruleId) throws IllegalArgumentException {
    if ( !_tRules.containsKey( ruleId))
      throw new IllegalArgumentException("rule '" + ruleId.toString() + "' cannot be found in the grammar");
    _tRules.remove( ruleId);
  }
  
  /** Add a rule, indexed by its RuleId. */
  public void add( Rule rule) {
    if ( null == rule) {
      throw new NullPointerException("Cannot add a null Rule");
    }
    RuleIdentifier ruleId = rule.getRuleIdentifier();   
    // A rule with an identifier already present replaces the earlier one, so size() counts
    // distinct identifiers.
    _tRules.put( ruleId, rule);
  }
  
  /** Rule count. */
  public int size() {
    return _tRules.size();
  }
  
  /** Get Rules. */
  public Rule[] getRules() {
    Rule rules[] = new Rule[size()]; 
    int i = 0;
    // Hashtable enumeration order is unspecified. tokenCount, poolText and writeTokens all walk
    // rules() the same way.
    for (Enumeration e = rules(); e.hasMoreElements(); ) {
      rules[i++] = (Rule)e.nextElement();
    }
    return rules;
  }
  
  /** Get list of rules. */
  public Enumeration rules() {
    return _tRules.elements();
  }

  
  // ///////////////////////////////////////////////////////////////////////////
  // Create
  // //////
  
  /** Next TempNT ID. */
  private int _tntCount = 0;

  /** Create a New Temp NonTerminal. */
  public TempNonTerminal createTempNonTerminal() {
    // Ids are unique only within this Grammar.
    TempNonTerminal tnt = new TempNonTerminal(_tntCount);
    _tntCount++;
    return tnt;
  }
  
  
  // ///////////////////////////////////////////////////////////////////////////
  // Member Functions - TokenWritable
  // ////////////////
  
  /** Count the tokens that would be written by this grammar:
      one per tag, the rule tokens and one end token per rule (the header is not included). */
  public int tokenCount() {
    // This must match exactly what writeTokens emits, because the header's lData is computed from
    // it. Example: 2 tags and 3 rules of 4 tokens each give 2 + 3*(4+1) = 17.
    int count = _vTags.size(); // _vTags a collection of <tx> (1 token per instance)
    Rule rule;
    for (Enumeration e = rules(); e.hasMoreElements(); ) {
      rule = (Rule)e.nextElement();
      count += rule.tokenCount();
      count += 1; // count </rule>
    }
    return count;
  }

  /**
   * This must run before writeTokens, since tokens carry the pool ids assigned here.
   */
  public void poolText( StringPool pool) throws StringPoolException {
    Text tag;
    for (Enumeration e = _vTags.elements(); e.hasMoreElements(); ) {
      tag = (Text)e.nextElement();
      tag.poolText( pool);
    }
    Rule rule;
    for (Enumeration e = rules(); e.hasMoreElements(); ) {
      rule = (Rule)e.nextElement();
      rule.poolText( pool);
    }
  }

  public void writeTokens( Token.TokenDataOutputStream os) throws IOException {
    Token.dbgToken("<tokens>");
    Text tx;
    for (Enumeration e = _vTags.elements(); e.hasMoreElements(); ) {
      tx = (Text)e.nextElement();
      // tx.getId() is only meaningful after poolText has run on the same pool.
      Token tokenTx = new Token.AnnotationToken( tx.getId());
      tokenTx.write( os);
    }
    Rule rule;
    for (Enumeration e = rules(); e.hasMoreElements(); ) {
      rule = (Rule)e.nextElement();
      rule.writeTokens( os);
      // There is one end token per rule, which tokenCount counts as its extra 1.
      Token.endToken.write( os); // </rule>
    }
    Token.dbgToken("</tokens>");
  }
  

  // ////////////////////////////////////////////////////////////////////////////
  // Member Functions - Write to BGF
  // //////////////////////
  
  /** Header class. */
  class Header {
    /*uint32*/ int lData;    // Data Len (Header + Tokens + Strings)
    /*uint32*/ int lHead;    // Header Len
    /*char[4]*/ String version = "HBG0";
    /*uint32*/ int nTokens; // # of instruction tokens
    /*uint32*/ int nRules;  // # of Rules
    /*uint32*/ int lWords;  // String Pool Info
    /*uint32*/ int nWords;  // String Pool Info
    /*uint32*/ int root;    // RulePtr of root rule.
    /*uint32*/ int output;  // string Ptr of native output
    /*uint32*/ int codepage; // Character set  
    /*uint32*/ int compilingFlags;
    /*uint32*/ int decodingFlags;
    /*uint32*/ int tagFormat; // Tagged String Ptr; tag-format

    /*uint32*/ int pad;     // padding
    
    /** Construct a header. */
    public Header( boolean islittleEndian) {
      // The first letter records byte order, and the tag stays 4 ASCII characters so it fills its
      // 4-byte slot.
      if ( islittleEndian) version = "LBG0";
      else                 version = "HBG0";
      
      dbg("Setting Header Version to: '" + version + "'");
    }
    
    /** Write itself to the stream. */
    public /*int32*/int write( Token.TokenDataOutputStream os) throws IOException {
      int nBytes = 0;
      Token.dbgToken("<header>");

      // Update header len
      lHead = 4 + 4 + // lData, lHead
              4 + // version
              4 + 4 + 4 + 4 + // nTokens, nRules, lWords, nWords
              4 + 4 + 4 + 4 + // root, output, codepage, compilingFlags
              4 + 4 + 4;      // decodingFlags, tagFormat, pad
      // Update Data Len
      lData = lHead +         // Header len
              nTokens * Token.getByteLength() + 
              lWords;         // Tokens + Strings

      // Fields are written in the layout order above. Fourteen 4-byte fields give lHead = 56, so
      // with 17 tokens of 8 bytes and a 100-byte pool, lData = 56 + 136 + 100 = 292.
      nBytes += writeInt( os, lData, "lData");
      nBytes += writeInt( os, lHead, "lHead");
      // The version is written as raw bytes, not through writeInt, so its byte order is the same
      // in both endiannesses.
      os.write( version.getBytes("UTF-8"));
      Token.dbgToken( version + "    \t\t; version");
      nBytes += version.length(); //*int32_CHAR4*/ version;

      nBytes += writeInt( os, nTokens, "nTokens"); // # of instruction tokens
      nBytes += writeInt( os, nRules, "nRules");  // # of Rules
      nBytes += writeInt( os, lWords, "lWords");  // String Pool Info
      nBytes += writeInt( os, nWords, "nWords");  // String Pool Info
      nBytes += writeInt( os, root, "root");    // RulePtr of root rule.
      nBytes += writeInt( os, output, "output");  // string Ptr of native output
      nBytes += writeInt( os, codepage, "codepage"); // Character set
      nBytes += writeInt( os, compilingFlags, "compilingFlags");
      nBytes += writeInt( os, decodingFlags, "decodingFlags");
      nBytes += writeInt( os, tagFormat, "tagFormat"); // Tagged String Ptr; tag-format

      // write() never sets pad, so it goes out as 0 and keeps the header at 56 bytes.
      nBytes += writeInt( os, pad, "pad"); // padding
      
      Token.dbgToken("</header>");
      return nBytes;
    }

    /** Write an integer to the tokens stream and also add to debug stream.
     @return Number of byte written to the Token stream. */
    public /*int32*/int writeInt( Token.TokenDataOutputStream os, /*int32*/int val, String comment) throws IOException {
      // The byte order comes from the stream subclass chosen in write().
      os.writeInteger( val);
      Token.dbgToken(Token.toHexString(val) + "\t\t; " + comment);
      return 4;
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Write Grammar
  // /////////////

  /** Cache of CodePage indexed by Locales. */
  static Hashtable/*Locale, CodePage*/ cpTable = null;
  /** Property resource containing the CodePage info. */
  final static String CODEPAGE_PROPERTIES = "com.ibm.speech.grammar.bgf.resources.codepage";
  /** Default encoding. */
  final static String defaultLocaleEncoding = "UTF-8";
  
  /** Load all the CodePage associated to the Locales.
      By Default load up all the properties related to CodePages. */
  static void loadLocaleCodepages() {
    // The table is kept between calls. Every call reloads the bundle and overwrites entries, and
    // keys are upper-cased so lookups ignore case.
    if ( null == cpTable) cpTable = new Hashtable();
    try {
      ResourceBundle rb = ResourceBundle.getBundle( CODEPAGE_PROPERTIES);
      String key, value;
      for (Enumeration e = rb.getKeys(); e.hasMoreElements(); ) {
        key = (String)e.nextElement();
        value = rb.getString( key);
        cpTable.put( key.toUpperCase(), value );
      }
    }
    catch (MissingResourceException ex) {
      // With no bundle the table stays empty, getCodepage returns -1, and write() falls back to
      // codepage 1.
      dbg("Cannot load codepage properties resource - " + CODEPAGE_PROPERTIES);
    }
  }
  
  /** Get CodePage information associated to an entry.
      @return CodePage in int32 (-1 if none found). */
  static int getCodepage( Locale locale) {
    int cp = -1;
    if ( null != cpTable) {
      String value;
      if ( null != locale) {
        // Keys are the locale string upper-cased, e.g. en_US becomes "EN_US".
        value = (String)cpTable.get( locale.toString().toUpperCase());
        if ( null != value) {
          // The first token of a value is the codepage number and an optional second is the
          // encoding, separated by whitespace or ';'. A value with no token makes nextToken throw.
          StringTokenizer toks = new StringTokenizer( value, " \t\n\r\f;"); // Any white separator
          String codepage;
          codepage = toks.nextToken();
          dbg("CodePage for " + locale.toString() + " is '" + codepage + "'");
          try { 
            cp = Integer.parseInt( codepage.trim());
          }
          catch( NumberFormatException ex) {
            // An unparsable number leaves -1, which sends the lookup to the NULL entry below.
            cp = -1;
          }
        }
        else {
          dbg("CodePage Info. not found for " + locale.toString());
        }
      }
      // The NULL entry covers a null locale, a missing locale entry and an unparsable codepage.
      if ( -1 == cp) {
        // Use default NULL entry
        value = (String)cpTable.get( "NULL");
        if ( null != value) {
          dbg("Using default CodePage Info. - '" + value + "'");
          StringTokenizer toks = new StringTokenizer( value, " \t\n\r\f;"); // Any white separator
          String codepage;
          codepage = toks.nextToken();
          try {
            cp = Integer.parseInt( codepage.trim());
          }
          catch( NumberFormatException ex) {
            cp = -1;
          }
        }
      }
    }
    return cp;
  }
  
  /** Get Encoding information associated to an entry.
      @return Encoding string (null if none found). */
  static String getEncoding( Locale locale) {
    String encoding = null;
    if ( null != cpTable) {
      String value;
      if ( null != locale) {
        value = (String)cpTable.get( locale.toString().toUpperCase());
        if ( null != value) {
          StringTokenizer toks = new StringTokenizer( value, " \t\n\r\f;"); // Any white separator
          // The first token is the codepage, so the encoding is only ever the second token.
          toks.nextToken(); // Skip the codepage
          if ( toks.hasMoreTokens()) encoding = toks.nextToken();
          dbg("Encoding for " + locale.toString() + " is '" + encoding + "'");
        }
      }
      // The NULL entry is used when the locale entry is missing or has no second token.
      if ( null == encoding) {
        // Use default NULL entry
        value = (String)cpTable.get( "NULL");
        if ( null != value) {
          StringTokenizer toks = new StringTokenizer( value, " \t\n\r\f;"); // Any white separator
          toks.nextToken(); // Skip the codepage
          if ( toks.hasMoreTokens()) encoding = toks.nextToken();
        }
      }
      if ( null != encoding) encoding = encoding.trim(); // Needed to remove spaces -> <...;  enc name>
    }
    return encoding;
  }

  /** Standard Write. */
  public /*int32*/ int write( OutputStream outs, StringPool pool, boolean islittleEndian) throws IOException, StringPoolException {
    // Both flag words are written as 0.
    return write( outs, pool, 0, 0, islittleEndian);
  }

  /** Default Write.
      @return Data length recorded in the header. */
  public /*int32*/ int write( OutputStream outs, StringPool pool, int compilingFlags, int decodingFlags, boolean islittleEndian) throws IOException, StringPoolException {
    dbg("Start BGF Write");

    Header header = new Header( islittleEndian);
    
    // Assumption String pool must be created before the tokens, because
    // the String pool determines the content... 
    if ( null == pool) pool = new MemoryStringPool();
    
    // Set flags passed.
    header.compilingFlags = compilingFlags;
    header.decodingFlags = decodingFlags;
    
    // Update Tokens count...
    dbg("Counting Tokens");
    // Both counts are needed before anything is written, because the header comes first.
    header.nTokens = tokenCount();
    
    // Update Rules...
    dbg("Counting Rules");
    header.nRules = size();

    // Pool Tag + Text with the String Pool
    dbg("Pooling Strings");
    // In a fresh pool the tag format takes index 1, since index 0 is the Nil string. Without a tag
    // format, header.tagFormat stays 0, the Nil index.
    if ( null != getTagFormat()) {
      Text text = new Text( getTagFormat());
      text.poolText( pool);
      header.tagFormat = text.getId();
    }
    // All strings are pooled before the root pointer and tokens are read, since both depend on the
    // assigned ids.
    poolText( pool);
    
    // Root rule pointer
    header.root = getRootRule().getRuleToken().getValue();

    // Use current Locale to get the CodePage for int32 and String output encoding.
    dbg("Getting Codepage & Encoding info.");
    // The properties are reloaded on every write.
    loadLocaleCodepages();
    int codepage = getCodepage( getLocale());
    // -1 means no entry was usable.
    if ( -1 == codepage) {
      // Use default Unicode
      codepage = 1;
    }
    header.codepage = codepage;
    String encoding = getEncoding( getLocale());
    if ( null == encoding) {
      // Example: codepage 1252 with no encoding gives "Cp1252", and codepage 1 gives UTF-8.
      if ( 1 != codepage) encoding = "Cp" + codepage;
      else                encoding = defaultLocaleEncoding;
    }

    // Get the bytes
    byte[] array;
    dbg("Getting Pool bytes");
    try {
      // The pool is encoded before the header is written because lWords must be the encoded byte
      // length, which can differ from getLength() for multi-byte encodings.
      array = pool.getBytes( encoding);
    }
    catch( UnsupportedEncodingException ex) {
      String msg = "The system does not support encoding '" + encoding + "'";
      Locale locale = getLocale();
      if ( null != locale) {
        msg = msg.concat(" used for Locale '" + locale.toString() + "'");
      }
      // The encoding failure is rethrown as an IOException naming the encoding and locale.
      throw new IOException( msg);
    }
    header.lWords = array.length;
    dbg("Counting Pool Strings");
    // The count includes the Nil entry, since the pool counts from 1.
    header.nWords = pool.getCount();

    Token.TokenDataOutputStream os;
    // The stream's byte order must agree with the header version chosen above.
    if ( islittleEndian) os = new Token.LittleEndianTokenDataOutputStream( outs);
    else                 os = new Token.BigEndianTokenDataOutputStream( outs);

    // Write Header
    dbg("Writing header");
    // Header, then tokens, then pool is the order the lData sum assumes.
    header.write( os);
    
    // Write Tokens
    dbg("Writing Tokens");
    writeTokens( os);

    // Write String Pool
    dbg("Writing pool");
    os.write( array); // Write the Pool
    
    // strings() skips empty entries, the Nil one included, so these numbers match pool indices
    // only when no empty string was pooled.
    if ( Token._dbgToken) {
      Token.dbgToken("<pool encoding=\"" + encoding + "\">");
      int i = 1;
      for (Enumeration e = pool.strings(); e.hasMoreElements(); ) {
        Token.dbgToken("" + (i++) + ") \"" + e.nextElement() + "\"");
      }
      Token.dbgToken("</pool>");
    }

    dbg("End BGF Write");
    // This returns the computed lData, not a count of bytes actually written.
    return header.lData;
  }


  // ///////////////////////////////////////////////////////////////////////////
  // Member Functions - Write to JSGF
  // ////////////////////////////////
  
  /** to a JSGF string format, this does not include
      the currently bound instructions (i.e., Tokens),
      needed to be able to debug grammar inmemory. */
  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append( "\n/**\n");
    buf.append( " *  Generated by \"com.ibm.speech.grammar.bgf.Grammar\".\n");
    buf.append( " *  Copyright 2002-2003 Example Org, All Rights Reserved.\n");
    buf.append( " */\n\n");
    
    buf.append( "/** Header *\n");
    if ( null != _tagFormat) {
      buf.append( "    tag-format <" + _tagFormat + ">.\n");
    }
    if ( null != _locale) {
      buf.append( "    locale " + _locale.toString() + ".\n");
    }
    buf.append( " */\n\n");

    buf.append( "/** Global Tags *\n");
    Text tx;
    Enumeration eTag = _vTags.elements();
    while ( eTag.hasMoreElements()) {
      tx = (Text)eTag.nextElement();
      buf.append( "    {" + tx.getString() + "}\n");
    }
    buf.append( " */\n\n");
    
    Rule rule;
    Enumeration eRule = rules();
    while ( eRule.hasMoreElements()) {
      rule = (Rule)eRule.nextElement();
      // Only the root rule is printed with the root flag.
      buf.append( rule.toString( rule.getRuleIdentifier().equals( getRootRuleIdentifier())) + "\n");
    }
    return buf.toString();   
  }

  
  // ///////////////////////////////////////////////////////////////////////////
  // Logging
  // ///////

  /*package*/ static boolean _dbg = false;
  /*package*/ static PrintStream _ps = System.out;
  /*package*/ static SimpleDateFormat formatter = new SimpleDateFormat( "HH:mm:ss.SSS");
  static {
    // Any value of the property turns debug output on.
    if ( null != System.getProperty( "com.ibm.speech.grammar.bgf.debug")) {
      _dbg = true;
    }
  }
  static void setLogStream( OutputStream os) {
    if ( null != os) {
      // Autoflush is on, so log lines appear as they are written.
      _ps = new PrintStream( os, true);
    }
    else _ps = System.out;
  }
  static void dbg( String msg) { dbg( "", msg); }
  static void dbg( String level, String msg) {
    if ( _dbg) {
      String time = formatter.format( new Date());
      _ps.println( time + ": grammar.bgf" + level + " : " + msg);
    }
  }
  static void dbgx( String msg) {
    if ( _dbg) _ps.print( msg);
  }
}
