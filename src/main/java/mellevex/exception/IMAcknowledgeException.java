package mellevex.exception;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.calretro.pacs.modules.gwt.helper.AckType;
import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnv;
import mellevex.util.LocalizedMessage;

/**
 * A notice the user has to acknowledge before going on. Acknowledgements are kept per user and
 * notice in the table IM_ACK; the notice text is the message ACK_&lt;type&gt;.
 */
public class IMAcknowledgeException extends IMException {

	private static final long serialVersionUID = 1L;

	public IMAcknowledgeException(String message) {
		super(message);
	}

	/** @return the notice text, or null when the user has acknowledged it already */
	public static String getAcknowledgeMessage(String userId, AckType type) throws SQLException {
		Connection con = IMEnv.getDB();
		try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM IM_ACK WHERE USERID=? AND ACKTYPE=?")) {
			ps.setString(1, userId);
			ps.setString(2, type.name());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? null : LocalizedMessage.getSimpleMessage("ACK_" + type.name());
			}
		}
	}

	/** Records that the user has acknowledged the notice. */
	public static void doAcknowledge(Session session, String userId, AckType type) throws SQLException {
		Connection con = IMEnv.getDB();
		try (PreparedStatement ps = con.prepareStatement("INSERT IGNORE INTO IM_ACK (USERID, ACKTYPE) VALUES (?, ?)")) {
			ps.setString(1, userId);
			ps.setString(2, type.name());
			ps.executeUpdate();
		}
	}
}
