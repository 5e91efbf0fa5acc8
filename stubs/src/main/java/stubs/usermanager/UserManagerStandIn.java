/*
 * Stand-in for the user manager service, an outside server that this code reaches through
 * Connector.getInstance().get(UserManagerFacade.Caller). Found by ServiceLoader
 * (META-INF/services). It keeps users, sessions and viewer backups in the tables UM_USER,
 * UM_SESSION and UM_BACKUP of the platform database (IMEnv.getDB(), schema.sql); it has no login:
 * sessions are rows that a test or an operator inserts.
 */
package stubs.usermanager;

import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.modules.gwt.exception.usermanager.InsufficientRightsException;
import com.calretro.pacs.modules.gwt.exception.usermanager.NotFoundException;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.Envelope;
import com.calretro.pacs.services.usermanager.client.Rights;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.pacs.services.usermanager.client.User;
import com.calretro.pacs.services.usermanager.client.UserInfo;
import com.calretro.pacs.services.usermanager.client.interfaces.UserManagerFacade;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

public class UserManagerStandIn implements UserManagerFacade {

	/** Name of both the request parameter and the cookie that carry the session id. */
	public static final String SESSIONID = "sessionid";

	@Override
	public Session getSessitaSession(HttpServletRequest request, HttpServletResponse response) throws SessionException {
		String param = request.getParameter(SESSIONID);
		String cookie = cookie(request);
		if (param != null && cookie != null && !param.equals(cookie))
			throw new SessionException("session parameter does not match the session");
		return getEnvelopeManagerSession(request, response);
	}

	@Override
	public Session getSessitaSessionNoSessParCheck(HttpServletRequest request, HttpServletResponse response)
			throws SessionException {
		String id = cookie(request);
		if (id == null)
			id = request.getParameter(SESSIONID);
		return id == null ? null : session(id);
	}

	@Override
	public Session getEnvelopeManagerSession(HttpServletRequest request, HttpServletResponse response)
			throws SessionException {
		Session session = getSessitaSessionNoSessParCheck(request, response);
		if (session == null)
			throw new SessionException("no session");
		return session;
	}

	@Override
	public UserInfo getUserInfo(Envelope envelope, String userId)
			throws InsufficientRightsException, SessionException, NotFoundException {
		check(envelope, userId);
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RADIOLOGISTID FROM UM_USER WHERE USERID=?")) {
			ps.setString(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new NotFoundException("no user " + userId);
				return new UserInfo(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new SessionException(e.getMessage());
		}
	}

	@Override
	public void writeBackupListXml(Envelope envelope, String userId, OutputStream out) throws IOException, EPException {
		check(envelope, userId);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<backups>\n");
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"SELECT BACKUPID, DESCRIPTION, CUSTOM, CREATED FROM UM_BACKUP WHERE USERID=? ORDER BY CREATED, BACKUPID")) {
			ps.setString(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					xml.append("<backup id=\"").append(Helper.htmlEncode(rs.getString(1))).append("\" description=\"")
							.append(Helper.htmlEncode(rs.getString(2))).append("\" custom=\"").append(rs.getBoolean(3))
							.append("\" date=\"").append(rs.getTimestamp(4).toString().replaceFirst("\\.0$", ""))
							.append("\"/>\n");
			}
		} catch (SQLException e) {
			throw new EPException(e);
		}
		out.write(xml.append("</backups>\n").toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@Override
	public String saveBackupAsCustom(Envelope envelope, String userId, String backupId, String description)
			throws EPException {
		check(envelope, userId);
		String newId = UUID.randomUUID().toString();
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO UM_BACKUP (BACKUPID, USERID, DESCRIPTION, CUSTOM, SETTINGS)"
				+ " SELECT ?, USERID, ?, 1, SETTINGS FROM UM_BACKUP WHERE BACKUPID=? AND USERID=?")) {
			ps.setString(1, newId);
			ps.setString(2, description);
			ps.setString(3, backupId);
			ps.setString(4, userId);
			return ps.executeUpdate() > 0 ? newId : null;
		} catch (SQLException e) {
			throw new EPException(e);
		}
	}

	@Override
	public boolean deleteCustomBackup(Envelope envelope, String userId, String backupId) throws EPException {
		check(envelope, userId);
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"DELETE FROM UM_BACKUP WHERE BACKUPID=? AND USERID=? AND CUSTOM=1")) {
			ps.setString(1, backupId);
			ps.setString(2, userId);
			return ps.executeUpdate() > 0;
		} catch (SQLException e) {
			throw new EPException(e);
		}
	}

	@Override
	public boolean restoreBackup(Envelope envelope, String userId, String backupId) throws EPException {
		check(envelope, userId);
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE UM_USER u, UM_BACKUP b SET u.SETTINGS=b.SETTINGS"
				+ " WHERE b.BACKUPID=? AND b.USERID=? AND u.USERID=b.USERID")) {
			ps.setString(1, backupId);
			ps.setString(2, userId);
			return ps.executeUpdate() > 0;
		} catch (SQLException e) {
			throw new EPException(e);
		}
	}

	private static String cookie(HttpServletRequest request) {
		if (request.getCookies() != null)
			for (Cookie c : request.getCookies())
				if (SESSIONID.equals(c.getName()))
					return c.getValue();
		return null;
	}

	/** The envelope's session may act for userId when it is that user's or has the admin right. */
	private static void check(Envelope envelope, String userId) throws SessionException, InsufficientRightsException {
		Session session = session(envelope == null ? null : envelope.getSessionId());
		if (!session.getUser().getUserId().equals(userId) && !session.getRights().hasAdminRight())
			throw new InsufficientRightsException("session may not act for " + userId);
	}

	private static Session session(String sessionId) throws SessionException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT USERID FROM UM_SESSION WHERE SESSIONID=?")) {
			ps.setString(1, sessionId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new SessionException("unknown session " + sessionId);
				String userId = rs.getString(1);
				String[] u = user(userId);
				User profileUser = u[2] == null ? null : toUser(u[2], user(u[2]));
				return new Session(sessionId, toUser(userId, u), profileUser,
						new Rights(new HashSet<>(Arrays.asList(u[4].split(",")))));
			}
		} catch (SQLException e) {
			throw new SessionException(e.getMessage());
		}
	}

	private static User toUser(String userId, String[] u) {
		return new User(userId, u[0], u[1], u[5]);
	}

	/** @return FULLNAME, GROUPID, PROFILEUSERID, RADIOLOGISTID, RIGHTS, LOCALE of the user */
	private static String[] user(String userId) throws SQLException, SessionException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
				"SELECT FULLNAME, GROUPID, PROFILEUSERID, RADIOLOGISTID, RIGHTS, LOCALE FROM UM_USER WHERE USERID=?")) {
			ps.setString(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new SessionException("session of unknown user " + userId);
				String[] u = new String[6];
				for (int i = 0; i < u.length; i++)
					u[i] = rs.getString(i + 1);
				return u;
			}
		}
	}
}
