/*
 * Wraps a study edit as a call: the constructor takes its study id from the commit request's
 * m_study, and run passes the request, extra message and modification file to the phonebook's
 * editStudy, returning its CommitResult.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.FileResource;

public class EditStudyCall extends AbstractSingleStudyCall<CommitStudyCall.CommitResult>{
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "SingleStudy.EditStudyCall";
	@Override
	public final String getCallName() {
		return CALLNAME;
	}

	private final CommitStudyCall.CommitRequest m_commitreq;
	private final String m_extraMsg;
	private final FileResource m_modFile;
	
	/**
	 * commitReq must not be null, since its m_study is read before any field is stored.
	 */
	public EditStudyCall(CommitStudyCall.CommitRequest commitReq, FileResource modFile, String extraMsg) {
		super(commitReq.m_study);
		m_commitreq = commitReq;
		m_extraMsg = extraMsg;
		m_modFile = modFile;
	}
	@Override
	public CommitStudyCall.CommitResult run(RMIContext ctx) throws Exception {
		return RmiSubstituteStub.getPhonebook().editStudy(ctx, m_commitreq, m_extraMsg, m_modFile);
	}
}
