package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.action.Action;
import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.table.TableProperties;

import mellevex.jsputil.JspSession;

import java.io.IOException;

/**
 * An action of a table cell, keyed on a field; it shows nothing until a subclass says what.
 */
public class ActionImpl implements Action {

	/** The table is being refreshed in place rather than loaded as a page. */
	protected boolean m_isRefreshing;

	public ActionImpl( TableProperties tprop, String field ) {
	}

	@Override
	public String getContent( JspSession js, Result result ) throws IOException {
		return "";
	}

	@Override
	public String getContent( JspSession js, Result result, String cellID ) throws IOException {
		return getContent( js, result );
	}
}
