package com.calretro.rmisubstitute;

/**
 * A call failed on this or on another device. A wrapped cause is kept as its text and stack
 * trace only, so the exception always crosses the wire.
 */
public class RMIException extends Exception {
	private static final long serialVersionUID = 1L;

	public RMIException(String msg) {
		super(msg);
	}

	public RMIException(Throwable cause) {
		this(String.valueOf(cause), cause);
	}

	public RMIException(String msg, Throwable cause) {
		super(msg);
		if (cause != null)
			setStackTrace(cause.getStackTrace());
	}
}
