/*
 * Forwards a study call one neighbour at a time toward the study's owner. Only the device that
 * gets no neighbour back runs it, through AbstractSingleCall.execute, which still honours a
 * RedirectCallException.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

import java.io.Serializable;

/**
 * A call about one study. It runs at the study's owner, reached hop by hop.
 */
public abstract class AbstractSingleStudyCall<T extends Serializable> extends AbstractSingleCall<T> {
	private static final long serialVersionUID = 1L;

	protected final String m_study;

	protected AbstractSingleStudyCall(String studyUid) {
		m_study = studyUid;
	}

	@Override
	public T execute(RMIContext ctx) throws Exception {
		// Null means the study is handled on this device, so it runs here. The answer may come
		// from the cache.
		String toward = DOTCOMHELPER.getDeviceTowardOwner(m_study, true);
		if (toward != null)
			return RMISubstituteCore.invokeThere(ctx, toward, this);
		return super.execute(ctx);
	}
}
