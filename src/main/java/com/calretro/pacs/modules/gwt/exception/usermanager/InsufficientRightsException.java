package com.calretro.pacs.modules.gwt.exception.usermanager;

import com.calretro.pacs.modules.gwt.exception.EPException;

/**
 * The session's user lacks a right the call needs.
 */
public class InsufficientRightsException extends EPException {

	private static final long serialVersionUID = 1L;

	public InsufficientRightsException() {
	}

	public InsufficientRightsException(String message) {
		super(message);
	}
}
