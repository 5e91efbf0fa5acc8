package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * What the viewer loads at start: the user's settings, the monitor setup, the names of the
 * hanging layouts and the default layout.
 */
public class EPVUserData implements IsSerializable
{
	public String settings;
	public String monitors;
	public String list;
	public String hanging;
}
