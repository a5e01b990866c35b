package com.ibm.speech.grammar.srgs;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The class is a parser for JSGF grammars. It is used automatically
 * by the Grammar class when parsing JSGF grammars and should not
 * be invoked directly.
 */

public class JSGFGrammarParser extends ABNFGrammarParser implements GrammarParser.SupportsImports {
    static void dbg (String s) {
        Grammar.dbg (".JSGFGrammarParser", s);
    }

    static void dbg (String scope, String s) {
        Grammar.dbg (".JSGFGrammarParser" + scope, s);
    }

    private static String tagFormat = "ECMAScript-ActionTags/1.0";

    static String mediaType = "application/x-jsgf";

    /**
     * Returns the Media type String for this parser.
     * This is the media type given to the URIRuleRefs created for imports.
     */

    public String getMediaType () {
        return mediaType;
    }
    
    public static String getMediaTypeString () {
        return mediaType;
    }

    /**
     * Returns the default tag format string for this parser.
     * This string is used as the <i>format</i> attribute value
     * for the grammar when no explicit format attribute was set.
     */

    public String getDefaultTagFormat () {
        return tagFormat;
    }

    /**
     * Returns the media Info about the grammar in the supplied reader.
     * This parser only reads enough information from the supplied
     * grammar to obtain the version, character encoding, and grammar
     * locale so that these properties can be initiated in the grammar.
     */

    public static GrammarParser.MediaInfo readMediaInfo (Reader reader) {
        GrammarParser.MediaInfo mediaInfo = null;
        dbg ("Reading Media Info for JSGF");

        try {
            JSGFGrammarParser parser = new JSGFGrammarParser ();
            // small buffer length
            parser.parserInit (reader, 100);
            mediaInfo = new GrammarParser.MediaInfo ();

            try {
                // null only when the input does not start with "#JSGF"; a syntax or I/O error
                // after that check still returns the fields read so far.
                if (parser.getHeader (mediaInfo) == false) {
                    mediaInfo = null;
                }
            } catch (GrammarParseException e) {
                // keep whatever header information was read
            }
        } catch (IOException e) {
            // keep whatever header information was read
        }

        dbg ("Done with Media Info");

        return mediaInfo;
    }

    Hashtable _tImports = new Hashtable ();
    Hashtable _tRuleRefs = new Hashtable ();

    /**
     * Parses the grammar from the supplied reader
     */

    public void parse (Grammar g, Reader reader) throws IOException, GrammarParseException {
        // clear info for any previous parse
        _tImports = new Hashtable ();
        // Both tables are replaced on every parse, so a reused parser never resolves references or
        // imports left over from an earlier grammar.
        _tRuleRefs = new Hashtable ();

        super.parse (g, reader);
    }


    boolean getHeader (GrammarParser.MediaInfo mediaInfo) throws IOException, GrammarParseException {
        // Header form: "#JSGF V1.0 UTF-8 en-GB;" then a newline; version, encoding and locale are
        // each optional and read only when a space precedes them.
        if (! next ("#JSGF")) {
            return false;
        }

        mediaInfo.mediaType = getMediaTypeString ();

        // " V1.0"
        if (isSpaceChar (peek ())) {
            next ();
            char c = peek ();
            // The version ends at a space, ';' or '\0', which these loops treat as end of input.
            for ( ; c != '\0' && ! isSpaceChar (c) && c != ';' ; c = peek ()) {
                keep ();
            }
            if (haveKept ()) {
                mediaInfo.version = getKept ();
            }
        }

        // " UTF-16"
        if (isSpaceChar (peek ())) {
            next ();
            // Encoding and locale end at the first character peekSpecial reports, so a single
            // space separates the fields.
            for ( ; ! peekSpecial () ; ) {
                keep ();
            }
            if (haveKept ()) {
                mediaInfo.charEncoding = getKept ();
            }
        }

        // " en-GB"
        if (isSpaceChar (peek ())) {
            next ();
            for ( ; ! peekSpecial () ; ) {
                keep ();
            }
            if (haveKept ()) {
                mediaInfo.locale = getKept ();
            }
        }

        // last ";\n"
        char c = next ();
        // Everything up to ';' is skipped; reaching a newline first means the semicolon is
        // missing.
        for ( ; c != '\0' && c != ';' ; c = next ()) {
            if (c == '\n') {
				syntaxError ("JSGF header must be terminated by ; followed by a newline (missing semicolon)");
			}
        }
        c = next ();
        // After ';' only white space may appear before the newline.
        for ( ; c != '\0' && c != '\n' ; c = next ()) {
            if (! isSpaceChar (c)) {
				syntaxError ("JSGF header must be terminated by ; followed by a newline (missing newline)");
			}
        }

        return true;
    }

