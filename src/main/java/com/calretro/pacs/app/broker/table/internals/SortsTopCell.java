/*
 * Renders the sort controls: a cSort choice over fields(onlyShown) with the current sort field
 * preselected, and a cSortDesc checkbox ticked when the view sorts descending.
 */
package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.common.interfaces.table.TableParams;

import mellevex.jsputil.JspSession;

import java.util.Collections;

/**
 * The sort field (cSort) and its direction (cSortDesc); with onlyShown only the fields shown.
 */
public class SortsTopCell extends FieldsTopCell {

	private final boolean m_onlyShown;

	public SortsTopCell( TableDescriptor tdesc, String formName, boolean onlyShown, boolean submitOnChange ) {
		super( tdesc, formName, submitOnChange );
		m_onlyShown = onlyShown;
	}

	@Override
	public String getHtml( JspSession js ) {
		TableParams params = m_tdesc.getTableParams();
		// With no sort field an empty list is passed, so nothing is preselected; otherwise the
		// single current field is.
		return "<td nowrap>" + select( "cSort", fields( m_onlyShown ), params.m_sort == null ? Collections.emptyList() : Collections.singletonList( params.m_sort ) )
				+ "<input type=\"checkbox\" name=\"cSortDesc\" value=\"yes\"" + ( params.m_sortDesc ? " checked" : "" ) + "></td>";
	}
}
