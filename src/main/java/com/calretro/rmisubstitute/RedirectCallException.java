package com.calretro.rmisubstitute;

/**
 * Thrown from a call's run: send this same call on to the given neighbour.
 */
public class RedirectCallException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String m_device;

	public RedirectCallException(String deviceId) {
		super("redirect to " + deviceId);
		m_device = deviceId;
	}

	public String getTargetDevice() { return m_device; }
}
