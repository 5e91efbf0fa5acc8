package com.calretro.epvweb.server;

import com.calretro.pacs.connector.Connector;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.pacs.services.usermanager.client.interfaces.UserManagerFacade;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * The viewer's session, settings, monitor setups and hanging layouts. They are kept in the
 * tables EPV_SETTINGS, EPV_MONITORS and EPV_LAYOUTS; rows with an empty user (and group) apply
 * to everybody, a user's own row wins over the group's. The *Url and *App variants answer the
 * same values for HTTP, "" instead of null.
 */
public abstract class EPVHangingServiceImpl extends RemoteServiceServlet
{
	/**
	 * @return the session of the current RPC request; null outside an RPC request or when the
	 *         request has no valid session
	 */
	public Session getCurrentSession()
	{
		HttpServletRequest request = getThreadLocalRequest();
		if (request == null)
			return null;
		try {
			UserManagerFacade userManager = (UserManagerFacade)Connector.getInstance().get(UserManagerFacade.Caller);
			return userManager.getSessitaSessionNoSessParCheck(request, getThreadLocalResponse());
		} catch (SessionException e) {
			Helper.ERRORLOG(e.getMessage());
			return null;
		}
	}

	public String getCurrentUserId()
	{
		Session session = getCurrentSession();
		return session == null ? null : session.getUser().getUserId();
	}

	public String loadSettings(String user, String group, String name)
	{
		return query("SELECT VALUE FROM EPV_SETTINGS WHERE NAME=? AND USERID IN (?, '') AND GROUPID IN (?, '') ORDER BY USERID DESC, GROUPID DESC", name, user, group);
	}

	public String loadSettingsUrl(String user, String group, String name)
	{
		return nonNull(loadSettings(user, group, name));
	}

	/**
	 * @return the monitor setup for the browser, else the one for every browser ("")
	 */
	public String getSetup(String browser)
	{
		return query("SELECT SETUP FROM EPV_MONITORS WHERE BROWSER IN (?, '') ORDER BY BROWSER DESC", browser);
	}

	public String getLayout(String user, String name)
	{
		return query("SELECT LAYOUT FROM EPV_LAYOUTS WHERE NAME=? AND USERID IN (?, '') ORDER BY USERID DESC", name, user);
	}

	public String getLayoutApp(String user, String name)
	{
		return nonNull(getLayout(user, name));
	}

	/**
	 * @return the names of the layouts the user may use, sorted, separated by ';'
	 */
	public String getLayoutsList(String user)
	{
		StringBuilder list = new StringBuilder();
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT DISTINCT NAME FROM EPV_LAYOUTS WHERE USERID IN (?, '') ORDER BY NAME")) {
			ps.setString(1, user);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					list.append(list.length() > 0 ? ";" : "").append(rs.getString(1));
			}
		} catch (SQLException e) {
			Helper.defaultCatch(e);
			return null;
		}
		return list.toString();
	}

	public String getLayoutsListApp(String user)
	{
		return nonNull(getLayoutsList(user));
	}

	private static String nonNull(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * @return the first column of the first row, null when there is none
	 */
	private static String query(String sql, String... params)
	{
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			Helper.defaultCatch(e);
			return null;
		}
	}
}
