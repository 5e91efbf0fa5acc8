package com.calretro.pacs.common.interfaces.result;

/**
 * The worklist rows of a user.
 */
public interface WorklistResult {

	/** Whether the study is in the user's access list. */
	boolean isInAccessList( String studyUID );
}
