/*
 * Builds a grammar object model from an XML speech grammar, acting as its own SAX content, error,
 * DTD and entity handler. parse stores the target Grammar and MetaData, obtains an XMLReader, sets
 * up validation and feeds the input to it. Each recognized element gets a handler object from
 * createHandler, which stays on handlerStack while the element is open. Handlers check their
 * parent, collect text and turn it into tokens. When an element ends, its handler appends the
 * expansion it built to the parent handler, and rule handlers register the finished expansion with
 * the grammar. Handler errors become SAXExceptions carrying line and column, which parse turns
 * into GrammarParseException.
 */
package com.ibm.speech.grammar.srgs;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;
import org.xml.sax.helpers.ParserFactory;
import org.xml.sax.helpers.XMLReaderFactory;

class XMLGrammarSAXParser extends DefaultHandler {
  static void dbg(String s) { dbg("", s); }
  static void dbg(String used, String s) { Grammar.dbg(".XMLGrammarSAXParser"+used, s); }

  // State
  Grammar _grammar = null;
  /**
   * Receives meta name/content pairs from header handlers; set by parse before the SAX parse
   * starts, and only dereferenced for meta elements, so it must be non-null when the input has
   * them.
   */
  MetaData _metaData = null;

  // Configuring SAX Parser to use
  protected static final String READER_PROPERTY =
    "com.ibm.speech.grammar.grammar+xml.sax.XMLReader";
  /**
   * Class name of a SAX1 Parser; when set and loadable, it replaces any reader chosen through
   * READER_PROPERTY.
   */
  protected static final String PARSER_PROPERTY =
    "com.ibm.speech.grammar.grammar+xml.sax.Parser";
  protected static final String VALIDATION_PROPERTY =
    "com.ibm.speech.grammar.grammar+xml.validate";

  /**
   * Last-resort reader class, tried only when every property-based and default lookup has failed.
   */
  protected static final String DEFAULT_SAXPARSER_NAME =
    "org.apache.xerces.parsers.SAXParser";

  // Validation features
  protected static final String FEATURE_VALIDATION =
    "http://xml.org/sax/features/validation";
  protected static final String FEATURE_SCHEMA_VALIDATION =
    "http://apache.org/xml/features/validation/schema";
  protected static final String FEATURE_SCHEMA_FULL_VALIDATION =
    "http://apache.org/xml/features/validation/schema-full-checking";

  /**
   * Grammar DTD system id that resolveEntity maps to the bundled GRAMMAR_DTD resource instead of
   * fetching it.
   */
  protected static final String SYSTEMID_GRAMMAR_DTD =
    "http://www.w3.org/TR/speech-grammar/grammar.dtd";
  // Local DTD resource
  protected static final String GRAMMAR_DTD =
    "com/ibm/speech/grammar/srgs/resources/grammar.dtd";

  protected static final String SYSTEMID_GRAMMAR_XSD =
    "http://www.w3.org/TR/speech-grammar/grammar.xsd"; 
  // Local XSD resource
  protected static final String GRAMMAR_XSD =
    "com/ibm/speech/grammar/srgs/resources/grammar.xsd";

  protected static final String SYSTEMID_GRAMMARCORE_XSD = 
    "http://www.w3.org/TR/speech-grammar/grammar-core.xsd";
  // Local XSD resource
  protected static final String GRAMMARCORE_XSD =
    "com/ibm/speech/grammar/srgs/resources/grammar-core.xsd";

  // Validation flags
  private int validateMode = VALIDATE_NONE;

  /**
   * Bit flags: the DTD bit (1) decides whether SAX validation is turned on, and VALIDATE_ALL is
   * both bits.
   */
  private static final int VALIDATE_NONE   = 0;
  private static final int VALIDATE_DTD    = 1;
  private static final int VALIDATE_SCHEMA = 2;
  private static final int VALIDATE_ALL    = VALIDATE_DTD|VALIDATE_SCHEMA; // 3

  /**
   * Set only when resolveEntity has loaded the local DTD; until then error() logs recoverable
   * errors instead of throwing them.
   */
  private boolean validating = false;

  // SAX handling
  protected Locator locator;
  /**
   * Handlers of the currently open recognized elements, innermost on top; elements without a
   * handler add nothing here, so the top is always the nearest recognized ancestor.
   */
  Stack handlerStack; // SAX Handlers
  /**
   * Raw names of every open element, pushed and popped for all elements, including those without a
   * handler.
   */
  Stack elementStack; // SAX XML elements

