package mellevex.layout.datasource;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.exception.IMException;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.sql.SQLException;

/**
 * The data source of the report page of a study; the report is the study's addendum.
 */
public class ReportDataSource extends StudyDataSource {

	private static final FieldPointer STATUS = new FieldPointer( "addendum", "status" );

	public ReportDataSource( Session session, String studyUID ) throws IMException, SQLException {
		super( session, studyUID );
	}

	/** True when the loaded report has status "final"; the session may be null. */
	public boolean isReportFinal( Session session ) {
		return "final".equals( getOriginalValue( session, STATUS ) );
	}
}
