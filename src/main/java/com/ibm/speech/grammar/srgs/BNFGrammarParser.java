/*
 * Parses a BNF-style grammar text into a Grammar by overriding the statement, expansion and lexing
 * hooks of ABNFGrammarParser. parse clears the per-parse tables, runs the inherited parse, and
 * then uses the first rule defined as the root if no root was set. getStatement handles extern
 * lists, include targets and rule definitions. A rule's right-hand side goes through
 * getAlternatives and getSequence, which call each other for nested braces and parentheses. The
 * externs, includes, rule references and first rule name are shared per-parse state, and
 * getIncludes reports the include table.
 */
package com.ibm.speech.grammar.srgs;

import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

public class BNFGrammarParser extends ABNFGrammarParser implements GrammarParser.SupportsIncludes
{
  static void dbg(String s1) { dbg("", s1); }
  static void dbg(String ctx, String s1)  { Grammar.dbg(".BNFGrammarParser"+ctx, s1); }


  /**
   * Returned by getDefaultTagFormat; it is static, so every instance shares it.
   */
  private static String tagFormat = "IBM-Translations/1.0";
  static String mediaType = "application/x-ibmbnf";

  public String getMediaType() { return mediaType; }

  public static String getMediaTypeString() { return mediaType; }

  public String getDefaultTagFormat()   { return tagFormat; }


  // ???? _tRuleRefs COULD BE MERGED WITH super.  WOULD GO FASTER
  Hashtable _tExterns = new Hashtable(); 
  /**
   * Keyed by include target; every value is the empty string, so only the key set matters.
   */
  Hashtable _tIncludes = new Hashtable();
  /**
   * Maps each referenced nonterminal name to the most recent RuleRef built for it; a repeated
   * reference replaces the earlier entry.
   */
  Hashtable _tRuleRefs = new Hashtable();
  /**
   * Name of the first rule defined in the current parse, used as the fallback root.
   */
  String _firstRule = null;

    
  public void parse(Grammar grammar, Reader fin) throws java.io.IOException, GrammarParseException 
  {
    // Reset so that a reused parser does not carry externs, includes or a first rule over from an
    // earlier parse.
    _tExterns = new Hashtable(); 
    _tIncludes = new Hashtable();
    _tRuleRefs = new Hashtable();
    _firstRule = null;

    super.parse(grammar, fin);

    // Applies only when no root was set. For "<a> = x. <b> = y." the root becomes a, while "<a> =
    // x. <<b>> = y." already set b in getStatement.
    if (_grammar.getRoot() == null  && _firstRule != null) {
      _grammar.setRoot(_firstRule);
    }
  }


  //=====================================

  boolean getHeader() throws java.io.IOException, GrammarParseException 
  {
    // The BNF dialect has no header, so this reads nothing and reports success.
    return true;
  }


