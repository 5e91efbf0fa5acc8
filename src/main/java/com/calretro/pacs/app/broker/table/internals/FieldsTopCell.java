package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.table.FieldManager;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.common.interfaces.table.TopCell;

import mellevex.jsputil.JspSession;
import mellevex.util.Helper;

import java.util.List;

/**
 * The choice of the fields shown (cFields) in the table's form; formName null is "tableForm".
 */
public class FieldsTopCell implements TopCell {

	protected final TableDescriptor m_tdesc;
	protected final String m_formName;
	protected final boolean m_submitOnChange;

	public FieldsTopCell( TableDescriptor tdesc, String formName, boolean submitOnChange ) {
		m_tdesc = tdesc;
		m_formName = formName == null ? "tableForm" : formName;
		m_submitOnChange = submitOnChange;
	}

	@Override
	public String getHtml( JspSession js ) {
		return "<td>" + select( "cFields\" multiple=\"multiple", m_tdesc.getTableProperties().getFields(), m_tdesc.getTableParams().m_fields ) + "</td>";
	}

	/** A select of fields by their UI names, the chosen ones selected. */
	protected String select( String name, List<String> fields, List<String> chosen ) {
		FieldManager fm = m_tdesc.getFieldManager();
		StringBuilder sb = new StringBuilder( "<select name=\"" + name + "\"" );
		if ( m_submitOnChange )
			sb.append( " onchange=\"document.forms['" ).append( m_formName ).append( "'].submit()\"" );
		sb.append( '>' );
		for ( String field : fields ) {
			sb.append( "<option value=\"" ).append( field ).append( chosen.contains( field ) ? "\" selected>" : "\">" )
					.append( Helper.htmlEncode( fm.getUiName( field ) ) ).append( "</option>" );
		}
		return sb.append( "</select>" ).toString();
	}

	/** The fields of the table, or only those shown. */
	protected List<String> fields( boolean onlyShown ) {
		List<String> shown = m_tdesc.getTableParams().m_fields;
		return onlyShown && !shown.isEmpty() ? shown : m_tdesc.getTableProperties().getFields();
	}
}
