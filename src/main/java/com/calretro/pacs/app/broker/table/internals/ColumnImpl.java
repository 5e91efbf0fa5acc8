/*
 * Pairs a header with a cell and delegates all rendering to them: the header HTML once per table,
 * and the cell HTML for each row.
 */
package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.table.Column;
import com.calretro.pacs.common.interfaces.table.FieldManager;

import mellevex.jsputil.JspSession;

import java.io.IOException;

/**
 * A column made of a header and a cell.
 */
public class ColumnImpl implements Column {

	private final SimpleHeader m_header;
	private final CellImpl m_cell;

	public ColumnImpl( SimpleHeader header, CellImpl cell, String field ) {
		m_header = header;
		m_cell = cell;
	}

	@Override
	public String getHeaderHtml() {
		return m_header.getHtml();
	}

	/**
	 * The cellID passed through becomes the id attribute of the td that CellImpl writes.
	 */
	@Override
	public String getCellHtml( JspSession js, FieldManager fm, Result row, String cellID ) throws IOException {
		return m_cell.getHtml( js, fm, row, cellID );
	}
}
