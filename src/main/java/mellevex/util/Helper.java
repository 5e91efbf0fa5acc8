package mellevex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logging, encoding and string helpers shared by the whole platform.
 */
public class Helper {

	private static final Logger LOG = LogManager.getLogger(Helper.class);

	public static void DEBUG(String msg) {
		LOG.debug(msg);
	}

	public static void DEBUG(String where, String msg) {
		LOG.debug(where + ": " + msg);
	}

	public static void DEBUG(Throwable th) {
		LOG.debug(toString(th));
	}

	public static void ERRORLOG(String msg) {
		LOG.error(msg);
	}

	public static void ERRORLOG(String where, String msg) {
		LOG.error(where + ": " + msg);
	}

	/** Logs an exception that the caller can do nothing about. */
	public static void defaultCatch(Throwable th) {
		LOG.error(toString(th));
	}

	/** @return the throwable with its stack trace */
	public static String toString(Throwable th) {
		if (th == null)
			return "null";
		StringWriter sw = new StringWriter();
		th.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String throwable2String(Throwable th) {
		return toString(th);
	}

	/** Escapes the HTML special characters; null gives "". */
	public static String htmlEncode(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** URL-encodes as UTF-8; null gives "". */
	public static String URLEncodeUTF8(String s) {
		if (s == null)
			return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decodes a UTF-8 URL-encoded value; null gives null. */
	public static String URLDecodeUTF8(String s) {
		if (s == null)
			return null;
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Encodes a list name for a URL parameter of the list pages. */
	public static String encodeByRty(String s) {
		return URLEncodeUTF8(s);
	}

	/** Replaces every occurrence of from by to; null s gives null. */
	public static String replace(String s, String from, String to) {
		if (s == null || from == null || from.isEmpty())
			return s;
		return s.replace(from, to == null ? "" : to);
	}

	/** @return a sorted copy, ignoring case; null gives null */
	public static String[] sortCaseInSensitive(String[] values) {
		if (values == null)
			return null;
		String[] sorted = values.clone();
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		return sorted;
	}

	/**
	 * @param allowed the allowed characters; "a..b" stands for every character from a to b, so
	 *            "0..9." allows digits and dots
	 * @return true when s is not null and has no other character
	 */
	public static boolean containsOnly(String s, String allowed) {
		if (s == null || allowed == null)
			return false;
		for (char c : s.toCharArray()) {
			if (!isAllowed(c, allowed))
				return false;
		}
		return true;
	}

	private static boolean isAllowed(char c, String allowed) {
		for (int i = 0; i < allowed.length(); i++) {
			if (i + 3 < allowed.length() && allowed.startsWith("..", i + 1)) {
				if (c >= allowed.charAt(i) && c <= allowed.charAt(i + 3))
					return true;
				i += 3;
			} else if (c == allowed.charAt(i)) {
				return true;
			}
		}
		return false;
	}
}
