package com.calretro.pacs.modules.gwt.exception.usermanager;

import com.calretro.pacs.modules.gwt.exception.EPException;

/**
 * The user manager has already answered the request with a redirect; the caller writes nothing more.
 */
public class IMRedirectedException extends EPException {

	private static final long serialVersionUID = 1L;

	public IMRedirectedException() {
	}

	public IMRedirectedException(String message) {
		super(message);
	}
}
