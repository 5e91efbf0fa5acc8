/*
 * Holds one keyword category's word lists and weights as raw text, and the viewer keeps these in a
 * map keyed by string. clear resets every field so an instance can be reused.
 */
package com.calretro.epvlib.hanging;

/**
 * One keyword category of a series description matcher list, values kept as text.
 */
public class CKeywordListData
{
	public String wordWeightList = "";
	public String wordWeight = "";
	public String wordConflict = "";
	public String wordExclusiveConflict = "";
	public String wordUnpaired = "";
	public String synonymes = "";
	public String categoryWeight = "";
	public String wordList = "";

	/**
	 * Restores the same empty values the initialisers give, so a cleared instance equals a fresh
	 * one field by field.
	 */
	public void clear()
	{
		wordWeightList = "";
		wordWeight = "";
		wordConflict = "";
		wordExclusiveConflict = "";
		wordUnpaired = "";
		synonymes = "";
		categoryWeight = "";
		wordList = "";
	}

	/**
	 * Builds a one-line summary for logging, wordList first, which is not the declaration order.
	 */
	@Override
	public String toString()
	{
		return "words=" + wordList + " weightList=" + wordWeightList + " weight=" + wordWeight + " conflict=" + wordConflict
			+ " exclusiveConflict=" + wordExclusiveConflict + " unpaired=" + wordUnpaired + " synonymes=" + synonymes
			+ " categoryWeight=" + categoryWeight;
	}
}
