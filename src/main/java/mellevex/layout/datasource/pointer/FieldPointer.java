package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;

/**
 * Names one field of a record: the table alias of the layout type ("" for the root table) and the
 * field id.
 */
public class FieldPointer {

	public String m_stable;
	public String m_sfieldID;

	public FieldPointer( String table, String field ) {
		m_stable = table == null ? "" : table;
		m_sfieldID = field;
	}

	public FieldPointer( FieldPointer other ) {
		this( other.m_stable, other.m_sfieldID );
	}

	/** A link "table_field" from the property of the given part. */
	public FieldPointer( LayoutPart part, String link ) throws IMException {
		this( part, link, false );
	}

	/**
	 * A link "table_field"; with bareField a link without "_" is a field of the root table.
	 */
	public FieldPointer( LayoutPart part, String link, boolean bareField ) throws IMException {
		int p = link.indexOf( '_' );
		if ( p < 0 && bareField && link.length() > 0 ) {
			m_stable = "";
			m_sfieldID = link;
			return;
		}
		if ( p <= 0 || p == link.length() - 1 )
			throw new IMException( "Invalid field link \"" + link + "\"" + ( part.getID() == null ? "" : " in " + part.getID() ) );
		m_stable = link.substring( 0, p );
		m_sfieldID = link.substring( p + 1 );
	}

	@Override
	public boolean equals( Object o ) {
		return o instanceof FieldPointer && m_stable.equals( ( (FieldPointer) o ).m_stable ) && m_sfieldID.equals( ( (FieldPointer) o ).m_sfieldID );
	}

	@Override
	public int hashCode() {
		return m_stable.hashCode() * 31 + m_sfieldID.hashCode();
	}

	/**
	 * Letters and digits stay, every other character becomes "_" and two hex digits, so "__" never
	 * occurs in the result and can separate parts.
	 */
	static String escape( String s ) {
		StringBuilder sb = new StringBuilder();
		for ( byte b : s.getBytes( java.nio.charset.StandardCharsets.UTF_8 ) ) {
			if ( ( b >= 'a' && b <= 'z' ) || ( b >= 'A' && b <= 'Z' ) || ( b >= '0' && b <= '9' ) )
				sb.append( (char) b );
			else
				sb.append( String.format( "_%02X", b & 0xff ) );
		}
		return sb.toString();
	}

	static String unescape( String s ) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			if ( c == '_' ) {
				out.write( Integer.parseInt( s.substring( i + 1, i + 3 ), 16 ) );
				i += 2;
			} else
				out.write( c );
		}
		return new String( out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8 );
	}
}
