/*
 * Turns text in the SRGS ABNF form into a Grammar object, using the character-level reading
 * helpers inherited from LineParser (peek, next, keep, skip, getDelimited). parse() must run first
 * because it sets _grammar. It reads the "#ABNF" header line, then header declarations, and then
 * rule definitions until end of input, storing each rule in the grammar. Rule bodies are parsed
 * recursively: getAlternatives splits on "|", getSequence collects terms, and "[...]" or "(...)"
 * groups call back into getAlternatives. readMediaInfo takes a lighter path that reads only the
 * header line, and every error is thrown as GrammarParseException through syntaxError.
 */
package com.ibm.speech.grammar.srgs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

public class ABNFGrammarParser extends LineParser implements GrammarParser
{
    /**
     * Prefixes the sub-id with ".ABNFGrammarParser" and forwards to Grammar's debug output, so
     * every message from this parser shares one channel.
     */
    static void dbg(String subid, String s)
    {
        Grammar.dbg(".ABNFGrammarParser" + subid, s);
    }

    static void dbg(String s)
    {
        dbg("", s);
    }

    /**
     * Tag format applied by parse when the header holds no tag-format declaration.
     */
    private static String tagFormat = "semantics/1.0";

    /** the grammar format */
    static String mediaType = "application/srgs";

    /**
     * parse() stores this value as the grammar's "media-type" property.
     */
    public String getMediaType()
    {
        return mediaType;
    }

    public static String  getMediaTypeString  ()
    {
        return mediaType;
    }

    public String  getDefaultTagFormat()
    {
        return tagFormat;
    }

    /**
     * Reads only the header line. It returns null if parserInit throws an IOException or the text
     * does not start with "#ABNF". If an error is thrown after the MediaInfo is created, the
     * exception is swallowed and m is returned holding whatever fields were filled before the
     * failure.
     */
    public static MediaInfo readMediaInfo(Reader r)
    {
        ABNFGrammarParser p;
        MediaInfo m = null;
        dbg("Reading Media Info for ABNF");
        try {
            p = new ABNFGrammarParser();
            p.parserInit(r,100);
            m = new MediaInfo();
            try {
                if (!p.getHeader(m)) {
                    m = null;
                }
            }
            catch (GrammarParseException e) {
            }
        }
        catch (IOException e) {
        }
        dbg("Done with Media Info");
        return m;
    }

    /**
     * Filled by handleMetaData with each meta and http-equiv declaration, keyed by that prefix and
     * the name.
     */
    MetaData _metaData = new MetaData();
    public MetaData getMetaData()
    {
        return _metaData;
    }

    /**
     * Target of every declaration and rule definition. It stays null until parse assigns it.
     */
    Grammar _grammar = null;
    /**
     * The order matters: the header must come first, getHeader() also consumes all declarations,
     * and only then are rule definitions read. If getStatement finds no "$name" while input
     * remains, the cause is reported as "unexpected end of file".
     */
    public void parse(Grammar grammar, Reader r) throws java.io.IOException, GrammarParseException
    {
        dbg("Parsing file");
        _grammar = grammar;
        parserInit(r,100);
        _grammar.setProperty("media-type",getMediaType());
        getHeader();
        skip();
        while (!isEOF()) {
            if (!getStatement()) {
                syntaxError("unexpected end of file");
            }
            skip();
        }
        // Runs after all rules so that a tag-format declaration anywhere in the header takes
        // precedence over the default.
        if (null == _grammar.getTagFormat()) {
            _grammar.setTagFormat(getDefaultTagFormat());
        }
        dbg("Done Parsing");
    }

    /**
     * Always throws, so code after a call never runs. The reported line is getLineNumber() plus
     * one, and the column is always 0. The stack trace goes to the debug channel before the throw.
     */
    void syntaxError(String msg, String ruleName) throws GrammarParseException
    {
        GrammarParseException e = new GrammarParseException(ruleName,getLineNumber()+1, 0, msg);
        dbg("Syntax error: \'"+e.toString());
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        e.printStackTrace(out);
        String s = writer.toString();
        dbg(s);
        throw e;
    }
    void syntaxError(String msg) throws GrammarParseException
    {
        syntaxError(msg, null);
    }

