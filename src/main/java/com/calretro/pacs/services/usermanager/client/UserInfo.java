package com.calretro.pacs.services.usermanager.client;

import java.io.Serializable;

/**
 * What the user manager tells about a user beyond the session.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_radiologistId;

	public UserInfo(String radiologistId) {
		m_radiologistId = radiologistId;
	}

	public String getRadiologistId() {
		return m_radiologistId;
	}
}
