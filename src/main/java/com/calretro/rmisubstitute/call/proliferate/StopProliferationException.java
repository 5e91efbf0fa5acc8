package com.calretro.rmisubstitute.call.proliferate;

/**
 * Thrown from runLocal: the change is applied here but is not passed on to further peers.
 */
public class StopProliferationException extends Exception {
	private static final long serialVersionUID = 1L;

	public StopProliferationException(String msg) {
		super(msg);
	}
}
