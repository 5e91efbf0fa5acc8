/*
 * Loads all canned report templates of one user at construction into a map sorted by name. Callers
 * then list the names or fetch one template and turn it into a script call. A database error is
 * only logged, so the manager keeps the templates read before the error, possibly none.
 */
package mellevex.jsputil;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The canned report templates of one user (table CANNEDREPORT: USERID, NAME, MODALITIES
 * backslash separated, CONTENT).
 */
public class CannedReportManager {

	/**
	 * A TreeMap keeps the keys sorted, which is why getTemplateNames yields alphabetical order. A
	 * second row with the same name replaces the first.
	 */
	private final Map<String, CannedReport> m_reports = new TreeMap<>();

	public CannedReportManager( Session session, String userId ) {
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "select NAME, MODALITIES, CONTENT from CANNEDREPORT where USERID = ?" ) ) {
			ps.setString( 1, userId );
			try ( ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() )
					m_reports.put( rs.getString( 1 ), new CannedReport( rs.getString( 1 ), rs.getString( 2 ), rs.getString( 3 ) ) );
			}
		} catch ( SQLException e ) {
			Helper.ERRORLOG( "CannedReportManager: " + Helper.throwable2String( e ) );
		}
	}

	/** The names in alphabetical order. */
	public Set<String> getTemplateNames() {
		return m_reports.keySet();
	}

	public CannedReport getCR( String name ) {
		// Returns null when no template has that name.
		return m_reports.get( name );
	}

	/** One template. */
	public static class CannedReport {
		private final String m_name;
		private final String m_modalities;
		private final String m_content;

		CannedReport( String name, String modalities, String content ) {
			m_name = name;
			// Null columns become "" so that toJSON always passes strings.
			m_modalities = modalities == null ? "" : modalities;
			m_content = content == null ? "" : content;
		}

		/** A script statement (without ";") that hands the template to the canned report panel. */
		public String toJSON() {
			// A LinkedHashMap keeps the keys in the order name, modalities, content when the map
			// is turned into JSON.
			Map<String, Object> map = new LinkedHashMap<>();
			map.put( "name", m_name );
			map.put( "modalities", m_modalities );
			map.put( "content", m_content );
			return "addCannedReport( " + JSHelper.toJSON( map ) + " )";
		}
	}
}
