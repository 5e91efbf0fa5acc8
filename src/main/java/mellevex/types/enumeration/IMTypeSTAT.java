package mellevex.types.enumeration;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.types.IMType;

/**
 * The reading status of a study (STAT), stored as its number.
 */
public class IMTypeSTAT extends IMType {

	public static final String[] STATES = { "Unviewed", "Viewed", "Reported", "Approved" };

	@Override
	public String canonize( String value ) {
		return value == null ? "" : value.trim();
	}

	/** The name of the status; a value of no status as it is. */
	@Override
	public String displayReport( Session session, String value ) {
		try {
			return STATES[Integer.parseInt( canonize( value ) )];
		} catch ( RuntimeException e ) {
			return canonize( value );
		}
	}
}