    boolean getHeader () throws IOException, GrammarParseException {
        dbg ("Reading Headers");

        GrammarParser.MediaInfo mediaInfo = new GrammarParser.MediaInfo ();

        if (getHeader (mediaInfo) == false) {
            // mark, readLine and reset let the error quote the offending line without consuming it
            // from the reader.
            reader.mark (bufLen);
            String bad = reader.readLine ();
            String errStr = "expecting JSGF header statement" + " instead of '" + bad + "'";

            // don't echo the line if it holds control characters
            for (int i = 0, l = (bad == null) ? 0 : bad.length () ; i < l ; i++) {
                char c = bad.charAt (i);
                if (Character.getType (c) == Character.CONTROL) {
                    errStr = "Invalid JSGF header statement";
                    break;
                }
            }
            reader.reset ();

            syntaxError (errStr);
            return true;
        }

        // check version
        if (mediaInfo.version == null || 0 != mediaInfo.version.compareTo ("V1.0")) {
			// The version must be exactly "V1.0"; a header without a version is rejected too.
			syntaxError ("Bad version in JSGF header");
		}

        // set the locale of the grammar if it was supplied in the header.
        if (mediaInfo.locale != null) {
            _grammar.setLangId (mediaInfo.locale);
        }

        skip ();

        getGrammarStatement ();

        return true;
    }

    boolean getGrammarStatement () throws IOException, GrammarParseException {
        dbg ("Reading Grammar statement");

        if (getKeyword ("grammar")) {
            String grammarId = getTerminal ();
            if (null == grammarId) {
				syntaxError ("grammar name is missing in the grammar statement");
			}

            if (! getLiteral (";")) {
				syntaxError ("grammar statement must be terminated by " + ";");
			}
            _grammar.setProperty ("name", grammarId);
        } else {
            reader.mark (bufLen);
            String bad = reader.readLine ();
            String errStr = "first statement must be grammar statement" + " instead of '" + bad + "'";
            int l = (bad == null) ? 0 : bad.length ();
            for (int i = 0 ; i < l ; i++) {
                char c = bad.charAt (i);
                if (Character.getType (c) == Character.CONTROL) {
                    errStr = "first statement must be grammar statement";
                    break;
                }
            }

            reader.reset ();

            this.syntaxError (errStr);

            return false;
        }

        return true;
    }


    // gets a grammar statement (an import or a rule definition)
    // returns false if no rule name was found, true otherwise
    boolean getStatement () throws IOException, GrammarParseException {
        boolean success = true;
        if (getKeyword ("import")) {
            // Imports are stored only as keys, so importing the same name twice records it once;
            // the value is unused.
            String importName = getNonterminal ();
            if (null == importName || 0 == importName.length ()) {
				syntaxError ("rule name is missing in the import statement");
			}

            if (! getLiteral (";")) {
				syntaxError ("import statement must be terminated by " + ";");
			}

            // put import in hashtable, store the grammarName.ruleName as-is
            // we don't check the grammarName for validity of spelling,
            // or the ruleName for validity
            _tImports.put (importName, "");
        } else {
            // this is a rule definition, optionally public
            boolean isPublic = false;
            if (getKeyword ("public")) {
                isPublic = true;
            }

            String ruleId = getNonterminal ();
            if (ruleId == null) {
				return false;
			}

            if (0 == ruleId.length ()) {
				syntaxError ("Empty rule name in rule definition");
			}
            if (! getLiteral ("=")) {
                syntaxError ("equals sign '=' is missing in the rule definition", ruleId);
			}

            // The special rule names may be referenced but never defined.
            if (ruleId.equals (SpecialRuleRef.NULL.getName ()) || ruleId.equals (SpecialRuleRef.VOID.getName ()) || ruleId.equals (SpecialRuleRef.GARBAGE.getName ())) {
				syntaxError ("Special Rule Name '" + ruleId + "' cannot be used as a Rule Name", ruleId);
			}

            RuleExpansion alternates = null;
            try {
                alternates = this.getAlternatives ();
            } catch (GrammarParseException e) {
                // Errors raised inside the expansion get this rule's name when they carry none, so
                // the message names the rule being defined.
                if (null == e.ruleName) e.ruleName = ruleId;
                throw e;
            }

            if (alternates == null) {
                syntaxError ("missing or invalid rule expansion in the rule definition", ruleId);
			}

            if (! getLiteral (";")) {
                syntaxError ("rule definitions must be terminated by " + ";", ruleId);
            }

            _grammar.setRule (ruleId, alternates, isPublic);
        }

        return success;
    }

