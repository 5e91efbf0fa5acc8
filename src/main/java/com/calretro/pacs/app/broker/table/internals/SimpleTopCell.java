/*
 * Renders a table cell of caller-supplied HTML whose attributes come from a Properties object.
 * Subclasses such as TitleTopCell and SeparatorTopCell set attributes in their constructors before
 * the cell is drawn.
 */
package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.table.TableProperties;
import com.calretro.pacs.common.interfaces.table.TopCell;

import mellevex.jsputil.JspSession;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * A toolbar cell of fixed HTML; its attributes (such as align) go on the &lt;td&gt;.
 */
public class SimpleTopCell implements TopCell {

	protected final String m_html;
	protected final Properties m_attrs;

	public SimpleTopCell( TableProperties tprop, String html ) {
		this( tprop, html, new Properties() );
	}

	public SimpleTopCell( TableProperties tprop, String html, Properties attrs ) {
		m_html = html;
		m_attrs = attrs;
	}

	@Override
	public String getHtml( JspSession js ) {
		StringBuilder sb = new StringBuilder( "<td" );
		// Attribute values are HTML-encoded but names are not, and they come out in the order of
		// the property set, not the order they were added.
		for ( String name : m_attrs.stringPropertyNames() )
			sb.append( ' ' ).append( name ).append( "=\"" ).append( Helper.htmlEncode( m_attrs.getProperty( name ) ) ).append( '"' );
		return sb.append( '>' ).append( m_html ).append( "</td>" ).toString();
	}
}