  // SAX Element Handler
  class ElementHandler {
    String elementName;
    ElementHandler parent;

    /**
     * When set, characters are buffered in tokenChars and later split by tokenize; only item and
     * rule turn this on, so text in other handlers is dropped unless they override characters.
     */
    boolean fTokenize = false;
    String tokenChars = null;

    // Started element
    void start(String name, Attributes al, ElementHandler p) throws EHException {
      // elementName is what endElement compares the closing tag against, case-insensitively, to
      // decide whether to end and pop this handler.
      elementName = new String(name);
      parent = p;
    }

    // Token handling
    void setTokenize(boolean f) {
      // Resets the buffer so that concat in characters never runs on a null tokenChars.
      fTokenize = f;
      if (fTokenize)
        tokenChars = new String();
    }
    
    // Holding characters
    void characters(String s) throws EHException {
      if (fTokenize)
        tokenChars = tokenChars.concat(s);
    }

    /**
     * Called by startElement just before a child element starts, so text seen so far becomes
     * tokens ahead of the child's expansion. For <item>a <ruleref uri="#x"/> b</item>, the token a
     * is appended, then the ruleref, then b when the item ends.
     */
    void detour() throws EHException {
      if (fTokenize)
        tokenize();
    }

    // Ended element
    void end() throws EHException {
      // Flushes any text left after the last child element.
      if (fTokenize)
        tokenize();
    }

    void tokenize() throws EHException {
      // Splits the trimmed text on double quotes, returning the quotes as tokens so they toggle
      // fText. Quoted text is one token; unquoted text is split on whitespace. For hello "new
      // york" city this gives hello, new york and city. An empty pair of quotes toggles twice and
      // adds nothing.
      StringTokenizer st = new StringTokenizer(tokenChars.trim(), "\"", true);
      boolean fText = false;
      while (st.hasMoreTokens()) {
        String t = st.nextToken();
        if (t.startsWith("\"")) {
          fText = !fText;
        }
        else {
          if (fText) {
            // Text is a single token
            addToken(Token.normalizeToken(t));
          }
          else {
            StringTokenizer st2 = new StringTokenizer(t);
            while (st2.hasMoreTokens())
              addToken(Token.normalizeToken(st2.nextToken()));
          }
        }
      }
      // Clearing the buffer keeps a later detour or end from emitting the same tokens again.
      tokenChars = ""; // string has been consumed
    }

    /**
     * Base handlers discard tokens; item and rule override this to append them as Token
     * expansions.
     */
    void addToken(String s) {
    }

    // Create a Token
    Token createToken(String s) {
      // In dtmf mode every token except star and pound (any case) must be one character that
      // passes isDTMFTone, so "12" fails the length check; in other modes any string is accepted.
      if (_grammar.isMode("dtmf") &&
          !s.equalsIgnoreCase("star") && !s.equalsIgnoreCase("pound")) {
        if (s.length() != 1)
          ehException("\""+s+"\" is not a valid DTMF token. Sequence of DTMF symbols should be space-separated."); 
        if (!ABNFGrammarParser.isDTMFTone(s))
          ehException("\""+s+"\" is not a valid DTMF tone"); 
      }
      return new Token(s);
    }

    // Exception Handling
    void ehException(String s) throws EHException {
      dbg("EHException: "+s);
      // The message is prefixed with the element name, for example "<rule> ...", and the exception
      // unwinds to the SAX callback, which rethrows it as a SAXException with position.
      throw new EHException(XMLGrammarSAXParser.this, "<"+elementName+"> "+s);
    }

    void HierarchyError(String s) throws EHException {
      ehException(elementName+" should be contained within "+s);
    }
  }

  /**
   * Unchecked so handler methods can throw it through the SAX callbacks, which catch it and
   * convert it.
   */
  static class EHException extends RuntimeException {
    private final XMLGrammarSAXParser outer;
    EHException(XMLGrammarSAXParser xgsp, String s) {
      super(s);
      outer = xgsp;
    }
  }

  class grammar extends ElementHandler {