  boolean getStatement() throws java.io.IOException, GrammarParseException      
  { // handle extern, rules, i.e. LHS = 

    // Only all-lowercase or all-uppercase keywords match.
    if (getKeyword("extern") || getKeyword("EXTERN")) 
    {
      // Reads a comma-separated list, so "extern <a>, <b>." records a and b.
      while (true) 
      {
        String name = getNonterminal();
        if (null == name) syntaxError("Improper extern statement");
        _tExterns.put(name, "");  // ???? VALUE is ""!!
        if (! getLiteral(",")) break;
      }
      getLiteral(".");   // extern statement is terminated with "."
    } 
    else if (getKeyword("include") || getKeyword("INCLUDE")) 
    {
      // ???? We are using a relaxed form of INCLUDE, no <>!!
      String url = getTerminal();
      // The include target is read as a terminal rather than a bracketed name.
      if (null == url) syntaxError("Improper include statement");
      _tIncludes.put(url, ""); // ???? VALUE is ""!!
      getLiteral(".");   // include statement is terminated with "."
    } 
    else 
    {
      boolean isRoot = false;
      // A name in double angle brackets marks a root rule; only the first one becomes the grammar
      // root while the root is still unset.
      String name = getRootNonterminal();
      if (null != name) {
        isRoot = true;
	// ???? ONLY ACCEPT IF ROOT VALUE NOT SET
        if (_grammar.getRoot() == null) {
	    _grammar.setRoot(name);
    	    dbg("Setting root to : "+name);
	}
      } else {
        name = getNonterminal();
      }
      if (null == name) 
      {
        dbg("Missing lhs");
        // False signals that no rule name starts here.
        return false;
      }

      if (! getLiteral("=")) 
      {
        syntaxError("equals sign '=' is missing in the rule definition", name);
      }

      // ???? SHOULD CHECK WHETHER NAME ALREADY "DEFINED"

      if (name.equals(SpecialRuleRef.NULL.getName()) || 
        name.equals(SpecialRuleRef.VOID.getName())  || name.equals(SpecialRuleRef.GARBAGE.getName())) 
      {
        syntaxError("Special Rule Name '"+name+"' cannot be used as a Rule Name", name);
      }

      RuleExpansion root = null;
      try 
      {
        root = getAlternatives();  // parse RHS of rule.
      } catch(GrammarParseException e) 
      {
        // Tags errors from the right-hand side with this rule's name unless a deeper call already
        // set one.
        if (null == e.ruleName) e.ruleName = name; // ???? MIGHT ALREADY BE SET
        throw e;  // ???? muck with error
      }
      if (root == null) 
      {
        syntaxError("missing or invalid rule expansion in the rule definition", name);
      }

      if (! getLiteral(".")) 
      {
        syntaxError("rule definitions must be terminated by .", name);
      }

      // isRoot is true for every double-bracketed rule, even when an earlier one kept the grammar
      // root.
      _grammar.setRule(name, root, isRoot); 

      if (null == _firstRule) _firstRule = name; // REMEMBER DEFAULT ROOT
    }
    return true;
  }

  //=====================================

  boolean gotRoot = false;

  //=====================================

  RuleExpansion getAlternatives() throws java.io.IOException, GrammarParseException 
  {
    // Alternatives are separated by "|", and each may start with "+weight". For example, "+0.7 yes
    // | +0.3 no" gives two items weighted 0.7 and 0.3.
    OneOf oneOf = new OneOf();

    while (true) {
      // Get weight
      Float weight = null;

      if (getLiteral("+")) 
      {
        // getFloat reads up to the next space character, so the weight must be followed by
        // whitespace.
        weight = getFloat();
        if (null == weight) syntaxError("missing/invalid weight value");
      }
      Item item = getSequence();
      if (item == null) {      // ???? THIS CHECK SHOULD BE USELESS
        return null;
      }
      if (null != weight) item.setWeight(weight);
      oneOf.append(item);
      if (! getLiteral("|")) break;
    } 
    // A single alternative is returned unwrapped as its Item, and any weight set on it stays on
    // that Item.
    if (oneOf.size() == 1) 
    {
      return oneOf.getItems()[0];
    }
    return oneOf;
  }

  //=====================================

