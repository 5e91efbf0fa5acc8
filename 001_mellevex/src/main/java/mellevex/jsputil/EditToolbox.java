package mellevex.jsputil;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Whether studies may be edited.
 */
public class EditToolbox {

	/**
	 * A study is editable when it is in STUDYTBL, not deleted, and has no access group or one of the
	 * user's groups in ACCESSTBL. patientID and accession are not checked here.
	 *
	 * @throws IMGeneralException if it is not editable
	 */
	public static boolean isStudyEditable( Session session, String studyUID, String patientID, String accession ) throws IMGeneralException {
		String sql = "select 1 from " + IMEnvBase.getEnv( "STUDYTBL" ) + " s where s.STYIUID = ? and s.Dcstudy_D = 'no'"
				+ " and ( s.AGROUP is null or s.AGROUP in ( select a.AGROUP from " + IMEnvBase.getEnv( "ACCESSTBL" ) + " a where a.USERID = ? ) )";
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql ) ) {
			ps.setString( 1, studyUID );
			ps.setString( 2, session.getUser().getUserId() );
			try ( ResultSet rs = ps.executeQuery() ) {
				if ( rs.next() )
					return true;
			}
		} catch ( SQLException e ) {
			throw new IMGeneralException( "Study " + studyUID + ": " + e.getMessage() );
		}
		throw new IMGeneralException( "Study " + studyUID + " is not editable" );
	}
}
