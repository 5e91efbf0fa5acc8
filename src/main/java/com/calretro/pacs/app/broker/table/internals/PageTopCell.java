/*
 * Renders the paging cell: previous and next links around a one-based page counter, plus a hidden
 * cPage input carrying the current zero-based page.
 */
package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.table.TableParams;
import com.calretro.pacs.common.interfaces.table.TableProperties;
import com.calretro.pacs.common.interfaces.table.TopCell;

import mellevex.jsputil.JspSession;

/**
 * The paging of the table: "page n of m" with links to the previous and next page (cPage).
 */
public class PageTopCell implements TopCell {

	private final TableParams m_params;

	public PageTopCell( TableProperties tprop, TableParams params ) {
		m_params = params;
	}

	@Override
	public String getHtml( JspSession js ) {
		// Ceiling division with a minimum of one page: 45 rows at 20 a page give (45+19)/20 = 3,
		// and 0 rows give max(1, 0) = 1.
		int pages = Math.max( 1, ( m_params.m_rowCount + m_params.m_pageSize - 1 ) / m_params.m_pageSize );
		StringBuilder sb = new StringBuilder( "<td nowrap>" );
		if ( m_params.m_page > 0 )
			sb.append( "<a href=\"javascript:tablePage(" ).append( m_params.m_page - 1 ).append( ")\">&lt;</a> " );
		sb.append( m_params.m_page + 1 ).append( " / " ).append( pages );
		// The next link appears only while a later page exists, so on page index 2 of 3 it is left
		// out.
		if ( m_params.m_page + 1 < pages )
			sb.append( " <a href=\"javascript:tablePage(" ).append( m_params.m_page + 1 ).append( ")\">&gt;</a>" );
		return sb.append( "<input type=\"hidden\" name=\"cPage\" value=\"" ).append( m_params.m_page ).append( "\"></td>" ).toString();
	}
}