  Item getSequence() throws java.io.IOException, GrammarParseException 
  {
    Item item = new Item();

    // Each pass tries, in order, a translation, braces, parentheses, a terminal, and then a
    // nonterminal.
    while (true) 
    {
      RuleExpansion exp = null;
      String annotation = null;
      String value;

      // IT WOULD BE MORE EFFICIENT TO PEEK FOR TERMINAL FIRST
      if (null != (value = getTranslation())) 
      {
        exp = new Tag(value);
      } 
      else if (getLiteral("{")) // ???? NEED TO ADD SUPPORT FOR CONVERSION FUNCTIONS
      { // Lexical
        exp = getAlternatives();
        if (! getLiteral("}")) 
        {
          syntaxError("missing end curly braces '}'");
        }
        if (exp == null) 
        {
          syntaxError("Empty curly braces '{}' are not legal");
        }
      } 
      else if (getLiteral("("))  // ???? BNF TRANSLATION HACK 
      {                          // WE SHOULD FLAG THAT THIS IS BRACES TO SET REPEAT, ETC ...
        exp = getAlternatives();
        if (! getLiteral(")")) 
        {
          syntaxError("missing end parentheses ')'");
        }
        if (exp == null) 
        {
          syntaxError("Empty parentheses '()' are not legal");
        }
      } 
      else if (null != (value = getTerminal()) ) 
      {
        value = Token.normalizeToken(value); // ???? WE DIALECT HACKING HERE!
        exp = new Token(value);
        // Check for tag
        annotation = getAnnotation();
      } 
      else if (null == (value = getNonterminal()) ) 
      {
        // A sequence ends before "|", ".", "}" or ")". An empty sequence returns null, which makes
        // getAlternatives return null so that callers raise their own syntax error. Any other
        // unmatched text also returns null.
        if (peekRuleTerminator()) 
        {
          if (item.size() == 0) 
          {
            return null;
          } 
          else 
          {
            return item;
          }
        } 
        else 
        {
          return null;
        }
      } 
      else if (value.equals(SpecialRuleRef.NULL.getName())) 
      {
        exp = SpecialRuleRef.NULL;
      } 
      else if (value.equals(SpecialRuleRef.VOID.getName())) 
      {
        exp = SpecialRuleRef.VOID;
      } 
      else if (value.equals(SpecialRuleRef.GARBAGE.getName())) 
      {
        exp = SpecialRuleRef.GARBAGE;
      } 
      else 
      {
        exp = new RuleRef(value);
        _tRuleRefs.put(value, exp);
      }

      // Check for repeat count
      int repeatLo = -1;
      int repeatHi = -1;

      // Postfix operators: "?" gives 0..1, "+" gives 1.. and "*" gives 0.., with the upper bound
      // left at -1.
      if (exp != null) 
      {
        if (getLiteral("?")) 
        {
          repeatLo = 0;
          repeatHi = 1;
        } 
        else if (getLiteral("+")) 
        {
          repeatLo = 1;
        } 
        else if (getLiteral("*")) 
        {
          repeatLo = 0;
        } 
      }
      if (repeatLo >= 0) 
      {
        // The expansion is wrapped in an Item first so that the repeat can be set on it.
        Item rpt = ABNFGrammarParser.itemize(exp);
        XMLGrammarParser.setRuleRepeat(rpt, repeatLo, repeatHi, Float.NaN);
        exp = rpt;
      }
      if (exp != null) 
      {
        item.append(exp);
        // The annotation Tag is placed right after the token it annotates.
        if (annotation != null) 
        {
          item.append(new Tag(annotation)); // TAG SHOULD FOLLOW TOKEN/NONTERMINAL/GARBAGE/NULL/VOID
        }
      }
    }
  }

  /**
   * Only peeks; nothing is consumed, so the caller still reads the terminator.
   */
  boolean peekRuleTerminator() throws java.io.IOException 
  {
    return peek("|") 
       ||  peek(".")
       ||  peek("}")
       ||  peek(")");  // ???? HACK FOR "()"
  }

  String getNonterminal() throws java.io.IOException, GrammarParseException 
  { // BNF DIALECT SUPPORTS <>
    // The double-bracket form is tried first because such a name also begins with "<".
    String nt = getRootNonterminal();
    if (null == nt) nt = getDelimited("<", ">", false);   // WE TRIM TO REMOVE <>
    return nt;
  }

  String getRootNonterminal() throws java.io.IOException, GrammarParseException 
  { // BNF DIALECT SUPPORTS <<>>
    return getDelimited("<<", ">>", false);   // WE TRIM TO REMOVE <<>>
  }


  /**
   * Keeps characters up to a special character or "->". Returns null when nothing was kept or the
   * text is not an integer.
   */
  Integer  getInteger() throws java.io.IOException
  {
    skip();
    while (!peekSpecial()) keep();
    Integer ret = null;
    if (haveKept()) 
    {
      String ivalString = getKept();
      if (null != ivalString) 
      {
        try  
        {
          ret = new Integer(ivalString);
        } catch(NumberFormatException nfe) 
        {
          ret = null;
        }
      }
    }
    return ret;
  }


