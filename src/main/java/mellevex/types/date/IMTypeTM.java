package mellevex.types.date;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.types.IMType;

/**
 * DICOM time: canonical HHMMSS; read also as HHMM, HH:MM[:SS] and with a fraction of seconds;
 * shown as HH:MM.
 */
public class IMTypeTM extends IMType {

	@Override
	public String canonize( String value ) {
		if ( value == null )
			return "";
		String v = value.trim().replace( ":", "" );
		int dot = v.indexOf( '.' );
		if ( dot >= 0 )
			v = v.substring( 0, dot );
		if ( v.matches( "\\d{4}" ) )
			v += "00";
		if ( !v.matches( "([01]\\d|2[0-3])[0-5]\\d[0-5]\\d" ) )
			return "";
		return v;
	}

	@Override
	public String displayReport( Session session, String value ) {
		return show( canonize( value ) );
	}

	static String show( String canonical ) {
		return canonical.length() == 6 ? canonical.substring( 0, 2 ) + ":" + canonical.substring( 2, 4 ) : "";
	}

	/** A text input (HH:MM) named "qe_"+name with id name, and a hidden "qo_"+name. */
	public static String getReportTimeInput( String name, String value ) {
		String shown = show( new IMTypeTM().canonize( value ) );
		return "<input type=text name=\"qe_" + name + "\" id=\"" + name + "\" value=\"" + shown + "\" size=5 maxlength=5>"
				+ "<input type=hidden name=\"qo_" + name + "\" value=\"" + shown + "\">";
	}
}
