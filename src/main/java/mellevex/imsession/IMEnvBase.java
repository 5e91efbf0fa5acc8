package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings: the process environment, then the Java system property of the same name, then the
 * shipped defaults (mellevex/imsession/defaults.properties).
 */
public class IMEnvBase {

	private static final Properties DEFAULTS = new Properties();

	static {
		try (InputStream in = IMEnvBase.class.getResourceAsStream("defaults.properties")) {
			if (in != null)
				DEFAULTS.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** @return the setting, or null when it is not set anywhere */
	public static String getEnv(String key) {
		String value = System.getenv(key);
		if (value == null)
			value = System.getProperty(key);
		if (value == null)
			value = DEFAULTS.getProperty(key);
		return value;
	}
}
