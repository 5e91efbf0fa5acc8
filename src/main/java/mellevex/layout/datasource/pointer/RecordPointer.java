package mellevex.layout.datasource.pointer;

import java.util.ArrayList;
import java.util.List;

/**
 * Names one record of a table alias by its row IDs (null for a record not yet in the database).
 */
public class RecordPointer {

	public String m_table;
	public String[] m_rowIDs;

	public RecordPointer( String table, String[] rowIDs ) {
		m_table = table;
		m_rowIDs = rowIDs;
	}

	/** table + "__" + the escaped row IDs, each followed by "__"; "-" for no IDs. */
	public String encode() {
		return FieldPointer.escape( m_table ) + "__" + escapeIDs( m_rowIDs );
	}

	public static RecordPointer decode( String encoded ) {
		int p = encoded.indexOf( "__" );
		return new RecordPointer( FieldPointer.unescape( encoded.substring( 0, p ) ), unescapeIDs( encoded.substring( p + 2 ) ) );
	}

	static String escapeIDs( String[] ids ) {
		if ( ids == null )
			return "-";
		StringBuilder sb = new StringBuilder();
		for ( String id : ids )
			sb.append( FieldPointer.escape( id ) ).append( "__" );
		return sb.toString();
	}

	static String[] unescapeIDs( String s ) {
		if ( s.equals( "-" ) )
			return null;
		List<String> ids = new ArrayList<>();
		int start = 0;
		for ( int p = s.indexOf( "__" ); p >= 0; p = s.indexOf( "__", start ) ) {
			ids.add( FieldPointer.unescape( s.substring( start, p ) ) );
			start = p + 2;
		}
		return ids.toArray( new String[0] );
	}

	@Override
	public String toString() {
		return encode();
	}
}
