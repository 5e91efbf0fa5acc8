package mellevex.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.calretro.pacs.toolbox.StateForRequest;

/**
 * Texts from the message bundle mellevex/util/messages*.properties, in the request's locale.
 */
public class LocalizedMessage {

	private static final String BUNDLE = "mellevex.util.messages";

	/** @return the message, or the key itself when the bundle has none */
	public static String getSimpleMessage(String key) {
		Locale locale = StateForRequest.getLocale();
		try {
			return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
