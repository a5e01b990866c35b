/*
 * Lets an object put its text into a string pool and then write its token words.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;

public interface TokenWritable {
        public void poolText(StringPool symbolPool) throws StringPoolException;
	public int tokenCount();
	public void writeTokens(Token.TokenDataOutputStream os) throws IOException;
}
