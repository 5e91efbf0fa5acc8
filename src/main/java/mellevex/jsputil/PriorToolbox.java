package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Prior studies fetched from other archives (query/retrieve).
 */
public class PriorToolbox {

	/** Whether a retrieve of the study is staged (table QR_STAGED), so it is on its way here. */
	public static boolean isStagedQR( String studyUID ) {
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "select 1 from QR_STAGED where SYUI = ?" ) ) {
			ps.setString( 1, studyUID );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next();
			}
		} catch ( SQLException e ) {
			Helper.ERRORLOG( "PriorToolbox.isStagedQR", Helper.throwable2String( e ) );
			return false;
		}
	}
}
