package mellevex.jsputil;

/**
 * Folders of stored lists, named by their path ("parent/child").
 */
public class FolderToolbox {

	/** {the parent's path, the folder's own name}; "" as the parent of a top folder. */
	public static String[] decomposeFolderName( String folder ) {
		int slash = folder.lastIndexOf( '/' );
		return new String[] { slash < 0 ? "" : folder.substring( 0, slash ), folder.substring( slash + 1 ) };
	}
}
