/*
 * Declares a package-private abstract compiler whose four compile methods turn their inputs, with
 * an options int, into byte arrays; getMessages returns message strings.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.Grammar;

abstract class Compiler {

    abstract byte[] compile(Grammar grammar, int options);

    abstract byte[] compileTrio(BGFData.trio t, int options);

    abstract byte[] compile3(int header[], int tokens[], byte pool[], int options);

    abstract byte[] compile(byte input[], int options);

    abstract String getMessages()[];
}
