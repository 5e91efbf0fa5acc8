package com.calretro.pacs.app.broker.table.internals;

/**
 * A column header of fixed HTML.
 */
public class SimpleHeader {

	private final String m_html;

	public SimpleHeader( String html ) {
		m_html = html;
	}

	public String getHtml() {
		return "<th>" + m_html + "</th>";
	}
}