  Float  getFloat() throws java.io.IOException
  {
    skip();
    while (!isSpaceChar(peek())) keep();
    Float ret = null;
    if (haveKept()) 
    {
      String fvalString = getKept();
      if (null != fvalString) 
      {
        try
	{
          ret = new Float(fvalString);
        } catch(NumberFormatException nfe) 
        {
          ret = null;
        }
      }
    }
    return ret;
  }


  /**
   * Skips whitespace and line comments that start with "//" or ";". A comment runs to the newline
   * or until next returns 0.
   */
  void skip() throws java.io.IOException 
  {
    while (true) 
    {
      if (isSpaceChar(peek())) 
      {
        next();
      } 
      else if (next("//") || next(";")) 
      {
        char ch;
        while ((ch = next()) != 0 && ch != '\n') ;
      } 
      else 
      {
        break;
      }
    }
  }


  boolean peekSpecial() throws java.io.IOException
  {
    // Adding "->" makes getInteger stop before a translation arrow.
    return super.peekSpecial()  || peek("->");
  }

  boolean isSpecialChar(char c) 
  {
    // Neither "-" nor ">" is listed here, which is why "->" is checked separately in peekSpecial.
    return LineParser.in(c, ":<|.*+?=(){}\"");
  }


  /**
   * Scans until decl appears outside double quotes, recursing through nested "(...)" and "{...}"
   * so that a delimiter inside them does not end the scan. With remove true the delimiter is kept;
   * otherwise it is consumed without being kept. Returns false if the input ends first.
   */
  boolean getBalanced(String decl, boolean remove) throws java.io.IOException 
  {
    boolean quoted = false;
    for ( ; !ended; ) 
    {
      if (keep("\"")) 
      {
        quoted = !quoted;
      } 
      else if (quoted) 
      {
        keep();
      } 
      else if (keep("(")) // SKIP PARENTHETICAL EXPRESSIONS
      {
        getBalanced(")", true);
      } 
      else if (keep("{")) // SKIP BRACE EXPRESSIONS
      {
        getBalanced("}", true);
      } 
      else if (remove ? keep(decl) : next(decl))
      {
        return true;
      } 
      else 
      {
        keep();
      }
    }
    return false;
  }


  String getTranslation() throws java.io.IOException, GrammarParseException 
  {
    skip();
    // A translation is "->" followed by text up to a rule terminator; a leading parenthesized part
    // is consumed without being kept.
    if (getLiteral("->")) 
    {
      // IGNORE ANY RULE REFERENCE, SUPPORT () CONVERSION FUNCTIONS
      skip();
      if (next("(")) 
      {
        getBalanced(")", false);
      }
      while (!peekRuleTerminator()) 
      {
        // SKIP BRACES AND BRACKETS 
	// ???? SHOULD SUPPORT SLASH - GENERALIZE
        if (keep("{")) 
        {
          getBalanced("}", true);
        } 
        else if (keep("(")) 
        {
          getBalanced(")", true);
        } 
        else 
        {
          // The backslash is dropped and the next character is kept, so "-> a\.b ." yields "a.b".
          if (peek() == '\\') next();        // SKIP ESCAPED CHARS
          if (keep() == 0) syntaxError("end of file in Translation");
        }
      }
      String s = getKept(); // ???? ERROR IF EMPTY
      if (null != s) s = s.trim();
      return s;
    }
    return null;
  }

  String getAnnotation() throws java.io.IOException, GrammarParseException 
  {
    skip();
    // An annotation is ":" followed by a terminal, such as "hello :greeting".
    if (peek(":")) 
    {
      next();
      return getTerminal();
    }
    return null;
  }


  public String[] getIncludes() 
  {
    // Duplicates were already merged in the table, and the order follows Hashtable enumeration
    // rather than source order.
    String rslt[] = new String[_tIncludes.size()];
    int i = 0;
    for (Enumeration e = _tIncludes.keys() ; e.hasMoreElements() ;) 
    {
      rslt[i++] = (String)e.nextElement();
    }
    return rslt;
  }

}
