package com.calretro.pacs.services.usermanager.client;

import com.calretro.rmisubstitute.iface.EradSession;

/**
 * A logged-in session as the user manager hands it out: the user, the user whose profile
 * applies (usually the same), the rights, and the envelope that identifies the session in
 * calls back to the user manager.
 */
public class Session implements EradSession {

	private final String m_sessionId;
	private final User m_user;
	private final User m_profileUser;
	private final Rights m_rights;
	private final Envelope m_envelope;

	public Session(String sessionId, User user, User profileUser, Rights rights) {
		m_sessionId = sessionId;
		m_user = user;
		m_profileUser = profileUser == null ? user : profileUser;
		m_rights = rights;
		m_envelope = new Envelope(sessionId);
	}

	public String getSessionId() {
		return m_sessionId;
	}

	public User getUser() {
		return m_user;
	}

	public User getProfileUser() {
		return m_profileUser;
	}

	public Rights getRights() {
		return m_rights;
	}

	public Envelope getEnvelope() {
		return m_envelope;
	}
}
