/*
 * Renders a table cell as the concatenated output of its actions for the row, and ignores the
 * field's own value and the FieldManager.
 */
package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.action.Action;
import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.table.FieldManager;

import mellevex.jsputil.JspSession;

import java.io.IOException;

/**
 * A cell showing actions for its row.
 */
public class ActionCell extends CellImpl {

	private final Action[] m_actions;

	public ActionCell( String field, Action[] actions ) {
		super( field );
		m_actions = actions;
	}

	@Override
	public String getContent( JspSession js, FieldManager fm, Result row, String cellID ) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Outputs join in array order with no separator, and an empty array gives an empty cell.
		// Each action gets the cell id, so it can refer to its own cell.
		for ( Action action : m_actions )
			sb.append( action.getContent( js, row, cellID ) );
		return sb.toString();
	}
}
