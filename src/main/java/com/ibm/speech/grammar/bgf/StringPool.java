package com.ibm.speech.grammar.bgf;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * A string pool allows a large number of strings to share the same memory in order to
 * reduce the memory requirements of processing large data sets.
 * 
 * Strings are hashed into a key and are assigned a unique code within the pool for
 * translations between the handle and the string.
 */
public interface StringPool {
	
	/**
	 * Add a new string to the pool and assign it an identifying number.
	 * 
	 * @param text The string to add to the pool or register a existing string.
	 * @return The ordinal identifying the string within the pool.
	 */
	public int add( Text text ) throws StringPoolException;
	
	
	/**
	 * Force the addition of a new string to the pool even if an equivalent string
	 * already exists.
	 * 
	 * @param text The string to add to the pool.
	 * @return The ordinal identifying the string within the pool.
	 */
	public int forceAdd( Text text ) throws StringPoolException;
	
	
	/**
	 * Get the unique code identifying a string within the context of this pool.
	 * 
	 * @param text The string object
	 * @return The unique code for the String.
	 */
	public int getId( Text text ) throws StringPoolException;
	
	
	/**
	 * Get the number of strings currently in the pool.
	 * @return The number of elements in the pool.
	 */
	public int getCount();
	
	
	/**
	 * Provide a boundary number for the number of strings in the pool. 
	 * @return The length of the pool.
	 */
	public int getLength();
	
	
	/**
	 * Convert a string to an array of bytes.
	 */
	public byte[] getBytes(String str) throws UnsupportedEncodingException;
	
	
	/**
	 * Returns an enumeration over the pool.
	 * @return An Enumeration over all the strings.
	 */
	public Enumeration strings();
	
	/**
	 * Return an array of strings.
	 * @return The array of strings in the pool.
	 */ 
	public String[] getStrings();

}
