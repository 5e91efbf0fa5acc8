package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * A container part, usually the root of a layout: renders its visible children one per row of a
 * table, a label cell (property "label") before each child that has one.
 */
public class Layout extends LayoutPart {

	public Layout( LayoutPart parent ) {
		super( parent );
	}

	@Override
	public void checkProperties( JspSession js ) throws IMException {
		// nothing required
	}

	@Override
	public void init( JspSession js ) throws IMException {
		for ( LayoutPart child : m_children )
			child.init( js );
	}

	@Override
	public String getHtml( JspSession js, String prefix, OperatingMode operatingMode, LayoutDataSource ds, String renderID ) {
		StringBuilder result = new StringBuilder();
		append( result, prefix, "<table>\n" );
		String inner = indent( prefix );
		for ( LayoutPart child : m_children ) {
			if ( !child.isVisible( js, operatingMode, ds ) )
				continue;
			append( result, inner, "<tr><td>", child.getProperty( "label", "" ), "</td><td>\n" );
			append( result, child.getHtml( js, indent( inner ), operatingMode, ds, renderID ), "\n" );
			append( result, inner, "</td></tr>\n" );
		}
		append( result, prefix, "</table>\n" );
		return result.toString();
	}

	@Override
	protected LayoutPart createCloneInstance( LayoutPart parent ) {
		return new Layout( parent );
	}
}
