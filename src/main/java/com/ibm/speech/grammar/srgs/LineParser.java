package com.ibm.speech.grammar.srgs;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

// =========================================================================
//
// Base class of the parsers. 
//
// =========================================================================

class LineParser {
    /**
     * Null until parserInit runs; the protected no-argument constructor leaves it null, so a
     * subclass must call parserInit before any read.
     */
    LineNumberReader reader=null;
    boolean ended = false;
    /**
     * Also the read-ahead limit passed to mark, so lookahead in peek(String), next(String) and
     * getKeyword must stay within this many characters before reset.
     */
    int bufLen = 100;
    /**
     * Scratch space for single-character reads; only buf[0] is used.
     */
    char buf[] = new char[bufLen];
    /**
     * Text collected for the token being read; getKept and clearKept empty it.
     */
    StringBuffer kept = new StringBuffer();

    protected LineParser() {

    }

    public LineParser(Reader reader, int bufLen) {
        parserInit(reader, bufLen);
    }

    void parserInit(Reader  reader, int bufLen) {
        // An existing LineNumberReader is used as is, so its line count carries over; any other
        // reader is wrapped.
        if (reader instanceof LineNumberReader)
            this.reader = (LineNumberReader) reader;
        else
            this.reader = new LineNumberReader(reader);

        this.bufLen = bufLen;
        buf = new char[this.bufLen];
    }

    public boolean isEOF() {
	return ended;
    }

    public int getLineNumber() {
        // LineNumberReader restores its count on reset, so lookahead does not advance the line
        // number.
        return reader.getLineNumber();
    }

    /**
     * Returns 0 at end of input and sets ended; callers that stop on 0 cannot tell a NUL character
     * in the text from the end.
     */
    char peek() throws IOException {
        reader.mark(1);
        if (reader.read(buf, 0, 1)> 0) {
            reader.reset();
            return buf[0];
        }
        ended = true;
        return 0;
    }

    /**
     * Same as peek but consumes the character.
     */
    char next() throws IOException {
        if (reader.read(buf, 0, 1)>0) {
           return buf[0];
        }
        ended = true;
        return 0;
    }
    
    // return next character AND keep it in the buffer
    char keep() throws IOException {
        // The 0 returned at end of input is not stored, so kept only ever holds characters that
        // were read.
        char c = next();
        if (c != 0)
            kept.append(c);
        return c;
    }

    boolean peek(String test) throws IOException {
        reader.mark(bufLen);
        int len = test.length();
        for (int i = 0; i < len; i++) {
            if (reader.read(buf, 0, 1)>0) {
                if (buf[0] != test.charAt(i)) {
                    reader.reset();
                    return false;
                }
            } else {
                reader.reset();
		ended = (0 == i); // nothing left to read
                return false;
            }
        }
        reader.reset();
        return true;
    }

    /**
     * Like peek(String), except that a full match is consumed because there is no reset at the
     * end; a mismatch or early end rewinds.
     */
    boolean next(String test) throws IOException {
        reader.mark(bufLen);
        int len = test.length();
        for (int i = 0; i < len; i++) {
            if (reader.read(buf, 0, 1)>0) {
                if (buf[0] != test.charAt(i)) {
                    reader.reset();
                    return false;
                }
            } else {
                reader.reset();
		ended = (0 == i); // nothing left to read
                return false;
            }
        }
        return true;
    }

    // match the literal AND keep it in the buffer
    boolean keep(String s) throws IOException {
        // Only a complete match is recorded, so a failed attempt adds nothing to kept.
        if (next(s)) {
            kept.append(s);
            return true;
        } else 
            return false;
    }

    boolean haveKept() {
        return kept.length() > 0;
    }

    void putKept(String s) {
        kept.append(s);
    }

    /**
     * Each call returns only what was kept since the previous getKept or clearKept.
     */
    String getKept() {
        String s =  kept.toString();
        clearKept();
        return s;
    }

    /**
     * True when c occurs anywhere in s.
     */
    static boolean in(char c, String s) {
        return s.indexOf(c)>=0;
    }

