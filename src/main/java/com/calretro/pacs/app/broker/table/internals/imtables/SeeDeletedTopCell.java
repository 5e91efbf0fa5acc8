package com.calretro.pacs.app.broker.table.internals.imtables;

import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.common.interfaces.table.TopCell;

import mellevex.jsputil.JspSession;

/**
 * Whether rows marked deleted are shown (cSeeDeleted); nothing for a table without a deleted flag.
 */
public class SeeDeletedTopCell implements TopCell {

	private final TableDescriptor m_tdesc;

	public SeeDeletedTopCell( TableDescriptor tdesc ) {
		m_tdesc = tdesc;
	}

	@Override
	public String getHtml( JspSession js ) {
		if ( m_tdesc.getTableProperties().getDeletedField() == null )
			return "";
		return "<td nowrap><input type=\"checkbox\" name=\"cSeeDeleted\" value=\"yes\"" + ( m_tdesc.getTableParams().m_seeDeleted ? " checked" : "" )
				+ "> deleted</td>";
	}
}
