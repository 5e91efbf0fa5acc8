package com.calretro.pacs.services.usermanager.client;

import java.io.Serializable;

/**
 * Identifies the calling session in calls to the user manager.
 */
public class Envelope implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_sessionId;

	public Envelope(String sessionId) {
		m_sessionId = sessionId;
	}

	public String getSessionId() {
		return m_sessionId;
	}
}
