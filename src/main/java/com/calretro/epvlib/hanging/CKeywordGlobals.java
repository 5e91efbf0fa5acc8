/*
 * Plain holder of float weights, a threshold, a debug level and a version string, which the viewer
 * passes to CSeriesDescriptorXmlReader.GetKeywordLists.
 */
package com.calretro.epvlib.hanging;

/**
 * Global weights of a series description matcher list.
 */
public class CKeywordGlobals
{
	/**
	 * Starts empty, so logging it unread prints nothing instead of null.
	 */
	public String version = "";
	public float categoryWeight;
	public float wordConflict;
	public float wordExclusiveConflict;
	public float wordUnpaired;
	public float matchThreshold;
	public float originalDescriptionMatch;
	public float augmentedDescriptionMatch;
	public float nonKeywordUnpaired;
	public float nonKeywordMatch;
	public float wordWeight;
	public int debuglevel;
}
