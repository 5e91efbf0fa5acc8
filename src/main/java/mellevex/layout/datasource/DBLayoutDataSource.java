package mellevex.layout.datasource;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.exception.IMException;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.List;

/**
 * The data source of a layout type whose record is kept in database tables (see
 * EntryLayoutFactory). Values come from the entry it is set to; without an entry every value is
 * null.
 */
public class DBLayoutDataSource extends LayoutDataSource {

	private final String m_layoutType;
	private final List<EntryLayoutFactory.TableDef> m_tables;
	protected DBLDSEntry m_entry;

	public DBLayoutDataSource( String layoutType ) throws IMException {
		m_layoutType = layoutType;
		m_tables = EntryLayoutFactory.getTables( layoutType );
	}

	public String getLayoutType() {
		return m_layoutType;
	}

	protected DBLDSEntry.Record getRecord( String table ) {
		return m_entry == null ? null : m_entry.getRecord( table );
	}

	/** The ID values of the current row of the table alias; null for a new row. */
	public String[] getIDFieldVals( Session session, String table ) {
		DBLDSEntry.Record record = getRecord( table );
		return record == null ? null : record.getRowIDs();
	}

	@Override
	public String getValue( Session session, FieldPointer fp ) {
		DBLDSEntry.Record record = getRecord( fp.m_stable );
		return record == null ? null : record.getCurrentValue( fp.m_sfieldID, null );
	}

	/** Every field of a known table alias but the ID and link columns. */
	@Override
	public boolean isEditable( Session session, FieldPointer fp ) {
		EntryLayoutFactory.TableDef def = EntryLayoutFactory.find( m_tables, fp.m_stable );
		return def != null && !def.m_idColumns.contains( fp.m_sfieldID ) && !fp.m_sfieldID.equals( def.m_linkColumn );
	}

	@Override
	public String getFormInputName( Session session, FieldPointer fp ) {
		DBLDSEntry.Record record = getRecord( fp.m_stable );
		String[] ids = record == null ? null : record.getRowIDs();
		return new FieldInstancePointer( fp, ids == null ? "new" : String.join( ",", ids ) ).composeFormInputName();
	}
}
