package mellevex.types.date;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.types.IMType;

/**
 * A date and a time joined by "_": canonical YYYYMMDD_HHMMSS or YYYYMMDD; shown as
 * "MM/DD/YYYY HH:MM".
 */
public class IMTypeDA_TM extends IMType {

	private static final IMTypeDA DA = new IMTypeDA();
	private static final IMTypeTM TM = new IMTypeTM();

	/** {date, time} of "date[_time]"; the time is "" when absent. */
	public static String[] parseDateTime( String value ) {
		if ( value == null )
			return new String[] { "", "" };
		int p = value.indexOf( '_' );
		return p < 0 ? new String[] { value, "" } : new String[] { value.substring( 0, p ), value.substring( p + 1 ) };
	}

	@Override
	public String canonize( String value ) {
		String[] dt = parseDateTime( value );
		String time = TM.canonize( dt[1] );
		return DA.canonize( dt[0] ) + ( time.length() > 0 ? "_" + time : "" );
	}

	@Override
	public String displayReport( Session session, String value ) {
		String[] dt = parseDateTime( canonize( value ) );
		String time = IMTypeTM.show( dt[1] );
		return IMTypeDA.show( dt[0] ) + ( time.length() > 0 ? " " + time : "" );
	}
}