    /**
     * Accepts "#ABNF", one space, a version token and an optional encoding, then ";" and only
     * spaces up to the newline. For example, "#ABNF 1.0 UTF-8;" gives version "1.0". It returns
     * false when the "#ABNF" keyword is absent.
     */
    boolean getHeader(MediaInfo m) throws java.io.IOException, GrammarParseException
    {
        char c;
        if (next("#ABNF")) {
            m.mediaType = getMediaTypeString();
            if (isSpaceChar(peek())) {
                next();
                // The version token ends at a space, a ';' or the '\0' end marker.
                for (c=peek(); c!='\0' && !isSpaceChar(c) && c!=';'; c=peek()) {
                    keep();
                }
                if (haveKept())
                    m.version = getKept();
            }
            if (isSpaceChar(peek())) {
                next();
                // The encoding runs until peekSpecial reports a special character.
                while (!peekSpecial()) {
                    keep();
                }
                if (haveKept()) m.charEncoding = getKept();
            }
            // swallow the rest of the line until we see the semicolon
            for(c = next(); c!='\0' && c!=';'; c=next()) {
                // A newline reached before ';' means the header statement was never closed.
                if (c == '\n') {
                    syntaxError("ABNF header must be terminated by ; followed by a newline (missing semicolon)");
                }
            }
            // swallow the rest until the end of line
            for(c = next(); c!='\0' && c!='\n'; c=next()) {
                // After ';' only whitespace may follow on the same line.
                if (!isSpaceChar(c)) {
                    syntaxError("ABNF header must be terminated by ; followed by a newline (missing newline)");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Requires a header whose version is exactly "1.0", then loops over getDeclaration until
     * nothing more matches. The position where rule definitions begin is left to parse.
     */
    boolean getHeader() throws java.io.IOException, GrammarParseException
    {
        dbg("Reading Headers");
        MediaInfo m = new MediaInfo();
        if (!getHeader(m)) {
            // Mark and reset let the offending line be read for the error message without moving
            // the reader.
            reader.mark(bufLen);
            String s = reader.readLine();
            String msg = "expecting ABNF header statement instead of \'"+s+"\'";
            int n = (s == null) ? 0 : s.length();
            for (int i=0; i<n; i++) {
                // Any control character in that line makes the message generic instead of echoing
                // the text, for example when the input is binary.
                if (Character.CONTROL == Character.getType(s.charAt(i))) {
                    msg = "Invalid ABNF header statement";
                    break;
                }
            }
            reader.reset();
            syntaxError(msg);
            return true;            // never get here
        }
        // The comparison is exact text, so "1.00" or "1" is rejected.
        if (m.version==null || 0 != m.version.compareTo("1.0")) {
            syntaxError("Bad version in ABNF header");
        }
        skip();
        // keep getting declarations
        while (getDeclaration());
        return true;
    }

    // we have read the header.  Let's validate the rest
    boolean getDeclaration() throws java.io.IOException, GrammarParseException
    {
        String val;
        if (getKeyword("language")) {
            val = getDelimited(";",false);
            if (null == val)
                syntaxError("language declaration must be terminated by ;");
            else if (0 == val.length())
                syntaxError("missing language identifier in language declaration");
            dbg("language = "+val);
            // fails silently if dtmf
            if (!_grammar.isMode("dtmf")) {
                // not multi
                if (null!=_grammar.getLangId()) {
                    syntaxError("The ABNF header can contain only one language declaration. Additional declarations are not allowed");
                }
                _grammar.setLangId(val.trim());
            }
            else {
                // ignore language
            }
            return true;
        }

        if (getKeyword("mode")) {
            skip();
            val = getDelimited(";",false);
            // Trimming happens before the empty check, so "mode  ;" counts as a missing mode.
            if (null != val) val=val.trim();
            if (null == val)
                syntaxError("mode declaration must be terminated by ;");
            else if (0==val.length())
                syntaxError("missing mode in mode declaration");
            dbg("mode = "+val);
            // Duplicates are checked before the value, so a second mode declaration fails even if
            // its value is valid.
            if (null!=_grammar.getMode()) {
                // this is an error
                syntaxError("The ABNF header can contain only one mode declaration. Additional declarations are not allowed");
            }
            if ((0!=val.compareTo("voice")) && (0!=val.compareTo("dtmf"))) {
                syntaxError("mode can only be either 'voice' or 'dtmf'");
            }
            else
                _grammar.setMode(val);
            return true;
        }

        if (getKeyword("root")) {
            // The name comes back without its '$'. Null (no '$') and empty are both rejected.
            String ruleName = getNonterminal();
            if (null==ruleName || 0==ruleName.length()) {
                syntaxError("Invalid Characters in Root Rule Name");
            }
            if (!getLiteral(";")) {
                syntaxError("root declaration must be terminated by ;", ruleName);
            }
            dbg("root = "+ruleName);
            if (null!=_grammar.getRoot()) {
                syntaxError("The ABNF header can contain only one root declaration. Additional declarations are not allowed");
            }
            _grammar.setRoot(ruleName);
            return true;
        }

        if (getKeyword("tag-format")) {
            // The format is the text inside angle brackets, so "tag-format <semantics/1.0>;"
            // stores "semantics/1.0".
            String format = getURI();
            if (null==format) syntaxError("Invalid Characters in tag format declaration");
            if (!getLiteral(";")) syntaxError("tag-format declaration must be terminated by ;");
            dbg("tag-format = "+format);
            if (null!=_grammar.getTagFormat()) {
                // this is an error
                syntaxError("The ABNF header can contain only one tag format declaration. Additional declarations are not allowed");
            }
            _grammar.setTagFormat(format);
            return true;
        }

        if (getKeyword("base")) {
            String base = getURI();
            if (null==base) syntaxError("Invalid Characters in base URI declaration");
            if (!getLiteral(";")) syntaxError("base URI declaration must be terminated by ;");
            dbg("base = "+base);
            // base property set only in the first declaration
            if (null!=_grammar.getBaseURI()) {
                syntaxError("The ABNF header can contain only one base URI declaration. Additional declarations are not allowed");
            }
            _grammar.setBaseURI(base);
            return true;
        }
        // The URI and the optional "~<type>" are checked for syntax and logged. Nothing is stored
        // in the grammar.
        if (getKeyword("lexicon")) {
            String base = getURI();
            if (null==base) syntaxError("Invalid Characters in pronunciation lexicon declaration");
            String type = getURIType();
            if (!getLiteral(";")) syntaxError("pronunciation lexicon declaration must be terminated by ;");
            dbg("lexicon = "+base+"~"+type);
            return true;
        }

        if (getKeyword("meta")) {
            return handleMetaData("meta");
        }
        if (getKeyword("http-equiv")) {
            return handleMetaData("http-equiv");
        }
        // A tag left in the header, "{...}" or "{!{...}!}", becomes a global tag of the grammar
        // and must end with ';'.
        String tag = getTag();
        if (null != tag) {
            if (!getLiteral(";")) syntaxError("global SI Expressions must be terminated by ;");
            _grammar.addSITag(tag);
            return true;
        }
        return false;
    }

    /**
     * Parses the remainder of a declaration such as meta "author" is "someone"; and stores it as
     * (prefix, name, content). The name and content may each be in double or single quotes. Any
     * missing part is a syntax error.
     */
    boolean handleMetaData(String prefix) throws java.io.IOException, GrammarParseException
    {
        String name, content;
        String val;
        skip();
        if (peek("\"")) {
            val = getDelimited("\"","\"",false);
        }
        else {
            val = getDelimited("'","'",false);
        }
        name = val;
        if (null == val) {
            syntaxError("syntax error in name string in " + prefix + " declaration");
        }
        skip();
        if (next("is")) {
            // do nothing
        }
        else {
            syntaxError("missing keyword 'is' in " + prefix + " declaration");
        }
        skip();
        if (peek("\"")) {
            val = getDelimited("\"","\"",true);
        }
        else {
            val = getDelimited("'","'",true);
        }
        content = val;
        if (null == content) {
            syntaxError("missing content in " + prefix + " declaration");
        }
        skip();
        if (!next(";")) {
            syntaxError(prefix + " declaration must be terminated by ;");
        }
        _metaData.setMetaValue(prefix, name, content);

        // name cannot be null here because a null name has already thrown. The base URI is set
        // only if none is set yet.
        if (0==name.compareTo("base") && null!=_grammar && null == _grammar.getBaseURI()) {
            _grammar.setBaseURI(content);
        }
        return true;
    }

    // parse an abnf rule definition
    boolean getStatement() throws java.io.IOException, GrammarParseException
    {
        boolean publicFlag = false;
        if (getKeyword("public")) {
            publicFlag = true;
        }
        else {
            // this will do nothing because private is default
            getKeyword("private");
        }
        String ruleName = getNonterminal();
        if (ruleName == null) {
            // missing rule name
            return false;
        }
        if (0 == ruleName.length()) {
            syntaxError("Empty rule name in rule definition");
        }
        if (!getLiteral("=")) {
            syntaxError("equals sign '=' is missing in the rule definition", ruleName);
        }
        // check for special rule names
        if (ruleName.equals(SpecialRuleRef.NULL.getName()) ||
                ruleName.equals(SpecialRuleRef.VOID.getName()) ||
                ruleName.equals(SpecialRuleRef.GARBAGE.getName())) {
            syntaxError("Special Rule Name \'" + ruleName + "\' cannot be used as a Rule Name", ruleName);
        }
        RuleExpansion rule = null;

        // catch exception
        try {
            rule = getAlternatives();
        } catch (GrammarParseException e)
        {
            // Errors raised deep inside the expansion carry no rule name. This attaches the
            // enclosing rule's name while keeping any name already set.
            if(e.ruleName == null) e.ruleName=ruleName;
            // re-throw the exception
            throw e;
        }

        if (null == rule) {
            syntaxError("missing or invalid rule expansion in the rule definition", ruleName);
        }
        if (!getLiteral(";")) syntaxError("rule definitions must be terminated by ;", ruleName);

        _grammar.setRule(ruleName, rule, publicFlag);
        return true;
    }

    RuleExpansion getAlternatives() throws java.io.IOException, GrammarParseException
    {
        return getAlternatives(false);
    }

    // a list of sequences separated by or signs
    RuleExpansion getAlternatives(boolean singleBranch) throws java.io.IOException, GrammarParseException
    {
        OneOf oo = new OneOf();
        int nWeights = 0;

        do {
            Float weight = getWeight();
            if (singleBranch) {
                if (weight == null) {
                    // A branch without a weight after earlier weighted ones breaks the all-or-none
                    // rule.
                    if (nWeights > 0) { // can't mix
                        syntaxError("missing weights");
                    }
                }
                else {
                    // nWeights below the branch count means an earlier branch had no weight.
                    if (nWeights < oo.size()) {
                        syntaxError("weight must be specified for every item or none at all");
                    }
                }
            }
            Item a = getSequence();
            if (null == a) {
                return null;
            }
            if (null != weight) {
                // weights are allowed on the first expansion
                // or any other expansion in the one-of list
                // unless it is an alternatives with possibly
                // multiple expansions
                nWeights++;
                float w = weight.floatValue();
                if (w <= 0f) {
                    // this is a wierd case. we can handle weight = 0
                    // on items in a OneOf. we cannot handle it on
                    // the first branch because we don't create a OneOf
                    // unless there is more than one branch
                    if (w != 0f || !singleBranch) {
                        syntaxError("Weights should be greater than 0.0");
                    }
                    else {
                        // note: in the case of a top level rule expansion
                        // we need to create an item
                        // but in the case of a nested alternatives, we don't
                        a = itemize(SpecialRuleRef.VOID);
                    }
                }
                else {
                    a.setWeight(w);
                }
            }
            oo.append(a);
        } while (getLiteral("|"));
        // should there be a oneOf for only one item?
        if (oo.size() == 1) {
            return oo.getItems()[0];
        }
        // return a generic expansion
        return oo;
    }

    /**
     * Collects terms until a rule terminator. Each pass tries, in order: tag, language, SI
     * literal, [optional], (group), terminal, $<uri> reference and $rule reference. It returns the
     * filled Item, or null if nothing was collected or an unrecognised character is reached.
     * Language and SI literals modify the previous term instead of adding one, so they are errors
     * at the start.
     */
    Item getSequence() throws java.io.IOException, GrammarParseException
    {
        Item item = new Item();
        RuleExpansion alt;
        RuleExpansion exp, lastExp = null;
        URIRule uriRule;
        // get one or more expansion terms in a sequence
        while (true) {
            String token;
            exp = null;
            if ((token=getTag()) != null) {
                exp=new Tag(token);
            }
            else if ((token=getLang()) != null) {
                // don't need to keep this in the tree
                if (null != lastExp) {
                    // In dtmf mode the language id is read but dropped. The continue skips the
                    // repeat check as well.
                    if (!_grammar.isMode("dtmf")) {
                        lastExp.setLangId(token);
                    }
                    // ignore
                    continue;
                }
                else {
                    syntaxError("misplaced language identifier");
                }
            }
            else if ((token=getSILiteral()) != null) {
                // don't keep this in the tree
                if (null!=lastExp) {
                    // exp stays null, so the literal is stored on the previous term and nothing is
                    // appended.
                    lastExp.setSILiteral(token);
                }
                else {
                    syntaxError("misplaced SI Literal");
                }
            }
            else if (getLiteral("[")) {
                alt = getAlternatives();
                if (!getLiteral("]")) syntaxError("missing end square brackets ']'");
                // Optional content becomes an Item repeated 0 to 1 times. An empty "[ ]" yields
                // the special NULL rule instead.
                if (alt != null) {
                    Item i = itemize(alt);
                    i.setRepeats(0, 1);
                    exp = i;
                }
                else {
                    exp = SpecialRuleRef.NULL;
                }
            }
            else if (getLiteral("(")) {
                alt = getAlternatives();
                if (!getLiteral(")")) syntaxError("missing end parentheses ')'");
                if (alt == null) {
                    alt = SpecialRuleRef.NULL;
                }
                exp  = alt;
            }
            else if (null != (token = getTerminal())) {
                token = Token.normalizeToken(token);
                // In dtmf mode the words "star" and "pound" pass as they are. Any other token must
                // be one of the characters accepted by isDTMFTone, so "12" fails and must be
                // written "1 2".
                if (_grammar.isMode("dtmf") &&
                        !token.equalsIgnoreCase("star") &&
                        !token.equalsIgnoreCase("pound"))
                {
                    if (token.length()!=1) {
                        syntaxError("\"" + token + "\" is not a valid DTMF token. Sequence of DTMF symbols should be space-separated.");
                    }
                    if (!isDTMFTone(token))
                        syntaxError("\"" + token +"\" is not a valid DTMF tone");
                }
                exp = new Token(token);
            }
            else if (null != (uriRule = getURIRule())) {
                exp = new URIRuleRef(uriRule.uri, uriRule.mimeType);
            }
            else if (null != (token = getNonterminal())) {
                if (0 == token.length()) {
                    syntaxError("Empty rule name in rule reference");
                }
                if (token.equals(SpecialRuleRef.NULL.getName())) {
                    exp = SpecialRuleRef.NULL;
                }
                else if (token.equals(SpecialRuleRef.VOID.getName())) {
                    exp = SpecialRuleRef.VOID;
                }
                else if (token.equals(SpecialRuleRef.GARBAGE.getName())) {
                    exp = SpecialRuleRef.GARBAGE;
                }
                else {
                    exp = new RuleRef(token);
                }
            }
            else {
                // we are seeing an end token
                if (peekRuleTerminator()) {
                    if (item.size() == 0) {
                        return null;
                    }
                    else {
                        break;
                    }
                }
                return null;
            }

            // check for a repeat tag
            if (null!= exp) {
                Repeats r = getRepeats();
                if (null != r) {
                    // The term is wrapped only when a bound parsed, so "<3>" applies with m=-1 and
                    // n=3, while "<-5>" (both -1) leaves the term unchanged. Note that m is passed
                    // before n.
                    if (r.n >= 0 || r.m >= 0) {
                        float prob = Float.NaN;
                        if (null != r.prob) {
                            prob = r.prob.floatValue();
                        }
                        Item i = itemize(exp);
                        XMLGrammarParser.setRuleRepeat(i, r.m, r.n, prob);
                        exp = i;
                    }
                }
            }

            if (null != exp) {
                item.append(exp);
                lastExp = exp;
            }
        }
        return item;
    }

    /**
     * Characters that end a sequence. getNonterminal also stops a rule name at any of them, so a
     * name cannot contain '.', ':' or '-'.
     */
    boolean peekRuleTerminator() throws java.io.IOException
    {
        return (peek("|") || peek(";") || peek(")") || peek("<") || peek(".") || peek(":") || peek("-") || peek("]"));
    }

    /**
     * Reads "$" and then characters up to a special or terminator character, checking them with
     * validConstrainedName. It returns null when there is no '$' or when no character follows it.
     */
    String getNonterminal() throws java.io.IOException, GrammarParseException
    {
        skip();
        if (peek("$")) {
            next();
            while (!peekSpecial() && !peekRuleTerminator()) {
                keep();
            }
            if (haveKept()) {
                String s = getKept();
                if (null != s) {
                    boolean b = XMLGrammarParser.validConstrainedName(s);
                    if (!b) {
                        syntaxError("Invalid Characters in Rule Name");
                    }
                }
                return s;
            }
        }
        return null;
    }

    /**
     * Characters that end names, language ids and header tokens in this syntax.
     */
    boolean isSpecialChar(char c)
    {
        String specials = "$/<|?=(){[]\";!:*+";
        return LineParser.in(c, specials);
    }

    /**
     * Reads "/text/" as a float, so "/0.5/" gives 0.5. It returns null when no slash-delimited
     * text is present, and text that is not a number is a syntax error.
     */
    Float getWeight() throws java.io.IOException, GrammarParseException
    {
        String s = getDelimited("/", "/", false);
        if(s!=null) {
            Float f = null;
            try {
                f = new Float(s);
            }
            catch (NumberFormatException e) {
                syntaxError("Invalid characters in weights");
            }
            return f;
        }
        return null;
    }

    /**
     * Parses the text between the first and the last '/', so "0-3 /0.5/" gives 0.5. It returns
     * null with fewer than two slashes or if the text is not a number, without raising an error.
     */
    static Float getWeight(String s)
    {
        int start = s.indexOf("/");
        int end = s.lastIndexOf("/");
        if (-1 != start && -1 != end && start < end) {
            String ss = s.substring(start+1, end);
            if (null == ss) {
                return null;
            }
            Float f = null;
            try {
                f = new Float(ss);
            }
            catch (NumberFormatException e) {
                // this is an error
                f = null;
            }
            return f;
        }
        else {
            return null;
        }
    }

    /**
     * A repeat probability uses the same slash syntax as a weight.
     */
    static Float getProb(String s)
    {
        return getWeight(s);
    }

    /**
     * Parses the inside of "<...>" into bounds. -1 marks a bound that is absent or did not parse.
     * For example, "3" gives n=3, "2-5" gives m=2 and n=5, "2-" gives m=2 and n=-1, and "0-1
     * /0.6/" also sets prob to 0.6.
     */
    private class Repeats
    {
        int m=-1;
        int n=-1;
        Float prob = null;

        Repeats(String val) {
            String s = val.trim();
            int first = val.indexOf("/");
            if (-1!=first) {
                // Everything from the first '/' on is the probability, so only the part before it
                // is read for the bounds.
                s = val.substring(0,first).trim();
                prob = getProb(val);
            }
            first = s.indexOf("-");
            if (-1==first) {
                try {
                    n = Integer.parseInt(s);
                }
                catch (NumberFormatException e) {
                    n = -1;
                }
                return;
            }
            try {
                m = Integer.parseInt(s.substring(0,first));
            }
            catch (NumberFormatException e) {
                m = -1;
            }
            catch (IndexOutOfBoundsException e) {
                m = -1;
            }
            // For "-5" the text before '-' is empty, so m is -1 and n is never read.
            if (-1==m) return;
            try {
                n = Integer.parseInt(s.substring(first+1));
            }
            catch (NumberFormatException e) {
                n = -1;
            }
            catch (IndexOutOfBoundsException e) {
                n = -1;
            }
        }
    }

    Repeats getRepeats() throws java.io.IOException, GrammarParseException
    {
        // Returns null when no "<...>" follows, which leaves the term without repeats.
        String s = getDelimited("<", ">", true);
        if (null == s) return null;
        return new Repeats(s);
    }

    String getURI() throws java.io.IOException, GrammarParseException
    {
        String base;
        base = getDelimited("<", ">", false);
        return(null==base) ? null : base;
    }
    /**
     * Reads an optional "~<type>" after a URI. For example, "~<application/srgs+xml>" gives
     * "application/srgs+xml", and without a '~' the result is null.
     */
    String getURIType() throws java.io.IOException, GrammarParseException
    {
        String type = null;
        if (next("~")) {
            if (null==(type = getDelimited("<",">",false))) type = null;
        }
        return type;
    }
    /**
     * Holds the URI and the optional media type of a "$<...>" rule reference.
     */
    private class URIRule
    {
        String uri;
        String mimeType;
        URIRule(String uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }
    URIRule getURIRule() throws java.io.IOException, GrammarParseException
    {
        skip();
        // next() consumes only the '$', leaving "<...>" for getURI.
        if (peek("$<")) {
            next();
            String uri = getURI();
            String mimeType = getURIType();
            return new URIRule(uri, mimeType);
        }
        return null;
    }

    String getTag() throws java.io.IOException, GrammarParseException
    {
        String s;
        // The "{!{ ... }!}" form is tried first because "{" would otherwise match its opening.
        if (null!=(s = getDelimited("{!{", "}!}", true))) {
            return s;
        }
        return getDelimited("{", "}", true);
    }

    /**
     * Reads "!" followed by a language id, for example "!fr" gives "fr". It returns null when no
     * '!' is present or nothing follows it.
     */
    String getLang() throws java.io.IOException, GrammarParseException
    {
        skip();
        if (peek("!")) {
            next();
            while (!peekSpecial())
                keep();
            if (haveKept()) return getKept();
        }
        return null;
    }

    /**
     * After ':', a quoted string in double or single quotes must follow immediately, or a syntax
     * error is thrown. Without a ':' it returns null.
     */
    String getSILiteral() throws java.io.IOException, GrammarParseException
    {
        skip();
        if (peek(":")) {
            next();
            String s=null;
            if (peek("\"")) {
                s=getDelimited("\"","\"",false);
            }
            else if (peek("'")) {
                s=getDelimited("'", "'", false);
            }
            if (null==s) {
                syntaxError("SI Literals should be enclosed in quotes immediately following the colon");
            }
            return s;
        }
        return null;
    }

    /**
     * An Item is returned as the same object, so later calls such as setRepeats change that Item
     * directly. Any other expansion is wrapped in a new Item, and null stays null.
     */
    static Item itemize(RuleExpansion r)
    {
        Item i = null;
        if (null==r) {
            return i;
        }
        if (r instanceof Item) {
            i = (Item)r;
        }
        else {
            i = new Item();
            i.append(r);
        }
        return i;
    }

    /**
     * Only a single character among the digits, '*', '#' and uppercase A to D is accepted.
     * Lowercase letters fail.
     */
    static boolean isDTMFTone(String token)
    {
        if(token.length()!=1) return false;
        return LineParser.in(token.charAt(0),"0123456789*#ABCD");
    }
}
