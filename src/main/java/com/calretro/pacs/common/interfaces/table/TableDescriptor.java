package com.calretro.pacs.common.interfaces.table;

/**
 * One view of a table: the table, the paging, sort and filter state, and the value display.
 */
public interface TableDescriptor {

	TableProperties getTableProperties();

	TableParams getTableParams();

	FieldManager getFieldManager();
}
