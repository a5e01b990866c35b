package com.ibm.speech.grammar.bgf;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** String pool. */
public class MemoryStringPool implements StringPool {

  /** String Pool. */
  StringBuffer _pool;
  /** Pool chunk size. */
  int _chunkSize;
  /** Index to Offset table. */
  int[] _idx2Offset;
  /** Table from Text to its indices in the pool. */ 
  Hashtable _hash2Idx; // HashTable< Text, int[]>
  /** Current count of strings in the pool. */
  int _count = 1;
  
  
  /**
   * The default chunk is 256 characters.
   */
  MemoryStringPool() {
    this( 256);
  }
  
  /**
   * Index 0 is reserved for the Nil string at offset 0, so real strings start at index 1.
   */
  MemoryStringPool( int chunkSize) {
    // Create the pool.
    _pool = new StringBuffer( chunkSize);
    // Add the 'Nil' string (offset 0)
    _pool.append('\0');
    // Set the chunk size
    _chunkSize = chunkSize;
    // Create the idx2Offset.
    _idx2Offset = new int[16]; // Initial index capacity
    _idx2Offset[0] = 0; // Add the 'Nil' string (offset 0)
    // Set the current index.
    _count = 1; // idx[0] used for the 'Nil' string
    // Create the hash to idx mapping.
    _hash2Idx = new Hashtable();
  }

  
  public /*StringIndex*/ int add( Text tx) throws StringPoolException {
    int idx;
    if ( null == tx || null == tx.getString()) {
      throw new StringPoolException("cannot add null string to the StringPool");

    } else {
      // Looking up first makes equal texts share one index.
      idx = getId( tx); // Get the hash
      if ( idx < 0) {
        // If not found add to the pool.
        idx = forceAdd( tx);
      }
    }
    return idx;
  }

  /**
   * This always appends, even if the same string is already pooled.
   */
  public int forceAdd( Text tx) throws StringPoolException {

    // Add the string in the pool.
    int idx = addToPool( tx.getString());
    // A NamespaceText is also mapped under its plain Text, but only when no plain entry exists, so
    // the first index for that string is kept.
    addToTable( tx, idx);

    // Also map the plain text of a namespaced text
    if ( tx instanceof NamespaceText) {
      // Get the string reference.
      Text raw = new Text( tx.getString());
      // Check if we already added a String without a prefix
      if ( !_hash2Idx.containsKey( raw)) {
        // If we did not get one already, point this raw value to the latest raw string
        addToTable( raw, idx); // Only add if entry does not exist, preserves base index
      }
    }
    return idx;
  }
  
  // /////////////////////
  // Internal Functions
  // //////////////////

  /** Add the String to the Pool.*/
  int addToPool( String str) throws StringPoolException {
    if ( null == str) throw new StringPoolException("cannot add null string to the StringPool");
    // Make sure we have enough rooms in the string buffer pool.
    int offset = _pool.length(); // next offset in pool.
    // Capacity grows by one chunk at a time.
    if ( (offset + str.length() + 1) > _pool.capacity()) {
      _pool.ensureCapacity( _pool.capacity() + _chunkSize);
    }
    // Add the string in the pool.
    _pool.append( str);
    _pool.append('\0');
    // Update index2offset mapping.
    if ( _idx2Offset.length <= _count) {
      // The index table doubles when full, e.g. 16 to 32.
      int length = _idx2Offset.length;
      int[] idx2Offset = new int[length + length];
      System.arraycopy( _idx2Offset, 0, idx2Offset, 0, length);
      Arrays.fill( idx2Offset, length, idx2Offset.length-1, -1);
      _idx2Offset = idx2Offset;
    }
    // The offset is taken before appending, and the returned index is _count before the increment.
    _idx2Offset[_count] = offset;
    _count++;
    return _count - 1; // Success, added in the pool.
  }
  /** Add the index to the table. */
  void addToTable( Text tx, int pos) {
    // Add the index to the table.
    int[] idxs = (int[])_hash2Idx.get( tx);
    // One key can hold several indices, because forceAdd and hash collisions can repeat a text.
    if ( null == idxs) {
      idxs = new int[1];
    } else {
      int[] newIdxs = new int[idxs.length + 1];
      System.arraycopy( idxs, 0, newIdxs, 0, idxs.length);
      idxs = newIdxs;
    }
    idxs[idxs.length-1] = pos; // Add the position
    _hash2Idx.put( tx, idxs);
  }

  // /////////////////////
  // Accessor Functions
  // //////////////////

  public /*StringIndex*/int getId( Text tx) throws StringPoolException {
    // Get the hash
    int[] idxs = (int[])_hash2Idx.get( tx);
    if ( null == idxs) {
      // Not Found
      return -1;
    } else {
      // Double check against the pool in case of hash collisions
      int offset, l;
      // The terminator is compared too, so "ab" does not match a pooled "abc".
      String str = tx.getString() + "\0";
      l = str.length();
      for ( int i = 0; i < idxs.length; i++) {
        if ( idxs[i] < _count) {
          // Found
          offset = _idx2Offset[idxs[i]];
          if ( _pool.substring( offset, offset+l).compareTo( str) == 0) return idxs[i];
        }
      }
    }
    return -1;
  }

  public String getString( /*StringIndex*/int idx) throws StringPoolException {
    if ( idx >= _count) {
      return null;
    }
    // Get the offset
    int offset = _idx2Offset[idx];
    int end;
    // end stops before the string's terminator. The last string ends one before the trailing '\0'.
    if ( idx == _count-1) end = _pool.length() - 1;
    else                  end = _idx2Offset[idx+1] - 1;
    return _pool.substring( offset, end);
  }
  public int getCount() {
    return _count;
  }
  
  public int getLength() { return _pool.length(); }

  public byte[] getBytes( String encoding) throws UnsupportedEncodingException {
    // The byte count depends on the encoding and can differ from getLength().
    return _pool.toString().getBytes( encoding);
  }
  
  public Enumeration strings() {
    // StringTokenizer drops empty tokens, so the Nil entry and empty strings are not enumerated.
    return new StringTokenizer( _pool.toString(), "\0");
  }
  
  public String[] getStrings() {
    // Limit -1 keeps empty tokens, so tokens[0] is the Nil entry and each index lines up with its
    // string.
    String[] tokens = _pool.toString().split( "\0", -1); // keeps the 'Nil' and empty strings at their indices
    String[] strings = new String[_count];
    for ( int i = 0; i < _count; i++) {
      strings[i] = tokens[i];
    }
    return strings;
  }
}
