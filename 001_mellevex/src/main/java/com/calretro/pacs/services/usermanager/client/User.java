package com.calretro.pacs.services.usermanager.client;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_userId;
	private final String m_fullName;
	private final String m_primaryGroupId;

	public User(String userId, String fullName, String primaryGroupId) {
		m_userId = userId;
		m_fullName = fullName;
		m_primaryGroupId = primaryGroupId;
	}

	public String getUserId() {
		return m_userId;
	}

	public String getFullName() {
		return m_fullName;
	}

	public String getPrimaryGroupId() {
		return m_primaryGroupId;
	}
}
