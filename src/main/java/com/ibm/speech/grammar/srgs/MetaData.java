/*
 * Stores metadata strings in a two-level table keyed first by type and then by name; setMetaValue
 * creates a type's inner table on first use, and the getters return empty arrays or null for
 * unknown or null keys.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.Hashtable;

public class MetaData {

    // type -> name -> value    
    private Hashtable _types = new Hashtable();


    /**
     * The order follows Hashtable key enumeration and is not defined.
     */
    public String[] getMetaTypes() {
        return intoArray(_types);
    }


    public String[] getMetaNames(String type) {
        if (null == type) 
            return new String[0];

        Hashtable names = (Hashtable) _types.get(type);
        if (null == names)
            return new String[0];

        return intoArray(names);
    }

    public String getMetaValue(String type, String name) {
        if (null == type || null == name) 
            return null;

        Hashtable names = (Hashtable) _types.get(type);
        if (null == names)
            return null;

        return  (String) names.get(name);
    }

    public void setMetaValue(String type, String name, String value) {
        // Hashtable rejects null keys and values, so a null type, name or value throws
        // NullPointerException here.
        Hashtable names = (Hashtable) _types.get(type);
        if (null == names) {
            names = new Hashtable();
            _types.put(type, names);
        }
        // A repeated name overwrites the earlier value.
        names.put(name, value);
    }

    private String[] intoArray(Hashtable ht) {
        String[] ss = new String[ht.size()];
        int i=0;
        // The array is sized from size(), so the enumeration fills it exactly.
        for (Enumeration e = ht.keys(); e.hasMoreElements();) {
            ss[i++] = (String) e.nextElement();
        }
        return ss;        
    }
}
