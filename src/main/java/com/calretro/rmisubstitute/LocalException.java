package com.calretro.rmisubstitute;

/**
 * A final error on this device: reported to the caller as it is, never redirected or retried.
 */
public class LocalException extends Exception {
	private static final long serialVersionUID = 1L;

	public LocalException(String msg) {
		super(msg);
	}
}
