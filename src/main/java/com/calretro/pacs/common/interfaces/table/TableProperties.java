package com.calretro.pacs.common.interfaces.table;

import java.util.List;

/**
 * What a table is: its fields and its deleted-flag field.
 */
public interface TableProperties {

	/** Every field of the table. */
	List<String> getFields();

	/** The field that marks a row deleted ("yes"), null if the table has none. */
	String getDeletedField();
}
