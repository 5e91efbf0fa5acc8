package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.table.TableProperties;

import mellevex.util.Helper;

/**
 * The title of the table; it takes the toolbar's free width unless cleared.
 */
public class TitleTopCell extends SimpleTopCell {

	public TitleTopCell( TableProperties tprop, String title ) {
		super( tprop, "<b>" + Helper.htmlEncode( title ) + "</b>" );
		m_attrs.setProperty( "width", "100%" );
	}

	public void clearWidth() {
		m_attrs.remove( "width" );
	}
}
