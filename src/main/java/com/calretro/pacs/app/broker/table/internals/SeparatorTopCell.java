package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.table.TableProperties;

/**
 * An empty toolbar cell of a width in pixels.
 */
public class SeparatorTopCell extends SimpleTopCell {

	public SeparatorTopCell( TableProperties tprop, int width ) {
		super( tprop, "&nbsp;" );
		m_attrs.setProperty( "width", Integer.toString( width ) );
	}
}
