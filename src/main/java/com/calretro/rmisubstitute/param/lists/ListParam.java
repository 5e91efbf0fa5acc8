package com.calretro.rmisubstitute.param.lists;

import java.io.Serializable;

/** Names a worklist: its owner and its name. */
public class ListParam implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String m_owner;
	public final String m_name;

	public ListParam(String owner, String name) {
		m_owner = owner;
		m_name = name;
	}
}
