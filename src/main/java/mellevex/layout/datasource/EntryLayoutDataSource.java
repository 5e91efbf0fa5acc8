package mellevex.layout.datasource;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * The data source of one entry: its current values and the values it was loaded with.
 */
public class EntryLayoutDataSource extends DBLayoutDataSource {

	public EntryLayoutDataSource( DBLDSEntry entry ) throws IMException {
		super( entry.getLayoutType() );
		m_entry = entry;
		entry.setDataSource( this );
	}

	public String getOriginalValue( Session session, FieldPointer fp ) {
		DBLDSEntry.Record record = getRecord( fp.m_stable );
		return record == null ? null : record.getOriginalValue( fp.m_sfieldID );
	}

	public String getOriginalValue( JspSession js, FieldPointer fp ) {
		return getOriginalValue( js.m_session, fp );
	}
}
