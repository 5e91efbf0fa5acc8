/*
 * Packages an archive retrieval request as a serializable call object. It carries the studies, the
 * target, the force mode and a script context. When run, it hands all four values, unchanged,
 * together with the call context to the phonebook's doArchiveGet and returns that result.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import com.calretro.rmisubstitute.param.archive.ForceMode;
import com.calretro.rmisubstitute.param.archive.RMIRetrieveResult;

import java.util.Properties;

public class ArchiveGetCall extends AbstractSingleCall<RMIRetrieveResult> {
	private static final long serialVersionUID = 1L;
	/**
	 * Returned by getCallName, so it is the name that getStatus looks up in a device's
	 * call-version table.
	 */
	public static final String CALLNAME = "Single.ArchiveGetCall";

	private final RmiScriptContext taskContext;
	private final java.util.Properties m_studies;
	private final String m_target;
	private final ForceMode m_forceMode;
	
	public final String getCallName(){ return CALLNAME; }

	public ArchiveGetCall(RmiScriptContext taskContext, Properties studies, String target, ForceMode forceMode) {
		this.taskContext = taskContext;
		this.m_studies = studies;
		this.m_target = target;
		this.m_forceMode = forceMode;
	}

	@Override
	public RMIRetrieveResult run(RMIContext ctx) throws Exception {
		return RmiSubstituteStub.getPhonebook().doArchiveGet(ctx, taskContext, m_studies, m_target, m_forceMode);
	}

}
