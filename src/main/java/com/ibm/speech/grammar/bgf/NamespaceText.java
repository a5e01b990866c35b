/*
 * Text with an optional namespace: a namespace changes the hash code, and ordering and equality
 * compare the string first, then the namespace. Pooling adds this instance itself to the pool.
 */
package com.ibm.speech.grammar.bgf;

public class NamespaceText extends Text {

  /** Namespace (may be null). */
  protected String _namespace;
  public String getNamespace() { return _namespace; }
  
  // Constructors
  
  public NamespaceText( String namespace, String str) {
    super( str);
    _namespace = namespace;
    // With a null namespace the hash code inherited from Text is kept, so the text hashes like
    // plain text of the same string.
    if ( null != _namespace) {
      // Override hashcode
      final StringBuffer buf = new StringBuffer();
      buf.append( _namespace);
      buf.append( "::");
      buf.append( _str);
      _code = buf.toString().hashCode();
    }
  }
  
  public NamespaceText( String str) {
    this( null, str);
  }

  // Functions
  public void poolText( StringPool pool) throws StringPoolException {
    setId( pool.add( this));
  }

  public int compareTo( Text tx) {
    if ( tx instanceof NamespaceText) return compareTo( (NamespaceText)tx);
    else                              return 1; // Namespace text always bigger than simple text
  }

  public int compareTo( NamespaceText tx) {
    int result = super.compareTo( tx);
    if ( 0 != result) return result;

    // A null namespace sorts before any non-null one.
    if ( null == getNamespace()) {
      if ( tx.getNamespace() == null) return result; // 0
      else                            return -1;
    } else {
      if ( tx.getNamespace() == null) return 1;
      else                            return getNamespace().compareTo( tx.getNamespace());
    }
  }

  public boolean equals( Object obj) {
    if (this == obj) return true;
    // A plain Text with the same string is never equal to this.
    if (obj instanceof NamespaceText) {
      return ( 0 == compareTo( (NamespaceText)obj));
    }
    return false;
  }

}
