/*
 * Renders one toolbar cell with a labelled text input per field, each prefilled from the view's
 * current filters. The fields come from fields(onlyShown), excluded names are skipped, and all
 * inputs share the one cell.
 */
package com.calretro.pacs.app.broker.table.internals;

import com.calretro.pacs.common.interfaces.table.TableDescriptor;

import mellevex.jsputil.JspSession;
import mellevex.util.Helper;

import java.util.Arrays;
import java.util.Properties;

/**
 * A filter input (cFilter_&lt;field&gt;, a prefix of the value) per field, but the excluded ones;
 * with onlyShown only for the fields shown.
 */
public class FiltersTopCell extends FieldsTopCell {

	private final boolean m_onlyShown;
	private final String[] m_excluded;

	public FiltersTopCell( TableDescriptor tdesc, String formName, boolean onlyShown, String[] excluded, boolean submitOnChange ) {
		super( tdesc, formName, submitOnChange );
		m_onlyShown = onlyShown;
		m_excluded = excluded;
	}

	@Override
	public String getHtml( JspSession js ) {
		// Read on each call, so the inputs show the filters as they stand when the page is drawn.
		Properties filters = m_tdesc.getTableParams().m_filters;
		StringBuilder sb = new StringBuilder( "<td nowrap>" );
		for ( String field : fields( m_onlyShown ) ) {
			if ( Arrays.asList( m_excluded ).contains( field ) )
				continue;
			// A field without a filter gets an empty value. Label and value are HTML-encoded, and
			// the field id goes into the input name unchanged.
			sb.append( Helper.htmlEncode( m_tdesc.getFieldManager().getUiName( field ) ) ).append( " <input name=\"cFilter_" ).append( field )
					.append( "\" size=\"8\" value=\"" ).append( Helper.htmlEncode( filters.getProperty( field, "" ) ) ).append( "\"> " );
		}
		return sb.append( "</td>" ).toString();
	}
}
