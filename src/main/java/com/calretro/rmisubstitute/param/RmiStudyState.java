package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/** The state of a study on the device that answered, and its number of objects. */
public class RmiStudyState implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String m_state;
	public final int m_objects;

	public RmiStudyState(String state, int objects) {
		m_state = state;
		m_objects = objects;
	}
}
