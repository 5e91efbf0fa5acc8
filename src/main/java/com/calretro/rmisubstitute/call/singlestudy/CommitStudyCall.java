/*
 * Holds the two serializable payloads of a study commit: the request carries the study, user and
 * changed properties to the owner, and the result carries success and a message back.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import java.io.Serializable;
import java.util.Properties;

/**
 * The request and result of committing changes to a study at its owner.
 */
public class CommitStudyCall {

	public static class CommitRequest implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * This field is package-private, so other packages read the study only through getStudy.
		 */
		final String m_study;
		public final String m_user;
		public final Properties m_changes;

		public CommitRequest(String study, String user, Properties changes) {
			m_study = study;
			m_user = user;
			m_changes = changes;
		}

		public String getStudy() { return m_study; }
	}

	public static class CommitResult implements Serializable {
		private static final long serialVersionUID = 1L;
		public final boolean m_ok;
		public final String m_message;

		public CommitResult(boolean ok, String message) {
			m_ok = ok;
			m_message = message;
		}
	}
}
