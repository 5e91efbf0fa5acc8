package com.calretro.pacs.modules.gwt.exception;

/**
 * Checked exception of the web modules. The no-arg constructor is for GWT serialization.
 */
public class EPException extends Exception {

	private static final long serialVersionUID = 1L;

	public EPException() {
	}

	public EPException(String message) {
		super(message);
	}

	public EPException(Throwable cause) {
		super(cause);
	}
}
