package mellevex.layout;

/**
 * The mode a layout is rendered in. Modes form families: equals matches the family (CREATE,
 * BATCHAPPROVING and VIEWEREDITING are EDITING modes), equalsStrict the exact mode.
 */
public final class OperatingMode {

	private final String m_name;
	private final OperatingMode m_family;

	OperatingMode( String name, OperatingMode family ) {
		m_name = name;
		m_family = family == null ? this : family;
	}

	public boolean equalsStrict( OperatingMode other ) {
		return this == other;
	}

	@Override
	public boolean equals( Object other ) {
		return other instanceof OperatingMode && ( (OperatingMode) other ).m_family == m_family;
	}

	@Override
	public int hashCode() {
		return m_family.m_name.hashCode();
	}

	@Override
	public String toString() {
		return m_name;
	}
}
