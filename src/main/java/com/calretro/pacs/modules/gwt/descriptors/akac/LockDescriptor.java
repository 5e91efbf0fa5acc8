package com.calretro.pacs.modules.gwt.descriptors.akac;

import java.io.Serializable;

/**
 * The lock of a study: whether it is locked, and by whom.
 */
public class LockDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_lockOwner;
	private final boolean m_locked;

	public LockDescriptor( String lockOwner, boolean locked ) {
		m_lockOwner = lockOwner;
		m_locked = locked;
	}

	public String getLockOwner() {
		return m_lockOwner;
	}

	public boolean isLocked() {
		return m_locked;
	}
}
