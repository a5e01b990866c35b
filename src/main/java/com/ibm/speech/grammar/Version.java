package com.ibm.speech.grammar;

/** Version holds the compiler build number: the project's version in pom.xml. */
class Version
{
	static final String version = "1.0.0";
}
