/*
 * Renders an empty iframe whose id and name both come from the "id" property, so that other
 * scripts can target it by either. Rendering needs that id, so checkProperties must run before
 * getHtml.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * An iframe that scripts of other parts (the note editor of AddNoteButtonMacro) load pages into.
 * Properties: id (required), width, height.
 */
public class Iframe extends LayoutPart {

	public Iframe( LayoutPart parent ) {
		super( parent );
	}

	@Override
	public void checkProperties( JspSession js ) throws IMException {
		if ( getID() == null )
			throw new IMException( "Required property \"id\" missing in Iframe!" );
	}

	@Override
	public void init( JspSession js ) throws IMException {
		// An iframe has nothing to prepare before rendering.
		return;
	}

	@Override
	public String getHtml( JspSession js, String prefix, OperatingMode operatingMode, LayoutDataSource ds, String renderID ) {
		// Width defaults to 100% and height to 200. The src about:blank leaves the frame empty
		// until a script loads a page into it.
		return prefix + "<iframe id=\"" + getID() + "\" name=\"" + getID() + "\" width=\"" + getProperty( "width", "100%" ) + "\" height=\""
				+ getProperty( "height", "200" ) + "\" frameborder=\"0\" src=\"about:blank\"></iframe>\n";
	}

	@Override
	protected LayoutPart createCloneInstance( LayoutPart parent ) {
		return new Iframe( parent );
	}
}