    boolean isSpaceChar(char c) {
        return Character.isWhitespace(c);
    }

    /**
     * No character is special here, so bare terminals end only at whitespace or end of input;
     * subclasses may override this.
     */
    boolean isSpecialChar(char c) {
        return false;
    }

    void clearKept() {
        kept = new StringBuffer();
    }

    void skip() throws IOException {
        while(true) {
            if (isSpaceChar(peek()))
                next();
            else if (next("//")) {
                // A line comment is consumed through its newline, or to the end of input.
                char c = next();
                while (c != 0 && c!='\n')
                    c = next();
            }
            else if (next("/*")) {
                char c = peek();
                // An unterminated block comment consumes the rest of the input.
                while (c != 0 && !next("*/"))
                    c = next();
            }
            else
                break;
        }
    }

    boolean peekSpecial() throws IOException {
        char c = peek();
        // End of input (0) counts as a boundary, so getTerminal's loop stops there.
        return ((c == 0) | isSpaceChar(c) | isSpecialChar(c));
    }

    boolean getLiteral(String s) throws IOException {
        skip();
        // Unlike getKeyword, no boundary is required after the literal.
        return next(s);
    }

    boolean getKeyword(String s) throws IOException {
        skip();
        reader.mark(bufLen);
        int len = s.length();
        for (int i = 0; i < len; i++) {
            if (reader.read(buf, 0, 1)>0) {
                if (buf[0] != s.charAt(i)) {
                    reader.reset();
                    return false;
                }
            } else {
                reader.reset();
                ended = (0 == i); // nothing left to read
                return false;
            }
        }
        // The keyword must be followed by a whitespace character, which is consumed with it:
        // "public x" matches "public", while "publicx" rewinds and fails.
        if (reader.read(buf, 0, 1)>0) {
            if (isSpaceChar(buf[0]))
                return true;
            else {
                reader.reset();
                return false;
            }
        } else {
            // Keyword text that reaches the very end of input still fails, and ended is set.
            reader.reset();
            ended = true;
            return false;
        }
    }

    String getDelimited(String start, String end, boolean newlineok) throws IOException {
        skip();
        // Nothing beyond the skipped space is consumed unless start is present.
        if (peek(start)) {
            next(start);
            char c;
            do {
                if (peek(end)) {
                    next(end);
                    // Text already in kept before the call becomes a prefix of the result.
                    return getKept();
                }
                else {
                    // A backslash is dropped and the character after it is kept unchecked, so it
                    // may be the end delimiter or a newline; with quote delimiters, the input
                    // "a\"b" gives a"b.
                    if (peek("\\")) {
                        next(); //drop it
                        c = keep();
                    }
                    else {
                        c = keep();
                        // An unescaped newline aborts with null when newlineok is false; the
                        // characters read so far stay consumed.
                        if ((c == '\n') && (!newlineok)) {
                            clearKept();
                            return null;
                        }
                    }
                }
            } while (c != 0);
        }
        // Reached when start is absent or input ends before end; returns null with kept cleared.
        clearKept();
        return null;
    }

    String getDelimited(String end, boolean newlineok) throws IOException {
        // Same as the other overload, but collecting starts straight after skip with no opening
        // delimiter.
        skip();
        char c;
        do {
            if (peek(end)) {
                next(end);
                return getKept();
            }
            else {
                if (peek("\\")) {
                    next(); //drop it
                    c = keep();
                }
                else {
                    c = keep();
                    if ((c == '\n') && (!newlineok)) {
                        clearKept();
                        return null;
                    }
                }
            }
        } while (c != 0);
        clearKept();
        return null;
    }

    String getTerminal() throws IOException {
        skip();
        // A quoted terminal may contain whitespace; the quotes are not part of the result.
        String x= getDelimited("\"", "\"", false);
        if (x != null)
            return x;
        // Otherwise a bare word is collected up to whitespace, a special character or end of
        // input; null means there was nothing to collect.
        while (!peekSpecial())
            keep();

        if (haveKept())
            return getKept();
        else
            return null;
    }

};
