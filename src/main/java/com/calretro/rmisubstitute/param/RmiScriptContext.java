package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/** The task an archive retrieve runs for: its id and the user who started it. */
public class RmiScriptContext implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String m_taskId;
	public final String m_user;

	public RmiScriptContext(String taskId, String user) {
		m_taskId = taskId;
		m_user = user;
	}
}
