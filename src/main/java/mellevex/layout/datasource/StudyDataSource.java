package mellevex.layout.datasource;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.exception.IMException;

import java.sql.SQLException;

/**
 * The data source of a study page: the entry of layout type EntryLayoutFactory.studyTable for one
 * study UID.
 */
public class StudyDataSource extends EntryLayoutDataSource {

	public StudyDataSource( Session session, String studyUID ) throws IMException, SQLException {
		super( DBLDSEntry.createEntryFromDB( session, EntryLayoutFactory.studyTable, new String[] { studyUID } ) );
	}
}
