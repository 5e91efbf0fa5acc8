package mellevex.util;

import com.calretro.pacs.modules.gwt.session.BrowserInfo;

/**
 * Images of the button set in /art/b/.
 */
public class Button {

	/**
	 * A script that writes the named image of /art/b/ with the given size; extraAttrs are further
	 * attributes of the img tag, already escaped for a JS string.
	 */
	public static String getJsImage( BrowserInfo browserInfo, String image, int width, int height, String extraAttrs ) {
		return "<SCRIPT language=\"JavaScript\">document.write( '<img src=\"/art/b/" + JSHelper.jsEncode( Helper.htmlEncode( image ) ) + ".png\" width=\"" + width
				+ "\" height=\"" + height + "\" border=\"0\"" + extraAttrs + ">' );</SCRIPT>";
	}
}
