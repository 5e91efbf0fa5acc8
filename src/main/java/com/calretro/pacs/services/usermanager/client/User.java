/*
 * Holds a user's id, full name, primary group id and language tag in final fields, set once in the
 * constructor and never checked, so any may be null. StateForRequest treats a null or empty tag as
 * the default locale.
 */
package com.calretro.pacs.services.usermanager.client;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_userId;
	private final String m_fullName;
	private final String m_primaryGroupId;
	private final String m_locale;

	public User(String userId, String fullName, String primaryGroupId, String locale) {
		m_userId = userId;
		m_fullName = fullName;
		m_primaryGroupId = primaryGroupId;
		m_locale = locale;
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

	/** @return the user's language tag, or null for the default */
	public String getLocale() {
		return m_locale;
	}
}
