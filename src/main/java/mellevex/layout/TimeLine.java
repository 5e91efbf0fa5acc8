/*
 * Renders an empty div with class TimeLine and the part's "id" as its id, for a time line script
 * to draw into. checkProperties makes sure that id exists.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * The element a time line script draws into; TimeLineButtonsMacro names it by id.
 */
public class TimeLine extends LayoutPart {

	public TimeLine( LayoutPart parent ) {
		super( parent );
	}

	@Override
	public void checkProperties( JspSession js ) throws IMException {
		if ( getID() == null )
			throw new IMException( "Required property \"id\" missing in TimeLine!" );
	}

	@Override
	public void init( JspSession js ) throws IMException {
		return;
	}

	@Override
	public String getHtml( JspSession js, String prefix, OperatingMode operatingMode, LayoutDataSource ds, String renderID ) {
		// The div has no content, so all drawing is left to the client-side script, which finds it
		// by id.
		return prefix + "<div class='TimeLine' id='" + getID() + "'></div>\n";
	}

	@Override
	protected LayoutPart createCloneInstance( LayoutPart parent ) {
		return new TimeLine( parent );
	}
}
