package com.calretro.rmisubstitute.param.lists;

import java.io.Serializable;

/** A worklist as it travels to the peers: its name and its definition. */
public class ListDescription implements Serializable {
	private static final long serialVersionUID = 1L;
	public final ListParam m_list;
	public final String m_definition;

	public ListDescription(ListParam list, String definition) {
		m_list = list;
		m_definition = definition;
	}
}
