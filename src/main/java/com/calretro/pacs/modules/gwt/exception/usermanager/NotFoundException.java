package com.calretro.pacs.modules.gwt.exception.usermanager;

import com.calretro.pacs.modules.gwt.exception.EPException;

/**
 * The user manager does not know the object asked for.
 */
public class NotFoundException extends EPException {

	private static final long serialVersionUID = 1L;

	public NotFoundException() {
	}

	public NotFoundException(String message) {
		super(message);
	}
}
