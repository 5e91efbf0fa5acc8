package com.calretro.pacs.common.interfaces.result;

import com.calretro.pacs.common.interfaces.table.TableDescriptor;

/**
 * The worklist rows of a user.
 */
public interface WorklistResult {

	/** Whether the study is in the user's access list. */
	boolean isInAccessList( String studyUID );

	/** Whether the row is a group shown with its member rows. */
	boolean isExpanded();

	/** The member rows of a group row, read with the fields of the descriptor. */
	SingleRowResult[] expandRow( boolean withFields, TableDescriptor descriptor );
}
