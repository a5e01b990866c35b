/*
 * Holds compiler service settings as a two-layer Properties lookup. The constructor builds the
 * defaults from the compiler.properties class-path resource with system properties laid over it,
 * and init then gives any setting that is still missing a built-in value. set writes only to the
 * top layer, while the typed getters read through both layers. enumerate lists the names under the
 * service prefixes, and getCompilerFlags packs the eight compiler.* booleans into one bit mask.
 */
package com.ibm.speech.grammar;

import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** IBMCompilerConfig tracks the configuration for a compiler service. */
class IBMCompilerConfig
{
    /**
     * Top layer holding values from set and init; a lookup that misses here falls through to the
     * default layer built in the constructor.
     */
    private Properties properties;

    /** configuration file properties name */
    private static final String PROPERTIES = "compiler.properties";

    /** Create a configuration  */
    IBMCompilerConfig()
    {
	// getSystemResourceAsStream returns null when the resource is absent, which selects the
	// system-properties-only branch below.
	InputStream propertyStream = 
	    ClassLoader.getSystemResourceAsStream(PROPERTIES);
	Properties defaultProperties = null;
	if (propertyStream != null)
	{
	    try
	    {
		defaultProperties = new Properties();
		defaultProperties.load(propertyStream);
		// Copying system properties in after loading the file lets a system property override a
		// file entry with the same name.
		defaultProperties.putAll(System.getProperties());
	    }
	    catch (Exception e)
	    {
		// A load failure drops any entries already read and uses the system properties alone.
		defaultProperties = System.getProperties();
	    }
	    finally
	    {
		try { propertyStream.close(); } catch (java.io.IOException e) {}
	    }
	}
	else
	{
	    defaultProperties = System.getProperties();
	}

	// With the defaults passed to the constructor, set changes only this layer and getProperty
	// falls back to the defaults.
	this.properties = new Properties(defaultProperties);
        init();
    }

    /** Initialize default properties */
    void init()
    {
        // init sets a key only when it is absent from both layers, so a value from the resource
        // file or a system property wins over these built-in values.
        init("IBMCompilerService.addOptionsToStream", "false");
        init("IBMCompilerService.autoUseTags",        "true");

        init("IBMCompilerService.checkDuplicateTempRules", "true");

        init("IBMCompilerService.activatePublicRules", "false");

        init("compiler.equalizeArcs",      "false");
        init("compiler.equalizeSentences", "false");
        init("compiler.useNullArcs",       "false");
        init("compiler.useAnnotations",    "false");
        init("compiler.useTranslations",   "false");
        init("compiler.perplexity",        "false");
        init("compiler.keepTags",          "false");
        init("compiler.addParseTags",      "false");

        init("decoder.phraseHalt" ,             "false");
        init("decoder.phraseNoHalt",            "false");
        init("decoder.phraseAllowSilences",     "false");
        init("decoder.phraseShowSilences",      "false");
        init("decoder.phraseNoSilences",        "false");
        init("decoder.phraseSilences",          "false");
        init("decoder.phraseAllowInsertions",   "false");
        init("decoder.phraseShowInsertions",    "false");
        init("decoder.phraseNoInsertions",      "false");
        init("decoder.phraseInsertions",        "false");
        init("decoder.phraseNormalize",         "false");
        init("decoder.phraseDontNormalize",     "false");
        init("decoder.phraseConstProbabilities","false");
    }

    /** Set property value */
    void set(String name, String value)
    {
	properties.setProperty(name, value);
    }

    /** Sorted list of properties */
    Enumeration enumerate()
    {
	Vector      v = new Vector();
	// propertyNames walks both layers, so names from the defaults and from set both appear, each
	// once; only names with one of these prefixes are kept.
	Enumeration names = properties.propertyNames();
	while (names.hasMoreElements())
	{
	    String name = (String)names.nextElement();

	    if (name.startsWith("compiler.")||
		name.startsWith("decoder.")||
		name.startsWith("CompilerService.")||
		name.startsWith("IBMCompilerService.")||
			name.startsWith("com.ibm.speech.grammar."))

		v.addElement(name);
	}
	Collections.sort(v);

	return v.elements();
    }

    /** Initialize missing property to value */
    void init(String name, String value)
    {
	String str = getString(name);
	if (null == str)
	    set(name, value);
    }

    /** Get compiler flags property */
    int getCompilerFlags()
    {
            // Each true setting adds its own bit; for example, equalizeArcs and keepTags both true
            // give 0x01 | 0x40 = 0x41.
            int flags = 0;

            if (getBoolean("compiler.equalizeArcs"))
                flags |= 0x01;
            if (getBoolean("compiler.equalizeSentences"))
                flags |= 0x02;
            if (getBoolean("compiler.useNullArcs"))
                flags |= 0x04;
            if (getBoolean("compiler.useAnnotations"))
                flags |= 0x08;
            if (getBoolean("compiler.useTranslations"))
                flags |= 0x10;
            if (getBoolean("compiler.perplexity"))
                flags |= 0x20;
            if (getBoolean("compiler.keepTags"))
                flags |= 0x40;
            if (getBoolean("compiler.addParseTags"))
                flags |= 0x80;

            return flags;
    }

    /** Get decoder flags property */
    int getDecoderFlags()
    {
            int flags = 0;

            return flags;
    }

    /** Retrieve a String property */
    String getString(String name, String defaultValue)
    {
	String  value = properties.getProperty(name);
	
	return (value != null) ? value : defaultValue;
    }

    /** Retrieve a String property */
    String getString(String name)
    {
	return getString(name, null) ;	
    }

    /** Retrieve a boolean property */
    boolean getBoolean(String name, boolean defaultValue)
    {
	String  value = properties.getProperty(name);
	
	// Only the text true, in any case, gives true; any other value, such as yes, gives false, and
	// the default is used only when the key is missing.
	return (value != null) ? value.equalsIgnoreCase("true") : defaultValue;
    }

    /** Retrieve a boolean property */
    boolean getBoolean(String name)
    {
	return getBoolean(name, false);
    }

    /** Test a property: set at all if value is null, otherwise equal to value */
    boolean getBoolean(String name, String value)
    {
	String prop = getString(name);

	// With a null value this tests whether the key is set at all; otherwise it needs an exact,
	// case-sensitive match.
	return (value == null) ? (prop != null) : value.equals(prop); 		
    }

    /** Retrieve an int property */
    int getInt(String name, int defaultValue)
    {
	int value = defaultValue;

	String  str = properties.getProperty(name);
	
	// A value that is not an integer makes Integer.parseInt throw NumberFormatException, which is
	// not caught here.
	if (str != null)
	    value = Integer.parseInt(str);

	return value;
    }
}
