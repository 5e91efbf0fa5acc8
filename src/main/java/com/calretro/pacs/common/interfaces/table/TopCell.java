package com.calretro.pacs.common.interfaces.table;

import mellevex.jsputil.JspSession;

/**
 * A cell of the toolbar above a table.
 */
public interface TopCell {

	/** The cell's &lt;td&gt;. */
	String getHtml( JspSession js );
}
