package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/** One stored object of a study: its file name, size and checksum. */
public class RmiObjectFingerprint implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String m_name;
	public final long m_size;
	public final long m_crc;

	public RmiObjectFingerprint(String name, long size, long crc) {
		m_name = name;
		m_size = size;
		m_crc = crc;
	}
}