    /**
     * Handles the root element: it must have no parent handler and its version attribute must be
     * exactly "1.0". The remaining attributes are copied only when a Grammar was supplied.
     */
    void start(String name, Attributes al, ElementHandler parent) throws EHException {
      super.start(name, al, parent);
      if (parent != null)
        ehException("Grammar should be a parent");
      String sVer = al.getValue("version");
      if (!"1.0".equals(sVer))
        ehException("Bad version in grammar header");
      if (_grammar != null) {
        String sMode = al.getValue("mode");
        if (null != sMode)
          _grammar.setMode(sMode);
        // Mode is applied first, so a mode="dtmf" attribute on this same element already causes
        // xml:lang to be ignored.
        if (!_grammar.isMode("dtmf")) {
          String sLang = al.getValue("xml:lang");
          if (null != sLang)
            _grammar.setLangId(sLang);
        }
        String sRoot = al.getValue("root");
        if (null != sRoot) {
          if (!XMLGrammarParser.validConstrainedName(sRoot))
            ehException("Invalid Characters in Root Rule Name - '"+
                      sRoot+"'");
        }
        // An existing root rule wins, so the root attribute only fills in a root that is not yet
        // set.
        if ((_grammar.getRoot() == null) && (sRoot != null))
          _grammar.setRoot(sRoot);
        String sBase = al.getValue("xml:base");
        if (null != sBase)
          _grammar.setBaseURI(sBase);
        String sTagFormat = al.getValue("tag-format");
        if (null != sTagFormat)
          _grammar.setTagFormat(sTagFormat);
      }
    }

    void setRule(String name, RuleExpansion re,  boolean pub) {
      if (null != _grammar) _grammar.setRule(name, re, pub);
    }

  }

  class header extends ElementHandler {

    void start(String name, Attributes al, ElementHandler parent)  throws EHException {
      super.start(name, al, parent);
      if (!(parent instanceof grammar))
        HierarchyError("grammar");
      // The same handler serves lexicon, meta and metadata, but only meta records anything; name
      // takes precedence over http-equiv, and pairs missing either key or content are skipped.
      if (0 == name.compareTo("meta")) {
        String mname = al.getValue("name");
        if (null == mname)
    mname = al.getValue("http-equiv");
        String mcontent = al.getValue("content");
        if ((null != mname) && (null != mcontent)) {
          _metaData.setMetaValue(name, mname, mcontent);
          // Set grammar
          if (0 == mname.compareTo("base")) {
            if ((null != _grammar) && (null == _grammar.getBaseURI()))
              _grammar.setBaseURI(mcontent);
          }
        }
      }
    }
  }

  class headerTag extends ElementHandler {
    String tagText;

    void start(String name, Attributes al, ElementHandler parent)  throws EHException {
      super.start(name, al, parent);
      if (!(parent instanceof grammar))
        HierarchyError("grammar");

      // Handles a tag directly under grammar; all character data is kept verbatim, without
      // tokenizing, and added to the grammar only if non-empty.
      tagText = new String();
    }

    void characters(String s) throws EHException {
      tagText = tagText.concat(s);
    }

    void end()  throws EHException {
      super.end();

      if (tagText.length() > 0) {
        _grammar.addSITag(tagText);
      }
    }
  }


  abstract class ruleExpansion extends ElementHandler {
    RuleExpansion _re = null;
    Attributes _al = null;

    void start(String name, Attributes al, ElementHandler parent)  throws EHException {
      super.start(name, al, parent);
      // The attributes are copied because a SAX parser may reuse the Attributes object after
      // startElement returns, and end reads them later.
      _al = new AttributesImpl(al);
    }

    /**
     * Applies the xml:lang (ignored in dtmf mode) and tag attributes to whatever expansion the
     * subclass built, then flushes pending tokens; if _re is still null the attributes are
     * dropped.
     */
    void end() throws EHException {
      if (null != _re) {
        if (!_grammar.isMode("dtmf")) {
          String sLang = _al.getValue("xml:lang");
          if (null != sLang) _re.setLangId(sLang);
        }
        String tag =  _al.getValue("tag");
        if (null != tag) _re.setSILiteral(tag);
      }
      super.end();
    }
  }

  class token extends ruleExpansion {
    String tokenText;

    void start(String name, Attributes al, ElementHandler parent)  throws EHException {
      super.start(name, al, parent);
      if (!(parent instanceof rule ) && !(parent instanceof item))
        HierarchyError("rule or item");
      tokenText = new String();
    }

    void characters(String s) throws EHException {
      tokenText = tokenText.concat(s);
    }

    void end()  throws EHException {
      // Normalization runs before the emptiness check, so a token holding only whitespace is
      // rejected.
      tokenText = Token.normalizeToken(tokenText);
      if (tokenText.length() <= 0)
        ehException("An empty token element or a token element containing only whitespace is not legal");
      _re = createToken(tokenText);
      super.end();
      // Only rule and item parents are possible here, because start already rejected any other
      // parent.
      if (parent instanceof rule)
        ((rule)parent).append(_re);
      else if (parent instanceof item)
        ((item)parent).append(_re);
    }
  }

