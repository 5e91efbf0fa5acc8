/*
 * An EPException subtype with no state of its own; the message is optional.
 */
package com.calretro.pacs.modules.gwt.exception;

public class LockException extends EPException {

	private static final long serialVersionUID = 1L;

	public LockException() {
	}

	public LockException(String message) {
		super(message);
	}
}
