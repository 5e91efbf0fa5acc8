package mellevex.dotcom;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Database access of this device.
 */
public class Dotcom {

	/**
	 * Runs a query on this device's database, params filling its "?" in order (null for none). Each
	 * row is keyed by the upper-case column labels; a NULL column is left out, or given as "" with
	 * nullAsEmpty.
	 */
	public static Vector<Properties> executeQuery( Session session, String sql, Object[] params, boolean nullAsEmpty ) throws SQLException {
		Vector<Properties> rows = new Vector<>();
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql ) ) {
			for ( int i = 0; params != null && i < params.length; i++ )
				ps.setObject( i + 1, params[i] );
			try ( ResultSet rs = ps.executeQuery() ) {
				ResultSetMetaData md = rs.getMetaData();
				while ( rs.next() ) {
					Properties row = new Properties();
					for ( int i = 1; i <= md.getColumnCount(); i++ ) {
						String v = rs.getString( i );
						if ( v != null || nullAsEmpty )
							row.setProperty( md.getColumnLabel( i ).toUpperCase( Locale.ROOT ), v == null ? "" : v );
					}
					rows.add( row );
				}
			}
		}
		return rows;
	}

	/**
	 * The device that holds a study for which this device keeps a proxy (table DC_PROXY); null
	 * when the study is this device's own. With mustExist, a study that is neither a proxy nor in
	 * STUDYTBL throws IMException.
	 */
	public static String getProxyID( String studyUID, boolean mustExist ) throws IMException, SQLException {
		Vector<Properties> rows = executeQuery( null, "select PROXYID from DC_PROXY where SYUI = ?", new Object[] { studyUID }, false );
		if ( !rows.isEmpty() )
			return rows.get( 0 ).getProperty( "PROXYID" );
		if ( mustExist && executeQuery( null, "select 1 from " + IMEnvBase.getEnv( "STUDYTBL" ) + " where STYIUID = ?", new Object[] { studyUID }, false ).isEmpty() )
			throw new IMException( "Unknown study " + studyUID );
		return null;
	}
}