    RuleExpansion getAlternatives () throws IOException, GrammarParseException {
        return getAlternatives (true);
    }

    // returns null for an empty sequence or a syntax error
    Item getSequence () throws IOException, GrammarParseException {
        Item anItem = new Item ();
        Item anExpansion = null;

        for ( ; ; ) {
            RuleExpansion elemExpansion = null;

            String tag;

            // try tag
            // else try parenthesized expansion, optional expansion, or token
            // else try nonterminal
            // else try for end of rule
            // else return sequence
            if ((tag = getTag ()) != null) {
                elemExpansion = new Tag (tag);
            } else if (getLiteral ("[")) {
                RuleExpansion optional = getAlternatives ();
                if (! getLiteral ("]")) {
					return null;
				}
                if (null == optional) {
					syntaxError ("Empty brackets '[]' are not legal");
				}
                // [a | b] is stored as an item with repeat 0-1.
                Item anOptElem = ABNFGrammarParser.itemize (optional);
                anOptElem.setRepeats (0, 1);
                elemExpansion = anOptElem;

            } else if (getLiteral ("(")) {
                elemExpansion = getAlternatives ();
                if (! getLiteral (")")) {
                    syntaxError ("missing end parentheses ')'");
                }
                if (null == elemExpansion) {
					syntaxError ("Empty parentheses '()' are not legal");
				}
            } else {
                String token;
                String nonTerm = null;
                if ((token = getTerminal ()) != null) {
                    String normalToken = Token.normalizeToken (token);
                    elemExpansion = new Token (normalToken);
                } else if ((nonTerm = getNonterminal ()) == null) {
                    // A sequence may end only before |, ;, ) or ]; any other unparsable input
                    // yields null.
                    if (peekRuleTerminator () == false) {
                        return null; // return null for syntax error
                    }

                    // An empty sequence also yields null, so callers treat "nothing here" like a
                    // syntax error.
                    if (anItem.size () == 0) {
                        return null;
                    }

                    anExpansion = anItem;

                    break;
                } else {
                    if (0 == nonTerm.length ()) {
                        syntaxError ("Empty rule name in rule reference");
                    }
                    // check special rule refs
                    if (nonTerm.equals (SpecialRuleRef.NULL.getName ())) {
                        elemExpansion = SpecialRuleRef.NULL;
                    } else if (nonTerm.equals (SpecialRuleRef.VOID.getName ())) {
                        elemExpansion = SpecialRuleRef.VOID;
                    } else if (nonTerm.equals (SpecialRuleRef.GARBAGE.getName ())) {
                        elemExpansion = SpecialRuleRef.GARBAGE;
                    } else {
                        // Example: <a.b.rule> becomes a URIRuleRef to "a.b#rule" at once; only
                        // unqualified names are recorded for resolveImports.
                        String grammarId = getGrammarName (nonTerm);
                        if (null != grammarId) {
                            String ruleId = getRuleName (nonTerm);
                            elemExpansion = new URIRuleRef (grammarId + "#" + ruleId, getMediaType ());
                        } else {
                            elemExpansion = new RuleRef (nonTerm);
                            // Keyed by name, so repeated references to one rule keep a single
                            // entry; resolveImports needs only the name.
                            _tRuleRefs.put (nonTerm, elemExpansion);
                        }
                    }
                }
            }

            if (null != elemExpansion) {
                // repeat + or *
                int repeatMin = -1;
                int repeatMax = -1;

                // '+' sets minimum 1 and '*' minimum 0; the maximum stays -1 and is passed on
                // unchanged. Only one suffix is read per element.
                if (getLiteral ("+")) {
                    repeatMin = 1;
                } else if (getLiteral ("*")) {
                    repeatMin = 0;
                }

                if (repeatMin >= 0) {
                    // wrap the expansion in an Item carrying the repeat
                    Item itemExpansion = ABNFGrammarParser.itemize (elemExpansion);
                    XMLGrammarParser.setRuleRepeat (itemExpansion, repeatMin, repeatMax, Float.NaN);
                    elemExpansion = itemExpansion;
                }
            }

            if (null != elemExpansion) anItem.append (elemExpansion);
        }

        return anExpansion;
    }

