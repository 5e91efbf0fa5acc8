package mellevex.repohandler;

/**
 * The file repositories of this device, each rooted at the folder its setting names.
 */
public enum Repository {
	DICOM( "DICOM_REPOSITORY" );

	final String m_setting;

	Repository( String setting ) {
		m_setting = setting;
	}
}
