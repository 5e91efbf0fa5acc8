package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/** Who holds the lock of a study (null owner: not locked). */
public class RmiLockDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String m_lockId;
	public final String m_owner;

	public RmiLockDescriptor(String lockId, String owner) {
		m_lockId = lockId;
		m_owner = owner;
	}
}
