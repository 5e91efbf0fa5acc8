/*
 * Formats DICOM person names: displayOrdinaryText turns the caret-separated components into
 * reading order, and displayReport (and the inherited table-cell display) uses it; canonize only
 * trims.
 */
package mellevex.types.string;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.types.IMType;

/**
 * DICOM person name "Family^Given^Middle^Prefix^Suffix".
 */
public class IMTypePN extends IMType {

	/** "Prefix Given Middle Family, Suffix" without the empty parts; a name without "^" as is. */
	public static String displayOrdinaryText( Session session, String personName ) {
		if ( personName == null )
			return "";
		if ( personName.indexOf( '^' ) < 0 )
			return personName.trim();
		// The four added carets give at least five parts, so p[0] to p[4] always exist, and limit
		// -1 keeps empty ones; "Doe^John^^Dr" gives "Dr John Doe".
		String[] p = ( personName + "^^^^" ).split( "\\^", -1 );
		StringBuilder sb = new StringBuilder();
		for ( String part : new String[] { p[3], p[1], p[2], p[0] } ) {
			if ( part.trim().length() > 0 )
				sb.append( sb.length() > 0 ? " " : "" ).append( part.trim() );
		}
		if ( p[4].trim().length() > 0 )
			sb.append( ", " ).append( p[4].trim() );
		return sb.toString();
	}

	@Override
	public String canonize( String value ) {
		return value == null ? "" : value.trim();
	}

	@Override
	public String displayReport( Session session, String value ) {
		return displayOrdinaryText( session, value );
	}
}
