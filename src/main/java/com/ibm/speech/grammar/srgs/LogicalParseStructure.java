/*
 * Records the rule expansions met while parsing on a stack and rebuilds a flat text form of the
 * parse from it. toString pops entries newest first: leading Tag entries, then one expansion whose
 * type decides how many further entries belong to it. A RuleRef and a OneOf each take one more
 * entry, and an Item takes its minimum repeat count times its size. getTags instead walks the
 * stack without popping. getPosition and setPosition let a caller save the stack height and later
 * cut back to it.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public class LogicalParseStructure {

    /*
     * Stack of the rule expansions recorded while parsing.
     */
    
    Stack _stack = null;

    /* package */LogicalParseStructure() {
        // Raw Stack of RuleExpansion entries, newest on top.
        _stack = new Stack();
    }

    public String toString() {

        // Popping consumes the stack, so save a copy and restore it afterwards
        Stack stack = (Stack) _stack.clone();
        String s = "";
        // For example, bottom to top [Token one, Tag x] gives the tag's rendering, a comma, then
        // one in quotes; an empty stack makes next return null and the result is "".
        RuleExpansion re = this.next();
        while (re instanceof Tag) {
            s += toString((Tag) re);
            s += ',' ;
            re = this.next();
        }

        s += toString(re); // Last one is not a Tag
        this._stack = stack; // Restore stack
        return s;
    }

    public String[] getTags() {

        Vector v = new Vector();
        // Enumerates from the bottom of the stack, so the reverse below puts the most recently
        // pushed tags first; a Tag contributes its tag text and any other entry its SI tag, if it
        // has one.
        for (Enumeration e = _stack.elements(); e.hasMoreElements();) {
            RuleExpansion re = (RuleExpansion) e.nextElement();
            if (re instanceof Tag) {
                v.addElement(((Tag) re).getTag());
            } else {
                String si = re.getSITag();
                if (null != si)
                    v.addElement(si);
            }
        }
        Collections.reverse(v);

        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;

    }

    private RuleExpansion next() {
        // pop gives null on an empty stack, which every toString overload renders as "", ending
        // the loops that stop on an empty result.
        return pop();
    }

    private String toString(RuleExpansion re) {

        if (null == re)
            return "";

        if (re instanceof RuleRef)
            return toString((RuleRef) re);
        if (re instanceof Token)
            return toString((Token) re);
        if (re instanceof Tag)
            return toString((Tag) re);
        if (re instanceof Item)
            return toString((Item) re);
        if (re instanceof OneOf)
            return toString((OneOf) re);

        // An entry of any other type absorbs the following entries, comma-joined, until one
        // renders as empty or the stack runs out.
        String s = "";
        int i = 0;
        dbg("Unknown");
        while (true) {
            String r = toString(next());
            if (r.length() == 0)
                break;
            if (0 != i)
                r = ',' + r;
            s = s.concat(r);
            i++;
        }

        return s;
    }

    private String toString(RuleRef re) {
        // A special rule reference pops nothing and renders as nothing.
        if (re instanceof SpecialRuleRef) // Special Rule
            return ""; // Just return an empty string

        // For example, a reference named digits whose next entry is the token one renders as
        // $digits["one"]; a URI reference with media type M renders as $<name>~<M>[...].
        String s = "$".concat(re.getName());
        if (re instanceof URIRuleRef) {
            s = "$<".concat(re.getName()).concat(">");
            String mediaType = ((URIRuleRef) re).getMediaType();
            if (null != mediaType)
                s = s.concat("~").concat("<" + mediaType + ">");
        }
        return s.concat("[").concat(toString(next())).concat("]").concat(siTag(re));
    }

    private String toString(Token re) {
        String s = "\"".concat(re.getText()).concat("\"");
        return s.concat(siTag(re));

    }

    private String toString(Tag re) {
        String s = re.toString();
        if (!s.startsWith("{!"))
            return "{!".concat(s).concat("!}");
        else
            return s;
    }

    private String toString(Item re) {
        String s = "";
        int size = re.size();
        Vector v = new Vector();
        int min = re.getMinRepeat();
        dbg("Item : " + re);
        // Pops min repeat times size entries: with min 2 and size 1, two entries are taken; with
        // min 0, none are.
        for (int i = 0; i < min; i++)
            for (int j = 0; j < size; j++) {
                String r = toString(next());
                // Empty renderings are dropped so that no stray commas appear.
                if (null != r && r.length() > 0)
                    v.addElement(r);
            }

        int i = 0;
        for (int j = 0; j < v.size(); j++) {
            String r = (String) v.elementAt(j);
            if (0 != i) {
                if (0 != r.length())
                    r = ',' + r;
            }
            s = s.concat(r);
            i++;
        }
        return s.concat(siTag(re));

    }

    private String toString(OneOf re) {
        // A OneOf owns exactly one following entry, the chosen alternative.
        return toString(next()).concat(siTag(re));
    }

    private String siTag(RuleExpansion re) {
        // Returns a comma followed by the SI tag rendered as a Tag, or "" when there is no SI
        // literal.
        String siLit = re.getSITag();
        if (null == siLit)
            return "";
        else
            return ",".concat(toString(new Tag(siLit)));
    }

    void push(RuleExpansion re) {
        _stack.push(re);
        String n = re.getClass().getName();
        // Height after the push, used only in the log line.
        int size = getPosition();
        int ldi = n.lastIndexOf('.');
        if (ldi >= 0)
            n = n.substring(ldi + 1);

        dbg("Pushed `" + n + "` - '" + re + "' @ " + size + "#" + re.hashCode());
    }

    RuleExpansion pop() {
        try {
            RuleExpansion re = (RuleExpansion) _stack.pop();
            String n = re.getClass().getName();
            int size = getPosition();
            int ldi = n.lastIndexOf('.');
            if (ldi >= 0)
                n = n.substring(ldi + 1);

            // size + 1 is the height before this pop, matching the height push logged for the same
            // entry.
            dbg("Popped `" + n + "` - '" + re + "' @ " + (size + 1) + "#" + re.hashCode());
            return re;
        } catch (EmptyStackException e) {
            // An empty stack gives null rather than an exception.
            return null;
        }
    }

    int getPosition() {
        return _stack.size();
    }

    void setPosition(int pos) {
        // Vector.setSize drops entries above pos and pads with nulls if pos exceeds the current
        // height.
        _stack.setSize(pos);
    }

    static void dbg(String msg) {
        dbg(".LPS", msg);
    }

    static void dbg(String tag, String msg) {
        // All logging goes through RuleParser.dbgParse with the tag .LPS.
        RuleParser.dbgParse(tag, msg);
    }

}
