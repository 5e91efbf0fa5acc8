package mellevex.types;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.types.string.IMTypePN;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A value type of record fields, named by its code (DICOM value representations such as DA, TM,
 * PN): its canonical stored form and its display.
 */
public abstract class IMType {

	private static final Map<String, IMType> TYPES = new HashMap<>();

	static {
		TYPES.put( "DA", new IMTypeDA() );
		TYPES.put( "TM", new IMTypeTM() );
		TYPES.put( "DA_TM", new IMTypeDA_TM() );
		TYPES.put( "PN", new IMTypePN() );
		TYPES.put( "STAT", new IMTypeSTAT() );
	}

	/** The type of a code; IllegalArgumentException for an unknown code. */
	public static IMType getTypeFor( String code ) {
		IMType type = TYPES.get( code );
		if ( type == null )
			throw new IllegalArgumentException( "Unknown type " + code );
		return type;
	}

	/** The canonical form of a value; "" for an empty or unreadable one. */
	public abstract String canonize( String value );

	/** The canonical value as text for a report. */
	public abstract String displayReport( Session session, String value );

	/** The value as text in a table cell of the field; pars may be null. */
	public String displayFieldText( Session session, String value, String fieldID, Properties pars ) {
		return displayReport( session, value );
	}
}
