package com.calretro.pacs.modules.gwt.debug.client;

/**
 * Debug output of the client code.
 */
public class Debug {

	/** Writes the message to the browser console, when there is one. */
	public static native void console(String message) /*-{
		if ($wnd.console) {
			$wnd.console.log(message);
		}
	}-*/;
}
