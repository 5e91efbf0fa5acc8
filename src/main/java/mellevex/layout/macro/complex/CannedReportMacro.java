package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.jsputil.CannedReportManager;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Shows the canned report panel only while editing a report that is not final, and only if the
 * viewer version passes checkVersion. Otherwise it renders a non-breaking space.
 */
public class CannedReportMacro extends Macro {

	public CannedReportMacro( LayoutPart parent ) {
		super( parent );
	}

	@Override
	public void checkProperties( JspSession js ) throws IMException {
		// all good
	}

	public boolean isVisible( OperatingMode operatingMode, LayoutDataSource ds ) {
		// Visibility passes null as the session to isReportFinal and does not consult the viewer
		// version, unlike getHtml.
		return operatingMode.equals( EDITING ) && ds instanceof ReportDataSource && !((ReportDataSource) ds).isReportFinal( null );
	}

	/**
	 * A missing or empty ViewerVersion header is accepted. For "8.0" the major version is above 7,
	 * so it is accepted. For "6.9" it is below 7, so it is rejected. For "7.x", x must be at least
	 * 200: "7.200" passes and "7.150" fails; "7" alone or a part that is no number fails too.
	 */
	public static boolean checkVersion( HttpServletRequest request ) {
		String vv = request.getHeader( "ViewerVersion" );
		if ( vv != null && vv.length() > 0 ) {
			try {
				StringTokenizer st = new StringTokenizer( vv, "." );
				int mainVer = Integer.parseInt( st.nextToken() );
				if ( mainVer > 7 )
					return true;
				if ( mainVer < 7 )
					return false;

				int subVer = st.hasMoreTokens() ? Integer.parseInt( st.nextToken() ) : 0;
				return subVer >= 200;
			} catch ( NumberFormatException e ) {
				return false;
			}
		} else
			return true;
	}

	@Override
	public void checkMandatory( JspSession js, Validator v ) {
		return;
	}

	/**
	 * Normally nothing needs to be done here. For the case something needs to be
	 * initialized override this method
	 *
	 * @param js The JspSession of the current client.
	 * @throws mellevex.exception.IMException In case something unexpected happened
	 */
	@Override
	public void init( JspSession js ) throws IMException {
		return;
	}

	@Override
	protected LayoutPart createCloneInstance( LayoutPart parent ) {
		return new CannedReportMacro( parent );
	}

	@Override
	public String getHtml( JspSession js, String prefix, OperatingMode operatingMode, LayoutDataSource ds, String renderID ) {
		StringBuilder result = new StringBuilder();
		if ( operatingMode.equals( EDITING ) && ds instanceof ReportDataSource && !((ReportDataSource) ds).isReportFinal( js.m_session ) && checkVersion( js.m_request ) ) {
			append( result, "<div id='crDiv'></div>\n" );
			CannedReportManager crm = new CannedReportManager( js.m_session, js.m_session.getUser().getUserId() );
			append( result, prefix, "<SCRIPT language=\"JavaScript\">", "\n" );
			prefix = indent( prefix );
			// The regex matches a single backslash, which separates multiple modalities. Sorting
			// keeps currentModalities in ascending order, whatever order they are stored in.
			String[] modalities = ds.getValue( js.m_session, new FieldPointer( "study", "MODY" ), "" ).split( "\\\\" );
			Arrays.sort( modalities );

			append( result, prefix, "var currentModalities = ", JSHelper.toJSON( modalities ), ";\n" );

			Properties langResPrp = new Properties();
			// Every key is resolved to its localized text, so the client script can read the
			// labels from LangResMap by key.
			for ( String res : JSLANGRESOURCES ) {
				langResPrp.setProperty( res, LocalizedMessage.getSimpleMessage( res ) );
			}
			append( result, prefix, "var LangResMap = ", JSHelper.toJSON( langResPrp ), ";\n" );

			for ( String crName : crm.getTemplateNames() ) {
				// Each template is written as a separate JSON statement, in the order the name set
				// iterates.
				append( result, prefix, crm.getCR( crName ).toJSON(), ";\n" );
			}
			// The panel is created only in browsers that provide document.getSelection.
			append( result, prefix, "if ( document.getSelection ) new CannedReportPanel();\n" );
			prefix = unIndent( prefix );
			append( result, prefix, "</SCRIPT>\n\n" );
		} else {
			append( result,
					prefix, "&nbsp;" );
		}
		return result.toString();
	}

	/**
	 * Keys here become the entries of LangResMap. A message the client needs must be listed here.
	 */
	private static final String[] JSLANGRESOURCES = new String[]{ "CANNEDREPORT_SELECT_MODALITIES", "CANNEDREPORT_LOAD_CONFIRM", "CANNEDREPORT_SAVE_CONFIRM", "CANNEDREPORT_OVERWRITE_CONFIRM", "CANNEDREPORT_DELETE_CONFIRM", "CANNEDREPORT_SAVE_FAILED", "CANNEDREPORT_DELETE_FAILED", "CANNEDREPORT_LOAD", "CANNEDREPORT_SAVE", "CANNEDREPORT_DELETE", "CANNEDREPORT_LOAD_FAILED" };

}
