package com.calretro.pacs.common.interfaces.action;

import com.calretro.pacs.common.interfaces.result.Result;

import mellevex.jsputil.JspSession;

import java.io.IOException;

/**
 * What a table cell offers for one row: its HTML (a link, a button, a menu).
 */
public interface Action {

	String getContent( JspSession js, Result result ) throws IOException;

	/** The HTML for the row shown in the cell cellID (see CellImpl). */
	String getContent( JspSession js, Result result, String cellID ) throws IOException;
}
