package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.table.FieldManager;

import mellevex.jsputil.JspSession;

import java.io.IOException;

/**
 * The cell of a field in one row. A cell's id is "cell_&lt;row&gt;_&lt;column&gt;".
 */
public class CellImpl {

	protected final String m_field;

	public CellImpl( String field ) {
		m_field = field;
	}

	public static String makeID( int row, int col ) {
		return "cell_" + row + "_" + col;
	}

	/** The row number of a cell id made by makeID. */
	public static int id2Row( String cellID ) {
		int start = cellID.indexOf( '_' ) + 1;
		return Integer.parseInt( cellID.substring( start, cellID.indexOf( '_', start ) ) );
	}

	/** The cell's content: the field's display text. */
	public String getContent( JspSession js, FieldManager fm, Result row, String cellID ) throws IOException {
		String value = row.getValue( js.m_session, m_field );
		return mellevex.util.Helper.htmlEncode( fm.displayText( js.m_session, value, m_field, row, null ) );
	}

	public String getHtml( JspSession js, FieldManager fm, Result row, String cellID ) throws IOException {
		return "<td id=\"" + cellID + "\">" + getContent( js, fm, row, cellID ) + "</td>";
	}
}
