package com.calretro.epvweb.client;

/**
 * What the browser can do.
 */
public class ERHostCaps
{
	public static native boolean SupportWebsocket()
	/*-{
		return !!$wnd.WebSocket;
	}-*/;
}
