/*
 * Represents one terminal of a grammar rule: literal text plus the language and tag data kept by
 * the base expansion. Tokens can be copied, ordered against other tokens, shown in a compact form
 * that quotes multi-word text, and written out as a single XML token element.
 */
package com.ibm.speech.grammar.srgs;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Token is a concrete rule expansion, ie, a terminal
 */

public class Token extends RuleExpansion {
   private String _text;

   public void setText(String t) {
      _text = t;
   }

   public String getText() {
      return _text;
   }

   /**
    * Quotes the text only when it holds a space: new york comes back wrapped in double quotes,
    * while boston or a null text is returned unchanged.
    */
   public String getTextString() {
      if (null == _text || -1 == _text.indexOf(' ')) return _text;
      return "\"" + _text + "\"";
   }

   public Token() {
      super();
      _text = null;
   }

   public Token(String t) {
      setText(t);
   }

   public Token(String t, String lang) {
      super(lang);
      setText(t);
   }

   public Token(Token t) {
      super(t);
      _text = t._text;
   }

   public RuleExpansion copy() {
      return new Token(this);
   }

   /**
    * Collapses each whitespace run to one space and trims both ends, so "  new   york " gives "new
    * york". Blank input gives an empty string, and a null argument throws NullPointerException
    * from trim().
    */
   public static String normalizeToken(String text) {
      String sresult = new String();
      StringTokenizer st = new StringTokenizer(text.trim());
      while (st.hasMoreTokens())
         sresult = sresult.concat(st.nextToken() + " ");
      return sresult.trim();
   }

   /**
    * The argument must be a Token; any other expansion makes the cast throw ClassCastException.
    */
   public int compareTo(RuleExpansion e) {
      return compareTo((Token) e);
   }

   /**
    * Text only breaks ties left by the base comparison.
    */
   public int compareTo(Token t) {
      int n = super.compareTo(t);
      if (0 != n) return n;
      // compare texts
      return SRGSObject.compareStrings(getText(), t.getText());
   }

   public String toString() {
      String asp = reString();
      String text = getTextString();
      if (null != text) {
         text = text + asp;
      }
      return text;
   }

   /**
    * Print this Token expansion.
    */
   public Vector print() {
      Vector pstrings = new Vector();
      String pstring = "<token";
      if (getLangId() != null)
         pstring = pstring.concat( " xml:lang=\"" + getLangId() + "\"");
      // output tag literal if we have one
      String silit = getSILiteral();
      if (silit != null)
         pstring = pstring.concat(" tag=" + getQuotedSILiteral());
      
      pstring = pstring.concat(">");
      pstring = pstring.concat(getText() + "</token>");
      pstrings.addElement(pstring);
      return pstrings;
   }

}
