package com.calretro.pacs.modules.gwt.helper;

/**
 * The notices a user must acknowledge once.
 */
public enum AckType {
	WEBVIEWER
}
