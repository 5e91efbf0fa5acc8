// Stand-in for the study lock service (outside service): see the class comment.
package stubs.akac;

import com.calretro.pacs.common.interfaces.AkacFacade;
import com.calretro.pacs.modules.gwt.descriptors.akac.LockDescriptor;
import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.modules.gwt.exception.LockException;
import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the study lock service behind AkacFacade, which is outside this code: the locks
 * are the rows of the table AK_LOCK (study, owner). Found by Connector through META-INF/services.
 */
public class LockServiceStandIn implements AkacFacade {

	@Override
	public LockDescriptor getLock( Session session, String studyUID ) throws EPException {
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "select OWNER from AK_LOCK where SYUI = ?" ) ) {
			ps.setString( 1, studyUID );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? new LockDescriptor( rs.getString( 1 ), true ) : new LockDescriptor( null, false );
			}
		} catch ( SQLException e ) {
			throw new LockException( e.getMessage() );
		}
	}
}
