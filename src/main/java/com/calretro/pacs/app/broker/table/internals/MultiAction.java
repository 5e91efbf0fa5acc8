/*
 * Combines several actions into one by concatenating their HTML in array order, passing the same
 * row and cell id to each.
 */
package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.action.Action;
import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.table.TableProperties;

import mellevex.jsputil.JspSession;

import java.io.IOException;

/**
 * Several actions shown side by side as one.
 */
public class MultiAction extends ActionImpl {

	private final Action[] m_actions;

	public MultiAction( TableProperties tprop, Action[] actions ) {
		super( tprop, null );
		m_actions = actions;
	}

	@Override
	public String getContent( JspSession js, Result result, String cellID ) throws IOException {
		StringBuilder sb = new StringBuilder();
		// An empty array gives an empty string. An IOException from any action ends the call with
		// nothing returned.
		for ( Action action : m_actions )
			sb.append( action.getContent( js, result, cellID ) );
		return sb.toString();
	}

	@Override
	public String getContent( JspSession js, Result result ) throws IOException {
		// Forwards a null cell id to every action.
		return getContent( js, result, null );
	}
}
