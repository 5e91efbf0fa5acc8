package com.calretro.pacs.modules.gwt.descriptors.list;

/**
 * The kinds of stored lists, with the numbers the older tables use for them.
 */
public enum ListType {
	STUDY( 1 ), PRACTICE( 21 );

	private final int m_legacyType;

	ListType( int legacyType ) {
		m_legacyType = legacyType;
	}

	public int getLegacyType() {
		return m_legacyType;
	}

	/** IllegalArgumentException for a number of no kind. */
	public static ListType getForLegacyType( int legacyType ) {
		for ( ListType type : values() )
			if ( type.m_legacyType == legacyType )
				return type;
		throw new IllegalArgumentException( "No list type " + legacyType );
	}
}