  class ruleref extends ruleExpansion {

    void start(String name, Attributes al, ElementHandler parent) throws EHException {
      super.start(name, al, parent);
      if (!(parent instanceof rule) && !(parent instanceof item))
        HierarchyError("rule or item");
      String su = al.getValue("uri");
      String special = al.getValue("special");
      // Exactly one of uri and special is required. special must name one of the three special
      // rules, and a uri starting with # refers to a local rule, so "#city" becomes
      // RuleRef("city").
      if (su == null) {
        if (special == null)
          ehException("tag should have an 'uri' or 'special' attribute");
        else {
          if (special.equals(SpecialRuleRef.NULL.getName()))
            _re = SpecialRuleRef.NULL;
          else if (special.equals(SpecialRuleRef.VOID.getName()))
            _re = SpecialRuleRef.VOID;
          else if (special.equals(SpecialRuleRef.GARBAGE.getName()))
            _re = SpecialRuleRef.GARBAGE;
          else
            ehException("Unknown special Rule: "+special);
        }
      }
      else {
        if (special != null)
          ehException("tag should have either an 'uri' or 'special' attribute, but not both");
        else if (su.startsWith("#")) {
          _re = new RuleRef(su.substring(1));
        }
        else {
          // Any other uri becomes an external reference, carrying the optional type attribute.
          String sType = al.getValue("type");
          _re = new URIRuleRef(su, sType);
        }
      }
    }

    void end()  throws EHException {
      super.end();
      if (parent instanceof rule)
        ((rule)parent).append(_re);
      else if (parent instanceof item)
        ((item)parent).append(_re);
    }
  }

  class item extends ruleExpansion {
    Item _item = null;
    String repeat;
    String sProb;
    String weight;
    Vector _vRuleExpansions = new Vector();

    void start(String name, Attributes al, ElementHandler parent)  throws EHException {
      super.start(name, al, parent);
      // Items tokenize their text, so bare words inside an item become Token expansions in
      // document order.
      setTokenize(true);
      if (!(parent instanceof rule) &&
    !(parent instanceof item) &&
    !(parent instanceof oneof))
        HierarchyError("one-of, rule or item");
      repeat = al.getValue("repeat");
      sProb = al.getValue("repeat-prob");
      weight = al.getValue("weight");
      // Children collected so far are held here until end builds the Item from them.
      _vRuleExpansions = new Vector();
    }

    void end() throws EHException {
      // The Item is built from the collected children before super.end, so trailing text flushed
      // by super.end reaches the Item through append, which switches to _item once it exists.
      RuleExpansion[] res = new RuleExpansion[_vRuleExpansions.size()];
      _vRuleExpansions.copyInto(res);
      _item = new Item(res);
      _re = _item;
      super.end();
      // repeat is parsed into min and max, with -1 wherever a value is absent or unparsable. "3"
      // gives min -1, max 3; "2-5" gives 2 and 5; "2-" gives max -1. "-5" fails on the empty left
      // part, so max is never parsed and both stay -1.
      int min = -1;
      int max = -1;
      if (null != repeat) {
        repeat = repeat.trim();
        int dash = repeat.indexOf("-");
        if (-1 == dash) {
          try {
            max = Integer.parseInt(repeat);
          }
          catch (NumberFormatException ignored) {
            max = -1;
          }
        }
        else {
          try {
            // Only outer whitespace was trimmed, so "2 - 5" fails here and leaves min and max at
            // -1.
            min = Integer.parseInt(repeat.substring(0, dash));
          }
          catch (NumberFormatException ignored) {
            min = -1;
          }
          catch (IndexOutOfBoundsException ignored) {
            min = -1;
          }
          if (-1 != min) {
            try {
              max = Integer.parseInt(repeat.substring(dash+1));
            }
            catch (NumberFormatException ignored) {
              max = -1;
            }
            catch (IndexOutOfBoundsException ignored) {
              max = -1;
            }
          }
        }
        // repeat-prob is read only when repeat is present, and an invalid or missing value is
        // passed on as NaN.
        float prob = Float.NaN;
        if (null != sProb) {
          try {
            Float fl = new Float(sProb);
            if (null != fl)
              prob = fl.floatValue();
          }
          catch (NumberFormatException ignore) {
          }
        }
        XMLGrammarParser.setRuleRepeat(_item, min, max, prob);
      }
      // weight is handled independently of repeat; an unparsable value is ignored, and a weight of
      // exactly 1 is not set on the item.
      if (null != weight) {
        try {
          Float fl = new Float(weight);
          if (null != fl) {
            float w = fl.floatValue();
            if (w != 1)
              _item.setWeight(w);
          }
        }
        catch (NumberFormatException ignore) {
        }
      }
      // Items may also sit directly in one-of, which is the only handler that accepts them as
      // alternatives.
      if (parent instanceof rule)
        ((rule)parent).append(_item);
      else if (parent instanceof item)
        ((item)parent).append(_item);
      else if (parent instanceof oneof)
        ((oneof)parent).append(_item);
    }

