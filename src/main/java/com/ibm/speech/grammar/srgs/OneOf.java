package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.Vector;

 /**
 * Collects Inputs that can match alone.
 */

public class OneOf extends RuleExpansion implements SRGSObjectCollection {
    /**
     * Collection of one of's items
     */
    
    private Vector _vItems; //invariant: _vItems!=null
    
    /**
     * Returns a new array each call. The Item objects themselves are shared.
     */
    public Item[] getItems() {
    	Item[] items= new Item[_vItems.size()];
    	_vItems.copyInto(items);
    	return items;
    }

    /**
     * Replaces all items. Unlike append, null elements are not rejected here.
     */
    public void setItems (Item[] items) {
    	_vItems = new Vector(items.length);
        for (int i=0; i<items.length; i++) {
             _vItems.addElement(items[i]);
        }
    }
    
    public void append (Item item) throws NullPointerException{
    	if (item==null)
    		throw new NullPointerException ("cannot append null Item");
    	_vItems.addElement(item);
    }
    
    public OneOf () {
        _vItems = new Vector();
    }
    
    public OneOf (Item[] items) {
    	setItems (items);
    }
    
    public OneOf (Item[] items, String langId) {
    	super (langId);
    	setItems (items);
    }
    
    public OneOf (OneOf o) {
        super(o);
        setItems(Item.arrayCopy(o.getItems()));
    }
    
    public RuleExpansion copy() {
    	return new OneOf (this);
    }
    
    public int compareTo (RuleExpansion r) {
        return compareTo ((OneOf) r);           
    }
    
    /**
     * Base fields are compared first, then the item count, then the items pairwise.
     * compareTo(RuleExpansion) throws ClassCastException for a non-OneOf.
     */
    public int compareTo (OneOf o) {
        int i = super.compareTo(o);
        if (0!=i) return i;
        
        Item[] items1 = this.getItems();
        Item[] items2 = o.getItems();
        i = items1.length - items2.length;
        for (int j=0; j<items1.length && 0 == i; j++)
                i = items1[j].compareTo(items2[j]);
        return i;
    }
     
 
    /**
     * Alternatives are joined with " | ". The whole set is parenthesized when there is more than
     * one, and reString() is appended, for example "(a | b)!en-US".
     */
    public String toString () {
    	StringBuffer sb = new StringBuffer ();
    	int j=0;

    	for (Enumeration e = _vItems.elements(); e.hasMoreElements();) {
    		if (j!=0) sb.append (" | ");
    		Item i = (Item) e.nextElement();
    		String itemString = i.toString();
    		if (i.size()>1 && !i.isAbsoluteItem(Token.class) && 1.0f == i.getWeight()) // a weight must open its alternative
    			itemString = "(" + itemString + ")";
    		sb.append (itemString);
    		j = 1;
    	}
    
        if (size()>1) {
            sb.insert (0, '(');
            sb.append (')');
        }
        return sb.toString() + reString();
    }
    

    
    /**This method prints out a XML equivalent of this OneOf construct.
     * @return A vector where each line of the XML is stored in different
     * elements. If one wants to print a one-of Construct one has to call
     * this method and iterate over the Vector to fetch each line. The
     * first element is the opening <code>one-of</code> tag and the last
     * one is <code>"&lt;/one-of&gt;"</code>.
     */
    public Vector print() {
        Vector vRet = new Vector ();
        String xml = "<one-of";

	if (getLangId()!=null)
	    xml = xml.concat(" xml:lang=\""+getLangId()+"\"");
	if (getSILiteral()!=null)
	    xml = xml.concat(" tag="+getQuotedSILiteral());
	
	xml = xml.concat(">");
	vRet.addElement(xml);
            
        for (Enumeration e=this._vItems.elements(); e.hasMoreElements();) {
            Item i = (Item) e.nextElement();
            Vector v = i.print();
            // Item lines are indented one level inside the one-of element.
            Grammar.addIndents (v, Grammar.getIndentValue());
            vRet.addAll(v);
        }
        
        vRet.addElement ("</one-of>");
        return vRet;
    }
    
    /** Gets size of the collection.  
     * @return Size of the collection.
     */
    public int size() {
    	return this._vItems.size();
    }
    
    public SRGSObject [] getSRGSObjectsArray() {
    	return getItems();
    }
    
    public Enumeration getSRGSObjects () {
    	return _vItems.elements ();
    }
}
