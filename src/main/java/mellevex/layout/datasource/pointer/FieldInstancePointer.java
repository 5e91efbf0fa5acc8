package mellevex.layout.datasource.pointer;

/**
 * A field of one record instance; its form input name is what a form posts the field's value
 * under (with "qe_" for the current and "qo_" for the original value).
 */
public class FieldInstancePointer {

	public static final String PREFIX = "_FFP_";

	public FieldPointer m_field;
	public String m_instance;

	public FieldInstancePointer( FieldPointer field, String instance ) {
		m_field = field;
		m_instance = instance;
	}

	/** "_FFP_" + table + "__" + field + "__" + instance, each part escaped. */
	public String composeFormInputName() {
		return PREFIX + FieldPointer.escape( m_field.m_stable ) + "__" + FieldPointer.escape( m_field.m_sfieldID ) + "__" + FieldPointer.escape( m_instance );
	}

	/** The pointer of a form input name, with or without "qe_"/"qo_"; null if it is none. */
	public static FieldInstancePointer decode( String formInputName ) {
		String name = formInputName;
		if ( name.startsWith( "qe_" ) || name.startsWith( "qo_" ) )
			name = name.substring( 3 );
		if ( !name.startsWith( PREFIX ) )
			return null;
		String[] parts = name.substring( PREFIX.length() ).split( "__", -1 );
		if ( parts.length != 3 )
			return null;
		return new FieldInstancePointer( new FieldPointer( FieldPointer.unescape( parts[0] ), FieldPointer.unescape( parts[1] ) ), FieldPointer.unescape( parts[2] ) );
	}
}
