/*
 * Renders an empty container div and a script that builds timeline buttons for another layout
 * element, whose ID is held in the "timelineId" property. checkProperties rejects the layout when
 * that property is absent or does not name a TimeLine descendant of the root. getHtml reads the
 * same property again without checking it. In print-friendly, batch-approving or viewer-editing
 * mode only a non-breaking space is emitted.
 */
package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.TimeLine;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

public class TimeLineButtonsMacro extends Macro {

	/** The name of the property holding the ID of the target timeline element */
	public final static String TLID = "timelineId";

	public TimeLineButtonsMacro( LayoutPart parent ) {
		super( parent );
	}

	@Override
	public void checkMandatory( JspSession js, Validator v ) {
		return;
	}

	@Override
	public void checkProperties( JspSession js ) throws IMException {
		String targetID = getProperty( TLID );
		if ( targetID == null )
			throw new IMException( "Required property \"" + TLID + "\" missing" );

		// The search starts at the layout root, so the timeline can sit anywhere in the layout and
		// not only below this macro.
		LayoutPart target = getRoot().getDescendant( targetID );
		if ( target == null || !( target instanceof TimeLine ) )
			throw new IMException( "Content of property \"" + TLID + "\" (" + targetID + ") is invalid" );
	}

	@Override
	public void init( JspSession js ) throws IMException {
		return;
	}

	@Override
	protected LayoutPart createCloneInstance( LayoutPart parent ) {
		return new TimeLineButtonsMacro( parent );
	}

	@Override
	public String getHtml( JspSession js, String prefix, OperatingMode operationMode, LayoutDataSource ds, String renderID ) {

		if ( operationMode.equals( PRINTFRIENDLY ) || operationMode.equalsStrict( BATCHAPPROVING ) || LayoutPart.VIEWEREDITING.equalsStrict( operationMode ) )
			return prefix + "&nbsp;";

		String id = getID();
		// The macro ID serves as both the div id and the first script argument, tying the buttons
		// to their container. The third argument is true only when the request value "cIntegrated"
		// is exactly "true".
		return prefix + "<div class='TlButtonsContainer' id='" + id + "'></div>" +
				"<SCRIPT language=\"JavaScript\">" +
				"var sid='" + js.m_session.getSessionId() + "';" +
				"addLoadEvent(function(){ new IMTimeLineButtons( '" + id + "', '" + getProperty( TLID ) + "', " + ( "true".equals( js.getRequestVal( "cIntegrated" ) ) ) + ", true );}, 1); " +
				"</SCRIPT>\n";
	}

}
