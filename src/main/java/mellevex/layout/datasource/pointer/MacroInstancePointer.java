package mellevex.layout.datasource.pointer;

/**
 * Names a macro of a layout together with the record it was rendered for (its row IDs), so a
 * refresh posted by the macro can find both.
 */
public class MacroInstancePointer {

	public static final String PREFIX = "_MIP_";

	public String m_macroID;
	public String[] m_rowIDs;

	public MacroInstancePointer( String macroID, String[] rowIDs ) {
		m_macroID = macroID;
		m_rowIDs = rowIDs;
	}

	public String composeID() {
		return PREFIX + FieldPointer.escape( m_macroID == null ? "" : m_macroID ) + "__" + RecordPointer.escapeIDs( m_rowIDs );
	}
}
