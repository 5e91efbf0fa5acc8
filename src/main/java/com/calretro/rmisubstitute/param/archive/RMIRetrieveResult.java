/*
 * Collects two growing lists of message strings, one for successes and one for skips, which
 * callers fill through the add methods and read back through the getters.
 */
package com.calretro.rmisubstitute.param.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RMIRetrieveResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	List<String> successMessages = new ArrayList<String>();
	List<String> skippedMessages = new ArrayList<String>();
	public void addSuccessMessages( List<String> newMessages )
	{
		successMessages.addAll( newMessages );
	}
	
	public void addSkippedMessages( List<String> newMessages )
	{
		skippedMessages.addAll( newMessages );
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that changes it changes this result.
	 */
	public List<String> getSuccessMessages() { return successMessages; }
	public List<String> getSkippedMessages() { return skippedMessages;}
}
