package com.ibm.speech.grammar.srgs;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * SRGSObject is the base class of all SRGS XML document objects.
 */
public abstract class SRGSObject
		implements
			Comparable
{

	/**
	 * Equality is defined by compareTo. A ClassCastException from a mismatched type means not
	 * equal.
	 */
	public boolean equals(Object obj)
	{
		// objects of incompatible types compare as not equal
		if (this == obj)
			return true;
		try
		{
			return (0 == compareTo(obj));
		} catch (ClassCastException e)
		{
			return false;
		}
	}

	/**
	 * Default object compare implementation. Subclass may choose to overwrite
	 * this if there is a more suitable compare method.
	 * 
	 * 
	 * @see #compareTo
	 */
	public int compareTo(Object o)
	{
		// Throws ClassCastException for objects that are not SRGSObjects.
		return compareTo((SRGSObject) o);
	}

	/**
	 * Method compareTo.
	 * 
	 */
	public abstract int compareTo(SRGSObject obj);

	/**
	 * Generic string compare that allows null Strings and reports them as 'less
	 * than'
	 * 
	 * @see #compareTo 
	 */
	protected static int compareStrings(String s1, String s2)
	{
		// Null sorts before any string. Two nulls are equal.
		if (null == s1 || null == s2)
		{
			if (null == s1)
			{
				return null == s2 ? 0 : -1;
			}
			return 1;
		}
		return s1.compareTo(s2);
	}

	// XML TEXT UTILITIES
	/**
	 * Method toString.
	 */
	public abstract String toString();

	/**
	 * Visitor interface to print (serialize) the objects into XML representation
	 * of the objects.
	 * 
	 * 
	 * @return a Vector of lines.
	 */
	public abstract Vector print();

	// DEBUG AND OUTPUT UTILITIES

	static boolean _dbg = false;
	static PrintStream _ps = System.out;
	static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Presence of the property enables output, whatever its value.
	 */
	static
	{
		// enable debug output if com.ibm.speech.grammar.srgs.debug is set in
		// system properties.
		_dbg = System.getProperty("com.ibm.speech.grammar.srgs.debug") != null;
	}

	/**
	 * Method setLogStream.
	 * 
	 */
	static void setLogStream(OutputStream out)
	{
		// The stream autoflushes. Null restores System.out.
		if (null != out)
			_ps = new PrintStream(out, true);
		else
			_ps = System.out;
	}

	/**
	 * Method dbg.
	 * 
	 */
	static void dbg(String msg)
	{
		dbg("", msg);
	}

	/**
	 * Method dbg.
	 * 
	 */
	static void dbg(String name, String msg)
	{
		if (_dbg)
		{
			String time = formatter.format(new Date());
			// The name follows "grammar.srgs" directly, so callers pass names starting with ".".
			_ps.println(time + ": grammar.srgs" + name + " : " + msg);
		}
	}

	/**
	 * Method dbgx.
	 * 
	 */
	static void dbgx(String msg)
	{
		// No timestamp or newline is added.
		if (_dbg)
		{
			_ps.print(msg);
		}
	}
}
