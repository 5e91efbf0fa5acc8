package com.calretro.pacs.toolbox;

import java.util.Locale;

import com.calretro.pacs.services.usermanager.client.Session;

/**
 * State of the request the current thread serves: its locale.
 */
public class StateForRequest {

	private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

	/** Sets the thread's locale to the session user's; null resets it to the default. */
	public static void SetLocale(Session session) {
		String tag = session == null || session.getUser() == null ? null : session.getUser().getLocale();
		if (tag == null || tag.isEmpty())
			LOCALE.remove();
		else
			LOCALE.set(Locale.forLanguageTag(tag));
	}

	public static Locale getLocale() {
		Locale locale = LOCALE.get();
		return locale == null ? Locale.ROOT : locale;
	}
}
