/*
 * Refers to a rule in another grammar by URI. The part after the last '#' names the rule and the
 * part before it locates the grammar. An optional media type travels with the reference and is
 * used to order references after the base comparison. It also appears in the compact
 * "$<uri>~<type>" form and as the type attribute of the printed XML ruleref element.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Vector;

/**
 * Rule reference for URI rule
 */

public class URIRuleRef extends RuleRef {
   private String _mediaType;

   public void setMediaType(String mt) {
      _mediaType = mt;
   }

   public String getMediaType() {
      return _mediaType;
   }

   public URIRuleRef(String uri, String mediaType) {
      super(uri);
      _mediaType = mediaType;
   }

   public URIRuleRef(String uri, String mediaType, String lang) {
      this(uri, mediaType);
      setLangId(lang);
   }

   public URIRuleRef(URIRuleRef r) {
      super(r);
      _mediaType = r._mediaType;
   }

   public RuleExpansion copy() {
      return new URIRuleRef(this);
   }

   /**
    * Returns everything before the last '#', so "g.xml#city" gives "g.xml"; a URI with no '#' is
    * returned whole.
    */
   public String getURIFragment() {
      String uri = getName();
      int nh = uri.lastIndexOf('#');
      if (nh >= 0) {
         uri = uri.substring(0, nh);
      }
      return uri;
   }

   /**
    * Returns everything after the last '#', so "g.xml#city" gives "city" and "g.xml#" gives an
    * empty string. Null means no rule was named, and URIRuleResolver then uses the grammar's root
    * rule.
    */
   public String getNameFragment() {
      String uri = getName();
      int nh = uri.lastIndexOf('#');
      if (nh >= 0) {
         return uri.substring(nh + 1);
      }
      return null;
   }

   /**
    * Only a URIRuleRef may be passed; any other RuleRef makes the cast throw ClassCastException.
    */
   public int compareTo(RuleRef r) {
      return compareTo((URIRuleRef) r);
   }

   public int compareTo(URIRuleRef r) {
      int n = super.compareTo(r);
      if (0 != n) return n;
      // compare media type
      return SRGSObject.compareStrings(getMediaType(), r.getMediaType());
   }

   public String toString() {
      String t = "$<" + super.getName() + ">";
      if (null != _mediaType) {
         t = t.concat("~").concat("<" + _mediaType + ">");
      }
      String asp = reString();
      return t + asp;
   }

   /**
    * Print this URIRuleRef expansion.
    */
   public Vector print() {
      Vector pstrings = new Vector();
      String pstring;
      pstring = "<ruleref uri=\"" + super.getName() + "\"";
      if (null != _mediaType) {
         pstring = pstring.concat(" type=\"" + _mediaType + "\"");
      }
      if (getLangId() != null)
         pstring = pstring.concat(" xml:lang=\"" + getLangId() + "\"");
      // output tag literal if we have one
      String silit = getSILiteral();
      if (silit != null)
         pstring = pstring.concat(" tag=" + getQuotedSILiteral());
      pstring = pstring.concat("/>");
      pstrings.addElement(pstring);
      return pstrings;
   }

}
