package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.jsputil.JspSession;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * An image link (see LinkAction for the markers) shown only for the rows isButtonThere accepts.
 */
public class ConditionalLinkAction extends ActionImpl {

	private final String m_href;
	private final String m_image;
	private final String m_width;
	private final String m_height;
	private final String m_alt;
	private final String m_title;

	public ConditionalLinkAction( TableDescriptor tdesc, String field, String href, String image, String width, String height, String alt,
			String title ) {
		super( tdesc.getTableProperties(), field );
		m_href = href;
		m_image = image;
		m_width = width;
		m_height = height;
		m_alt = alt;
		m_title = title;
	}

	/** Whether the row gets the link; every row does unless a subclass says otherwise. */
	public boolean isButtonThere( Session session, Result result ) {
		return true;
	}

	@Override
	public String getContent( JspSession js, Result result ) throws IOException {
		if ( !isButtonThere( js.m_session, result ) )
			return "";
		return "<a href=\"" + Helper.htmlEncode( LinkAction.fill( js.m_session, m_href, result, true ) ) + "\"><script language=\"JavaScript\">getImage('" + m_image + "', "
				+ m_width + ", " + m_height + ", ' alt=\"" + m_alt + "\" title=\"" + m_title + "\"');</script></a>";
	}
}
