package com.calretro.pacs.modules.gwt.session;

import java.io.Serializable;

/**
 * What the page knows about the user's browser; the button helpers take it.
 */
public class BrowserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public BrowserInfo() {
	}
}