    /**
     * Overrides the base no-op so words in an item's text are checked by createToken and appended
     * in order.
     */
    void addToken(String s) {
      append(createToken(s));
    }

    void append(RuleExpansion re) {
      if (null != _item)
        _item.append(re);
      else
        _vRuleExpansions.addElement(re);
    }
  }
    
  class oneof extends ruleExpansion {
    OneOf _oneOf = null;

    void start(String name, Attributes al, ElementHandler parent)  throws EHException {
      super.start(name, al, parent);
      if (!(parent instanceof rule) &&
    !(parent instanceof item))
        HierarchyError("rule or item");
      // The OneOf exists from start so that each child item can append itself as an alternative as
      // soon as it ends.
      _oneOf = new OneOf();
      _re = _oneOf;
    }

    void end() throws EHException {
      super.end();
      if (parent instanceof rule)
        ((rule)parent).append(_oneOf);
      else if (parent instanceof item)
        ((item)parent).append(_oneOf);
    }

    /**
     * Only items can be alternatives: token, ruleref, tag and nested one-of elements reject a
     * one-of parent in their own start, and text inside one-of is not tokenized.
     */
    void append(Item item) {
      if (null != _oneOf) {
        _oneOf.append(item);
      }
    }
  }

  class tag extends ruleExpansion {
    String tagText;

    void start(String name, Attributes al, ElementHandler parent)  throws EHException {
      super.start(name, al, parent);
      if (!(parent instanceof rule ) && !(parent instanceof item))
        HierarchyError("rule or item");
      tagText = new String();
    }

    void characters(String s) throws EHException {
      tagText = tagText.concat(s);
    }

    void end() throws EHException {
      // An empty tag produces no Tag, and its attributes are not applied because _re stays null.
      if (tagText.length() <= 0)
        super.end();
      else {
        _re = new Tag(tagText);
        super.end();

        if (parent instanceof rule)
          ((rule)parent).append(_re);
        else if (parent instanceof item)
          ((item)parent).append(_re);
      }
    }
  }

  class rule extends ElementHandler {
    String rulename;
    boolean pub;
    Vector _vRuleExpansions = new Vector();

    void start(String name, Attributes al, ElementHandler parent)  throws EHException {
      super.start(name, al, parent);
      setTokenize(true);
      if (!(parent instanceof grammar))
        HierarchyError("grammar");
      rulename = al.getValue("id");
      // Rules are private unless scope is "public" in any case. The id is required, may not be a
      // special rule name, and must pass validConstrainedName.
      pub = "public".equalsIgnoreCase(al.getValue("scope"));
      if (null != rulename &&
    (rulename.equals(SpecialRuleRef.NULL.getName()) ||
    rulename.equals(SpecialRuleRef.VOID.getName()) ||
    rulename.equals(SpecialRuleRef.GARBAGE.getName()))) {
        ehException("Special Rule Name '"+rulename+"' cannot be used as a Rule Name");
      }
      if (null == rulename || !XMLGrammarParser.validConstrainedName(rulename))
        ehException("Invalid Characters in Rule Name");
      _vRuleExpansions = new Vector();
    }

    void end() throws EHException {
      // super.end flushes trailing text first, so those tokens are part of the expansions counted
      // below.
      super.end();
      RuleExpansion re = null;
      // Zero expansions is an error, which includes a rule holding only whitespace; one expansion
      // is registered as is, and several are wrapped in an Item sequence.
      RuleExpansion[] res = new RuleExpansion[_vRuleExpansions.size()];
      _vRuleExpansions.copyInto(res);

      // Handle '<rule id="name"> </rule> case
      if (res.length == 0)
        ehException("An empty rule definition is illegal");
      else if (res.length == 1)
        re = res[0];
      else
        re = new Item(res);
      ((grammar)parent).setRule(rulename, re, pub);
    }

