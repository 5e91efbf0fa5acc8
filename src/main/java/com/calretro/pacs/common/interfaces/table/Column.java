package com.calretro.pacs.common.interfaces.table;

import com.calretro.pacs.common.interfaces.result.Result;

import mellevex.jsputil.JspSession;

import java.io.IOException;

/**
 * A column of a table: its header and its cell for each row.
 */
public interface Column {

	String getHeaderHtml();

	/** The cell of the row, its values shown by fm. */
	String getCellHtml( JspSession js, FieldManager fm, Result row, String cellID ) throws IOException;
}
