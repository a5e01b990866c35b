/*
 * Stand-in for the native grammar compiler (VgCompiler), an engine library that
 * cannot be had here. It does not compile: it returns the BGF data it is handed
 * as one image in the machine's native byte order, and has no messages.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.Grammar;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class VgCompiler extends Compiler
{
	static VgCompiler make()
	{
		return new VgCompiler();
	}

	// 1 for a little-endian machine, 0 for a big-endian one
	static int nativeOrder()
	{
		return (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) ? 1 : 0;
	}

	byte[] compile(Grammar grammar, int options)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			grammar.write(out, null, options, 0, nativeOrder() == 1);
		}
		catch (Exception e)
		{
			return null;
		}
		return out.toByteArray();
	}

	byte[] compileTrio(BGFData.trio t, int options)
	{
		return compile3(t.header, t.tokens, t.pool, options);
	}

	byte[] compile3(int header[], int tokens[], byte pool[], int options)
	{
		ByteBuffer image = ByteBuffer.allocate(4 * (header.length + tokens.length) + pool.length);
		image.order(ByteOrder.nativeOrder());
		image.asIntBuffer().put(header).put(tokens);
		image.position(4 * (header.length + tokens.length));
		image.put(pool);
		return image.array();
	}

	byte[] compile(byte input[], int options)
	{
		return input;
	}

	String getMessages()[]
	{
		return null;
	}
}