    /**
     * Words in a rule's own text become Token expansions, in order with its child elements.
     */
    void addToken(String s) {
      append(createToken(s));
    }
    void append(RuleExpansion re) {
      _vRuleExpansions.addElement(re);
    }
  }

  // Parse XML grammar definition

  static XMLReader createXMLReader() {
    // Create the appropriate XMLReader
    XMLReader reader = null;

    // Check system property for reader customization
    String sPropCN = System.getProperty(READER_PROPERTY);
    // A reader class named in READER_PROPERTY is tried first; failures are only logged.
    if (null != sPropCN) {
      try {
        reader = XMLReaderFactory.createXMLReader(sPropCN);
        dbg("Using XML Reader defined in '"+
            READER_PROPERTY+"' ("+sPropCN+")");
      } catch (Exception e) {
        dbg("Unable to create XML Reader defined in '"+
            READER_PROPERTY+"' ("+sPropCN+") : "+e.getMessage());
      }
    }

    // Check for parser override
    sPropCN = System.getProperty(PARSER_PROPERTY);
    // A SAX1 parser named in PARSER_PROPERTY is wrapped in a ParserAdapter and, when it loads,
    // replaces any reader chosen above.
    if (null != sPropCN) {
      Parser parser = null;
      try {
        parser = ParserFactory.makeParser(sPropCN);
        reader = new ParserAdapter(parser);
        dbg("Using XML parser defined in '"+
            PARSER_PROPERTY+"' ("+sPropCN+")");
      } catch (Exception e) {
        dbg("Unable to create XML parser defined in '"+
            PARSER_PROPERTY+"' ("+sPropCN+") : "+e.getMessage());
      }
    }

    // Use Default XMLReader
    if (null == reader) {
      // The factory default and then the Xerces class are tried only while no reader exists yet.
      try {
        reader = XMLReaderFactory.createXMLReader();
        dbg("Using system default XML parser");
      } catch (Exception e) {
        dbg("Unable to create system default XMLReader : "+e.getMessage());
      }
    }

    // Use Xerces SAXParser as last resort
    if (null == reader) {
      try {
        reader = XMLReaderFactory.createXMLReader(DEFAULT_SAXPARSER_NAME);
        dbg("Using default XML parser : '"+DEFAULT_SAXPARSER_NAME+"'");
      } catch (Exception e) {
        dbg("Unable to create default SAXParser - "+
            DEFAULT_SAXPARSER_NAME+" - : "+e.getMessage());
      }
    }
    // May be null when every attempt failed; parse checks for that.
    return reader;
  }

  /**
   * The property value picks the mode: unset or "true" gives VALIDATE_ALL, "DTD" gives DTD,
   * "schema" gives SCHEMA, and anything else gives NONE. Only the general validation feature is
   * set, and it is on only when the DTD bit is set, so "schema" turns it off (2 & 1 = 0).
   */
  private void setValidationFeatures(XMLReader reader) {

    // Check if validation has been disabled
    String sProp = System.getProperty(VALIDATION_PROPERTY);
    dbg("property "+VALIDATION_PROPERTY+"="+sProp);
    if ((null == sProp) || sProp.equals("true"))
      validateMode = VALIDATE_ALL;
    else if (sProp.equals("DTD"))
      validateMode = VALIDATE_DTD;
    else if (sProp.equals("schema"))
      validateMode = VALIDATE_SCHEMA;
    else
      validateMode = VALIDATE_NONE;


    if (null != reader) {
      boolean vdt = false; // validate DTD
      // Set explicit Validation - Rely Entity Resolver to return Reader
      try {
        // A reader that rejects the feature is still used, with only a log entry.
        vdt = (validateMode & VALIDATE_DTD) == VALIDATE_DTD;
        reader.setFeature(FEATURE_VALIDATION, vdt);
        dbg("Setting "+FEATURE_VALIDATION+
            " to "+vdt);
      } catch (SAXNotRecognizedException e) {
        dbg("Unable to set feature '"+
            FEATURE_VALIDATION+"' to "+vdt+" : "+e.getMessage());
      } catch (SAXNotSupportedException e) {
        dbg("Unable to set feature '"+
            FEATURE_VALIDATION+"' to "+vdt+" : "+e.getMessage());
      }
    }
  }

