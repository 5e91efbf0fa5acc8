package mellevex.util;

import java.util.Collection;
import java.util.Map;

import com.calretro.pacs.modules.gwt.session.BrowserInfo;

/**
 * JavaScript values and button markup for the pages.
 */
public class JSHelper {

	/** Folder of the named button images. */
	private static final String BUTTON_DIR = "/art/b/";

	/**
	 * @return the JSON form of null, a String or char, a Number or Boolean, a Map (Properties
	 *         too) or an array or Collection of these
	 */
	public static String toJSON(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.length() > 1)
					sb.append(',');
				sb.append(toJSON(String.valueOf(e.getKey()))).append(':').append(toJSON(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (o instanceof Object[] || o instanceof Collection) {
			sb.append('[');
			for (Object v : o instanceof Object[] ? java.util.Arrays.asList((Object[]) o) : (Collection<?>) o) {
				if (sb.length() > 1)
					sb.append(',');
				sb.append(toJSON(v));
			}
			return sb.append(']').toString();
		}
		return sb.append('"').append(jsEncode(o.toString())).append('"').toString();
	}

	/** Escapes s for the inside of a JavaScript string literal in either quotes; null gives "". */
	public static String jsEncode(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			// keeps "</script>" in a value from closing the page's script block
			case '/': sb.append(i > 0 && s.charAt(i - 1) == '<' ? "\\/" : "/"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/** @param button a button name (an image in /art/b/) or an image path starting with "/" */
	public static String getJsButton(BrowserInfo browserInfo, String button, String alt) {
		return image(button, 0, 0, alt);
	}

	/** An HTML button labelled by the message labelKey, with the message altKey as tooltip. */
	public static String getJsLocalizedButton(String labelKey, String altKey, boolean disabled) {
		return "<input type=\"button\" value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey))
				+ "\" title=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(altKey)) + "\""
				+ (disabled ? " disabled" : "") + ">";
	}

	/** The button as a link that runs jsCode; width and height 0 keep the image's own size. */
	public static String getJsButtonLink(BrowserInfo browserInfo, String jsCode, String button, int width, int height,
			String alt) {
		return getJsButtonSLink(browserInfo, "javascript:" + jsCode, button, width, height, alt);
	}

	/** The button as a link to href; width and height 0 keep the image's own size. */
	public static String getJsButtonSLink(BrowserInfo browserInfo, String href, String button, int width, int height,
			String alt) {
		return "<a href=\"" + Helper.htmlEncode(href) + "\">" + image(button, width, height, alt) + "</a>";
	}

	private static String image(String button, int width, int height, String alt) {
		String src = button.startsWith("/") ? button : BUTTON_DIR + button + ".png";
		return "<img src=\"" + Helper.htmlEncode(src) + "\" border=\"0\""
				+ (width > 0 ? " width=\"" + width + "\"" : "") + (height > 0 ? " height=\"" + height + "\"" : "")
				+ " alt=\"" + Helper.htmlEncode(alt) + "\" title=\"" + Helper.htmlEncode(alt) + "\">";
	}
}
