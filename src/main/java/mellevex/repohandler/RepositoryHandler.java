package mellevex.repohandler;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * Where a study's files are kept in a repository.
 */
public class RepositoryHandler {

	/** The study's folder: the repository root (its setting) and the study UID. */
	public static String getLocation( Repository repository, String studyUID ) {
		return new File( IMEnvBase.getEnv( repository.m_setting ), studyUID ).getPath();
	}
}