  // Parses the grammar via SAX
  public void parse(Grammar grammar, Reader reader, MetaData metaData) throws IOException, GrammarParseException {

    _grammar = grammar;
    _metaData = metaData;

    // The grammar and metadata fields are set first because the handler callbacks write into them
    // during xmlReader.parse.
    XMLReader xmlReader = XMLGrammarSAXParser.createXMLReader();
    if (null == xmlReader) {
      String sm = "Unable to create XML Parser using";
      try {
        ClassLoader cl = getClass().getClassLoader();
        sm = sm.concat(" ClassLoader:"+cl+" and");
      }
      catch (SecurityException se) {}
      dbg(sm+" classpath:"+System.getProperty("java.class.path"));
      throw new GrammarParseException("Unable to create XML Parser");
    }
    // Validation is configured before the input is wrapped, because the wrap depends on
    // validateMode.
    setValidationFeatures(xmlReader);

    // The input goes through DTDReader only when DTD validation is on.
    Reader parserReader = reader;
    if ((validateMode & VALIDATE_DTD) == VALIDATE_DTD)
      parserReader = new DTDReader(reader);

    InputSource is = new InputSource(parserReader);
    try {
      // Registering this object as every handler is what routes elements, errors and entity
      // lookups to the methods below.
      xmlReader.setDTDHandler(this);
      xmlReader.setErrorHandler(this);
      xmlReader.setContentHandler(this);
      xmlReader.setEntityResolver(this);

      xmlReader.parse(is);
    }
    catch (SAXException se) {
      dbg("Caught SAXException:"+se);
      // Parse errors keep their line and column in the GrammarParseException; other SAX errors,
      // including those from saxException, keep only the message.
      if (se instanceof SAXParseException) {
        SAXParseException spe = (SAXParseException)se;
        if (null != spe.getSystemId())
          dbg("          System Id:"+spe.getSystemId());
        if (null != spe.getPublicId())
          dbg("          Public Id:"+spe.getPublicId());
        throw new GrammarParseException
          (null, spe.getLineNumber(), spe.getColumnNumber(), spe.getMessage());
      }
      throw new GrammarParseException
        (se.getMessage());
    }

    dbg("Done XML Parsing");
  }


  // Handler factory
  ElementHandler createHandler(String s,  ElementHandler parent) {
    // Callers pass the name already lowercased. Unknown names return null, so no handler is pushed
    // and their text falls to the nearest recognized ancestor.
    if (s.equals("grammar"))
      return new grammar();
    else if (s.equals("lexicon") || s.equals("meta") || s.equals("metadata"))
      return new header();
    else if (s.equals("rule"))
      return new rule();
    else if (s.equals("token"))
      return new token();
    else if (s.equals("ruleref"))
      return new ruleref();
    else if (s.equals("item"))
      return new item();
    else if (s.equals("one-of"))
      return new oneof();
    else if (s.equals("tag")) {
      // A tag directly under grammar is a header tag added to the grammar; elsewhere it is a rule
      // expansion.
      if (parent instanceof grammar)
        return new headerTag();
      else
        return new tag();
    }
    else if (s.equals("example"))
      return new ElementHandler();
    else
      return null;
  }

  void saxException(String s) throws SAXException {
    dbg("SAXException: "+s);
    // The locator must have been set by the reader; the position is appended to the message as
    // line:column.
    throw new SAXException(s + " " + locator.getLineNumber() + ":" + locator.getColumnNumber());
  }

  // SAX Parser Handler methods

  // Receive an object for locating the origin of SAX document events.
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  // Notification of the start of the document.
  public void startDocument() throws SAXException {
    // Fresh stacks for each document, so state from an earlier parse does not carry over.
    handlerStack = new Stack();
    elementStack = new Stack();
  }

  // Notification of the end of the document.
  public void endDocument() throws SAXException {
    try {
      // Any handler still open at the end of the document means an element was not closed; an
      // empty stack ends normally.
      ElementHandler parent = (ElementHandler)handlerStack.peek();
      if (parent != null) {
        saxException("Missing end tag </"+parent.elementName+">");
      }
    }
    catch (EmptyStackException e) {}
  }

  // Notification of the beginning of every element.
  public void startElement(String uri, String local, String element, Attributes al) throws SAXException {
    ElementHandler parent = null;
    try {
      // An empty stack means this is the root element, so the parent stays null.
      parent = (ElementHandler)handlerStack.peek();
    }
    catch (EmptyStackException e) {}
    // Handler selection ignores case, while start still receives the name exactly as written.
    ElementHandler eh = createHandler(element.toLowerCase(), parent);
    if (null != eh) {
      // The parent's pending text becomes tokens before the child runs, which keeps text and child
      // elements in document order.
      if (null != parent)
        parent.detour();
      try {
        eh.start(element, al, parent);
      } catch (EHException ehe) {
        saxException(ehe.getMessage());
      } catch (Exception e) {
        saxException(e.getMessage());
      }
      // The handler is pushed only after start succeeds; on failure saxException throws first.
      handlerStack.push(eh);
    }
    // Every element name is pushed, even without a handler, so endElement can always pop one.
    elementStack.push(element);
  }

