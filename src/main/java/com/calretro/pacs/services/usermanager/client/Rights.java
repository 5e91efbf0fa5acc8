/*
 * Keeps the given set itself, so later changes to it show here. hasAdminRight asks that set
 * whether it holds the exact string ADMIN.
 */
package com.calretro.pacs.services.usermanager.client;

import java.io.Serializable;
import java.util.Set;

/**
 * The names of the rights a user holds.
 */
public class Rights implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ADMIN = "ADMIN";

	private final Set<String> m_rights;

	public Rights(Set<String> rights) {
		m_rights = rights;
	}

	public boolean hasAdminRight() {
		return m_rights.contains(ADMIN);
	}
}
