package stubs.tablebroker;

import com.calretro.pacs.app.broker.table.TableBrokerFacade;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the table broker service (TableBrokerFacade), which is outside this code: the
 * fields and their UI names come from the table TB_FIELD. Found by Connector through
 * META-INF/services.
 */
public class TableBrokerStandIn implements TableBrokerFacade {

	@Override
	public String getUiName( String fieldID ) {
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "select UINAME from TB_FIELD where FIELDID = ?" ) ) {
			ps.setString( 1, fieldID );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? rs.getString( 1 ) : null;
			}
		} catch ( SQLException e ) {
			Helper.ERRORLOG( "TableBrokerStandIn: " + Helper.throwable2String( e ) );
			return null;
		}
	}
}