  // Notification of the end of every element.
  public void endElement(String uri, String local, String element) throws SAXException {
    try {
      ElementHandler eh = (ElementHandler)handlerStack.peek();
      if (null != eh) {
        // The name check ensures the end tag of an element without a handler does not end and pop
        // the enclosing handler.
        if (element.equalsIgnoreCase(eh.elementName)) {
          eh.end();
          handlerStack.pop();
        }
      }
    } catch (EmptyStackException e) {
    } catch (EHException ehe) {
      saxException(ehe.getMessage());
    } catch (Exception e) {
      saxException(e.getMessage());
    }
    // Popped unconditionally, matching the unconditional push in startElement.
    elementStack.pop();
  }

  // Notification of character data inside an element.
  public void characters(char[] ch, int start, int length) throws SAXException {
    String s = new String(ch, start, length);
    // Character data goes only to the innermost recognized handler; text outside any handler hits
    // the empty stack and is ignored.
    if (s.length() == 0) // Not interested in empty stuff
      return;
    ElementHandler eh = null;
    try {
      String element = (String)elementStack.peek();
      eh = (ElementHandler)handlerStack.peek();
      if (null != eh)
        eh.characters(s);
    } catch (EmptyStackException e1) {
    } catch (EHException ehe) {
      saxException(ehe.getMessage());
    } catch (Exception e) {
      saxException(e.getMessage());
    }
  }

  // Notification of ignorable whitespace in element content.
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  // Notification of a processing instruction.
  public void processingInstruction(String target, String data) throws SAXException {
    // Disregard processing instructions
  }

  // Handle error
  public void error(SAXParseException spe) throws SAXParseException {
    dbg("SAX.(validating)error("+spe+")"+spe.getLineNumber()+", "+spe.getColumnNumber());
    // Recoverable errors are fatal only once the local DTD has been loaded; otherwise they are
    // just logged.
    if (validating)
      throw spe;
  }

  // Handle fatal error
  public void fatalError(SAXParseException spe) throws SAXParseException {
    dbg("SAX.fatalError("+spe+")"+spe.getLineNumber()+", "+spe.getColumnNumber());
    // Fatal errors always stop the parse and reach parse as a SAXParseException.
    throw spe;
  }

  // Handle warning
  public void warning(SAXParseException spe) {
    dbg("SAX.warning("+spe+")"+spe.getLineNumber()+", "+spe.getColumnNumber());
  }

  // Handle entity
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
    dbg("SAX.resolveEntity("+publicId+", "+systemId+")");
    // Only the grammar DTD system id is served, from the bundled resource. Every other entity, and
    // the DTD when the resource is missing, resolves to empty input, so nothing external is
    // fetched.
    if (systemId.equals(SYSTEMID_GRAMMAR_DTD)) {
      InputStream dtdIS = loadResource(GRAMMAR_DTD);
      if (null != dtdIS) {
        validating = true; // We got a DTD to associate with this Grammar doc.
        return new InputSource(dtdIS);
      }
    }
    InputSource empty = new InputSource(new StringReader(""));
    empty.setPublicId(publicId);
    empty.setSystemId(systemId);
    return empty;
  }

  /**
   * Tries the class's own ClassLoader and then the system class loader; returns null if neither
   * finds the resource.
   */
  private InputStream loadResource(String name) {
    InputStream is = null;
    Class cl = getClass();
    try {
      ClassLoader scl = cl.getClassLoader();
      dbg("Loading '"+name+"' using ClassLoader : "+scl);
      is = scl.getResourceAsStream(name);
    }
    catch (SecurityException se) {
      dbg("SecurityException when loading "+name+" : "+se.getMessage());
    }
    // Also reached after a SecurityException, because is is still null.
    if (null == is) {
      dbg("Cannot load '"+name+"' as Resource");
      is = ClassLoader.getSystemResourceAsStream(name);
      if (null == is)
        dbg("Cannot load '"+name+"' as SystemResource");
    }
    if (null != is)
      dbg("Loaded - "+name); 
    return is;
  }
}
