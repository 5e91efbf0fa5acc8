package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.jsputil.JspSession;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * A link built from templates: each $$FIELD$$ marker is replaced by the row's value of that field,
 * URL-encoded in the link and HTML-encoded in the label and the alternative text.
 */
public class LinkAction extends ActionImpl {

	protected final String m_href;
	protected final String m_label;
	protected final String m_alt;

	public LinkAction( TableDescriptor tdesc, String field, String href, String label, String alt ) {
		super( tdesc.getTableProperties(), field );
		m_href = href;
		m_label = label;
		m_alt = alt;
	}

	@Override
	public String getContent( JspSession js, Result result ) throws IOException {
		return "<a href=\"" + Helper.htmlEncode( fill( js.m_session, m_href, result, true ) ) + "\" title=\"" + fill( js.m_session, m_alt, result, false ) + "\">"
				+ fill( js.m_session, m_label, result, false ) + "</a>";
	}

	/** The template with its markers replaced; a field the row lacks gives "". */
	public static String fill( Session session, String template, Result row, boolean url ) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		int start;
		while ( ( start = template.indexOf( "$$", pos ) ) >= 0 ) {
			int end = template.indexOf( "$$", start + 2 );
			if ( end < 0 )
				break;
			String value = row.getValue( session, template.substring( start + 2, end ), "" );
			sb.append( template, pos, start ).append( url ? Helper.URLEncodeUTF8( value ) : Helper.htmlEncode( value ) );
			pos = end + 2;
		}
		return sb.append( template.substring( pos ) ).toString();
	}
}
