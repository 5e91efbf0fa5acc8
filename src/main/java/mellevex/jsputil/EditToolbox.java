package mellevex.jsputil;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.exception.IMGeneralException;

/**
 * Whether studies may be edited.
 */
public class EditToolbox {

	/**
	 * A study is editable when it is in the user's access list (WorklistToolbox). patientID and
	 * accession are not checked here.
	 *
	 * @throws IMGeneralException if it is not editable
	 */
	public static boolean isStudyEditable( Session session, String studyUID, String patientID, String accession ) throws IMGeneralException {
		if ( WorklistToolbox.staticGetWLR( session, studyUID ).isInAccessList( studyUID ) )
			return true;
		throw new IMGeneralException( "Study " + studyUID + " is not editable" );
	}
}
