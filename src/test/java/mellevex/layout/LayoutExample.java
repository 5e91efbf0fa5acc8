/*
 * Renders one report layout for two studies of layout.sql in four operating modes and prints the
 * HTML, then shows the IMException from a macro missing a required property. request builds a
 * proxied HttpServletRequest that answers only getParameter, page wraps it with session s-ed in a
 * JspSession, and part sets properties from name and value pairs. LayoutRulesTest reuses page and
 * part.
 */
package mellevex.layout;

import com.calretro.pacs.toolbox.ServiceContainer;

import mellevex.TestDB;
import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.button.AddNoteButtonMacro;
import mellevex.layout.macro.button.CopyButtonMacro;
import mellevex.layout.macro.button.CopyUserButtonMacro;
import mellevex.layout.macro.button.DictationButtonMacro;
import mellevex.layout.macro.complex.CannedReportMacro;
import mellevex.layout.macro.complex.TimeLineButtonsMacro;
import mellevex.layout.macro.input.CheckBoxInputMacro;
import mellevex.layout.macro.input.DateTimeInputMacro;
import mellevex.layout.macro.input.MultiValueInputMacro;
import mellevex.layout.macro.input.PopupIDSelectorInputMacro;
import mellevex.layout.macro.input.RadTypeAheadInputMacro;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The layout example (README): a report page's layout with the twelve macros, rendered for two
 * studies of mellevex/layout/layout.sql in four modes; then a macro lacking its required property.
 */
public class LayoutExample {

	/** A request with the given parameters and no headers. */
	public static HttpServletRequest request( Map<String, String> params ) {
		// getParameter looks the name up in the map, and every other method returns null, so the
		// request has no headers, cookies or attributes.
		return (HttpServletRequest) Proxy.newProxyInstance( LayoutExample.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				( proxy, method, args ) -> "getParameter".equals( method.getName() ) ? params.get( args[0] ) : null );
	}

	/** The page of user ed (session s-ed of the user-manager stand-in). */
	public static JspSession page( String... params ) throws Exception {
		Map<String, String> map = new java.util.HashMap<>();
		// Arguments are name, value pairs; an odd count fails with an index error on the last
		// name.
		for ( int i = 0; i < params.length; i += 2 )
			map.put( params[i], params[i + 1] );
		// Put after the given pairs, so it replaces any sessionid passed in.
		map.put( "sessionid", "s-ed" );
		HttpServletRequest request = request( map );
		return new JspSession( request, ServiceContainer.getUserManager().getSessitaSession( request, null ) );
	}

	/**
	 * Takes the same name, value pairs and returns the part, so it can be nested as in
	 * LayoutRulesTest.
	 */
	static LayoutPart part( LayoutPart part, String... props ) {
		for ( int i = 0; i < props.length; i += 2 )
			part.setProperty( props[i], props[i + 1] );
		return part;
	}

	/** The report page's layout. */
	public static Layout buildLayout() {
		// Every part below gets root as its constructor argument, and their returned references
		// are not kept.
		Layout root = new Layout( null );
		part( new Iframe( root ), "id", "noteFrame", "height", "120" );
		part( new TimeLine( root ), "id", "studyTL" );
		// timelineId names the id studyTL of the TimeLine above.
		part( new TimeLineButtonsMacro( root ), "id", "studyTLButtons", "timelineId", "studyTL" );
		part( new CheckBoxInputMacro( root ), "label", "Urgent", "content", "study_URGT" );
		part( new DateTimeInputMacro( root ), "label", "Study date", "content", "study_STDA+STTM" );
		part( new MultiValueInputMacro( root ), "label", "Body parts", "content", "study_BPEX", "range", "FILE:bodyparts", "isunique", "true" );
		part( new PopupIDSelectorInputMacro( root ), "label", "Referring physician", "content", "study_RFPH", "disptables", "LAY_PHYSICIAN", "dispid", "PHID",
				"dispcols", "PHNM,PHDP" );
		part( new RadTypeAheadInputMacro( root ), "label", "Author" );
		// iframe must name an Iframe in the tree; here it is noteFrame from above, and check
		// rejects a name with no Iframe.
		part( new AddNoteButtonMacro( root ), "iframe", "noteFrame" );
		part( new CopyButtonMacro( root ), "id", "copyStudy", "table", "study" );
		part( new CopyUserButtonMacro( root ), "id", "copyUser", "table", "UM_USER" );
		part( new DictationButtonMacro( root ) );
		part( new CannedReportMacro( root ) );
		return root;
	}

	public static void main( String[] args ) throws Exception {
		TestDB.load( "mellevex/layout/layout.sql" );
		JspSession js = page();
		Layout template = buildLayout();
		// Two studies times four modes gives eight printed renderings.
		for ( String study : new String[] { "1.2.3", "1.2.4" } ) {
			ReportDataSource ds = new ReportDataSource( js.m_session, study );
			for ( OperatingMode mode : new OperatingMode[] { LayoutPart.EDITING, LayoutPart.CREATE, LayoutPart.PRINTFRIENDLY, LayoutPart.VIEW } ) {
				// a parsed layout is kept as a template: each rendering checks and inits a clone
				LayoutPart layout = template.clone( null );
				// check comes before init and runs on each clone, since the template itself is
				// never rendered.
				layout.check( js );
				layout.init( js );
				System.out.println( "===== study " + study + ", " + mode + " =====" );
				System.out.println( layout.getHtml( js, "", mode, ds, "r1" ) );
			}
		}
		// A CheckBoxInputMacro with only an id: check is expected to throw, and only then is the
		// message printed; if nothing is thrown, nothing is printed.
		Layout broken = new Layout( null );
		new CheckBoxInputMacro( broken ).setProperty( "id", "noContent" );
		try {
			broken.check( js );
		} catch ( IMException e ) {
			System.out.println( "===== a macro without its required property =====" );
			System.out.println( "IMException: " + e.getMessage() );
		}
	}
}
