package com.calretro.pacs.services.usermanager.client.interfaces;

import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.modules.gwt.exception.usermanager.IMRedirectedException;
import com.calretro.pacs.modules.gwt.exception.usermanager.InsufficientRightsException;
import com.calretro.pacs.modules.gwt.exception.usermanager.NotFoundException;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.Envelope;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.pacs.services.usermanager.client.UserInfo;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The user manager service: sessions, users and each user's viewer backups.
 * Reached through Connector.getInstance().get(UserManagerFacade.Caller).
 */
public interface UserManagerFacade {

	Class<UserManagerFacade> Caller = UserManagerFacade.class;

	/** The session the request names; the session-id parameter must match the session. */
	Session getSessitaSession(HttpServletRequest request, HttpServletResponse response)
			throws SessionException, IMRedirectedException;

	/**
	 * @return the session the request names, or null when it names none
	 * @throws SessionException when the named session is unknown
	 */
	Session getSessitaSessionNoSessParCheck(HttpServletRequest request, HttpServletResponse response)
			throws SessionException;

	/** Like getSessitaSessionNoSessParCheck, but a request naming no session throws too. */
	Session getEnvelopeManagerSession(HttpServletRequest request, HttpServletResponse response)
			throws SessionException;

	UserInfo getUserInfo(Envelope envelope, String userId)
			throws InsufficientRightsException, SessionException, NotFoundException;

	/** Writes the user's backups as XML: &lt;backups&gt;&lt;backup id= description= custom= date=/&gt;... */
	void writeBackupListXml(Envelope envelope, String userId, OutputStream out) throws IOException, EPException;

	/** @return the id of the new custom copy of the backup, or null when there is none to copy */
	String saveBackupAsCustom(Envelope envelope, String userId, String backupId, String description)
			throws EPException;

	/** Deletes a custom backup; false when there is no such custom backup. */
	boolean deleteCustomBackup(Envelope envelope, String userId, String backupId) throws EPException;

	/** Makes the backup the user's current settings; false when there is no such backup. */
	boolean restoreBackup(Envelope envelope, String userId, String backupId) throws EPException;
}
