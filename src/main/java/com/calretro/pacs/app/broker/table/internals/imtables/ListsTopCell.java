/*
 * Renders a cList choice of stored lists fetched through ListDbToolbox for the list kind matching
 * the legacy number, the user and the group flag. A blank first option stands for no list.
 */
package com.calretro.pacs.app.broker.table.internals.imtables;

import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.common.interfaces.table.TopCell;
import com.calretro.pacs.modules.gwt.descriptors.list.ListType;
import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.toolbox.ListDbToolbox;

import mellevex.jsputil.JspSession;
import mellevex.util.Helper;

/**
 * The choice of a stored list (cList) of one type: the user's own lists and, withGroupLists, the
 * lists of the user's groups ("#group").
 */
public class ListsTopCell implements TopCell {

	private final int m_legacyType;
	private final String m_userId;
	private final boolean m_withGroupLists;

	public ListsTopCell( int legacyType, TableDescriptor tdesc, String userId, boolean withGroupLists ) {
		m_legacyType = legacyType;
		m_userId = userId;
		m_withGroupLists = withGroupLists;
	}

	@Override
	public String getHtml( JspSession js ) {
		StringBuilder sb = new StringBuilder( "<td><select name=\"cList\"><option value=\"\"></option>" );
		try {
			// A legacy number with no ListType throws IllegalArgumentException out of getHtml. An
			// EPException goes to Helper.defaultCatch, and the choice keeps only its blank option.
			for ( String[] list : ListDbToolbox.getLists( ListType.getForLegacyType( m_legacyType ), m_userId, m_withGroupLists ) ) {
				// The option value joins both elements with a slash, so {"a","b"} gives a/b, while
				// the label is the second element alone.
				String value = Helper.htmlEncode( list[0] + "/" + list[1] );
				sb.append( "<option value=\"" ).append( value ).append( "\">" ).append( Helper.htmlEncode( list[1] ) ).append( "</option>" );
			}
		} catch ( EPException e ) {
			Helper.defaultCatch( e );
		}
		return sb.append( "</select></td>" ).toString();
	}
}