    boolean peekRuleTerminator () throws IOException {
        return (peek ("|") || peek (";") || peek (")") || peek ("]"));
    }


    // get a nonterminal (rule name) delimited by < >, uninterpreted
    String getNonterminal () throws IOException, GrammarParseException {
        return getDelimited ("<", ">", false);
    }

    /**
     * Returns true for the characters that are special in JSGF.
     */

    boolean isSpecialChar (char aChar) {
        return LineParser.in (aChar, "/<|*+?=(){}[]\";");
    }

    // by default tag is ECMAScript surrounded {}
    String getTag () throws IOException, GrammarParseException {
        return getDelimited ("{", "}", true);
    }

    // implements GrammarParser.SupportsImports, must be public
    public void resolveImports (URIRuleResolver resolver) {
        dbg ("resolving JSGF rules for grammar: <" + _grammar.getProperty ("name") + ">");

        for (Enumeration e = _tRuleRefs.elements () ; e.hasMoreElements () ;) {
            RuleRef ruleRef = (RuleRef) e.nextElement ();
            String name = ruleRef.getName ();
            // A rule defined in this grammar wins over any import of the same name.
            if (null != _grammar.getRuleExpansion (name)) continue;
            dbg ("resolving rule: <" + name + ">");

            boolean handled = false;
            // search in imports
            for (Enumeration ei = _tImports.keys () ; ei.hasMoreElements () ; ) {
                String importName = (String) ei.nextElement ();
                String grammarName = getGrammarName (importName);
                String ruleName = getRuleName (importName);
                // check if this import has the rule we're looking for
                if (ruleName.compareTo (name) == 0) {
                    URIRuleRef objToBeLinked = new URIRuleRef (grammarName + "#" + ruleName, getMediaType ());
                    // The imported rule is added as a private rule of this grammar that points at
                    // the import.
                    _grammar.setRule (name, objToBeLinked, false);
                    // we've added the imported reference here
                    handled = true;
                    break;
                }
            }

            // Wildcard imports such as <a.b.*> are tried only when a resolver is given, and linked
            // only when it finds both the grammar and the rule.
            if (! handled && null != resolver) {
                // look for a wildcard import whose grammar defines the rule
                for (Enumeration ei = _tImports.keys () ; ei.hasMoreElements () ; ) {
                    String importName = (String) ei.nextElement ();
                    String grammarName = getGrammarName (importName);
                    String ruleName = getRuleName (importName);
                    if (0 != ruleName.compareTo ("*")) continue;
                    URIRuleRef objToBeLinked = new URIRuleRef (grammarName + "#" + name, getMediaType ());
                    Grammar grammar = resolver.resolveGrammar (_grammar, objToBeLinked);
                    if (null != grammar && null != resolver.resolveRule (grammar, objToBeLinked)) {
                        _grammar.setRule (name, objToBeLinked, false);
                        handled = true;
                        break;
                    }
                }
            }
        }
    }

    static String getGrammarName (String name) {
        // Splits at the last dot: "a.b.rule" gives grammar "a.b" and rule "rule"; a name without a
        // dot has no grammar part.
        int dot = name.lastIndexOf ('.');
        if (dot < 0) {
			return null;
		} else {
			return name.substring (0, dot);
		}
    }

    static String getRuleName (String name) {
        int dot = name.lastIndexOf ('.');
        if (dot < 0) {
			return name;
		} else {
			return name.substring (dot + 1);
		}
    }
}
