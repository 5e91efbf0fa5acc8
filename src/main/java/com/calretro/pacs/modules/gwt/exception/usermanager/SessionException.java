package com.calretro.pacs.modules.gwt.exception.usermanager;

import com.calretro.pacs.modules.gwt.exception.EPException;

/**
 * The session is missing, unknown or expired.
 */
public class SessionException extends EPException {

	private static final long serialVersionUID = 1L;

	public SessionException() {
	}

	public SessionException(String message) {
		super(message);
	}
}
