package mellevex.types.date;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * DICOM date: canonical YYYYMMDD; read also as YYYY-MM-DD, YYYY.MM.DD or MM/DD/YYYY; shown as
 * MM/DD/YYYY.
 */
public class IMTypeDA extends IMType {

	@Override
	public String canonize( String value ) {
		if ( value == null )
			return "";
		String v = value.trim();
		if ( v.matches( "\\d{8}" ) )
			return v;
		if ( v.matches( "\\d{4}[-.]\\d{2}[-.]\\d{2}" ) )
			return v.substring( 0, 4 ) + v.substring( 5, 7 ) + v.substring( 8, 10 );
		if ( v.matches( "\\d{1,2}/\\d{1,2}/\\d{4}" ) ) {
			String[] p = v.split( "/" );
			return p[2] + pad( p[0] ) + pad( p[1] );
		}
		return "";
	}

	private static String pad( String s ) {
		return s.length() == 1 ? "0" + s : s;
	}

	@Override
	public String displayReport( Session session, String value ) {
		return show( canonize( value ) );
	}

	static String show( String canonical ) {
		return canonical.length() == 8 ? canonical.substring( 4, 6 ) + "/" + canonical.substring( 6, 8 ) + "/" + canonical.substring( 0, 4 ) : "";
	}

	/**
	 * A short text input (MM/DD/YYYY) named "qe_"+name with id name, and a hidden "qo_"+name with
	 * the original value.
	 *
	 * @param extraAttributes further attributes of the text input, or null
	 */
	public String inputShort( String name, String value, boolean readOnly, String extraAttributes ) throws IOException {
		String shown = show( canonize( value ) );
		return "<input type=text name=\"qe_" + name + "\" id=\"" + getInputFocusID( name ) + "\" value=\"" + shown + "\" size=10 maxlength=10"
				+ ( readOnly ? " readonly" : "" ) + ( extraAttributes == null ? "" : " " + extraAttributes ) + ">"
				+ "<input type=hidden name=\"qo_" + name + "\" value=\"" + Helper.htmlEncode( shown ) + "\">";
	}

	public String getInputFocusID( String name ) {
		return name;
	}
}
