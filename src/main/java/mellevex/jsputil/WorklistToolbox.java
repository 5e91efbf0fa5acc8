package mellevex.jsputil;

import com.calretro.pacs.common.interfaces.result.SingleRowResult;
import com.calretro.pacs.common.interfaces.result.WorklistResult;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Worklist queries.
 */
public class WorklistToolbox {

	/**
	 * The worklist of the session's user for one study. A study is in the user's access list when
	 * its row in STUDYTBL is not deleted (Dcstudy_D 'no') and has no access group or one of the
	 * user's groups in ACCESSTBL. Never null; on a database error the access list is empty.
	 */
	public static WorklistResult staticGetWLR( Session session, String studyUID ) {
		final Set<String> accessible = new HashSet<>();
		String sql = "select s.STYIUID from " + IMEnvBase.getEnv( "STUDYTBL" ) + " s where s.STYIUID = ? and s.Dcstudy_D = 'no'"
				+ " and ( s.AGROUP is null or s.AGROUP in ( select a.AGROUP from " + IMEnvBase.getEnv( "ACCESSTBL" ) + " a where a.USERID = ? ) )";
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql ) ) {
			ps.setString( 1, studyUID );
			ps.setString( 2, session.getUser().getUserId() );
			try ( ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() )
					accessible.add( rs.getString( 1 ) );
			}
		} catch ( SQLException e ) {
			Helper.ERRORLOG( "WorklistToolbox: " + Helper.throwable2String( e ) );
		}
		return new WorklistResult() {
			@Override
			public boolean isInAccessList( String uid ) {
				return accessible.contains( uid );
			}

			@Override
			public boolean isExpanded() {
				return false;
			}

			@Override
			public SingleRowResult[] expandRow( boolean withFields, TableDescriptor descriptor ) {
				return new SingleRowResult[0];
			}
		};
	}
}
