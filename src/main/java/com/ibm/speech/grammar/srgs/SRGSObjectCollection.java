package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;

/*
 * Public collection of SRGSObjects such as OneOf and Item.
 */
public interface SRGSObjectCollection
{
	public int size();
	public SRGSObject[] getSRGSObjectsArray();
	/**
	 * RuleParser casts every element of a OneOf to Item.
	 */
	public Enumeration getSRGSObjects();
}
