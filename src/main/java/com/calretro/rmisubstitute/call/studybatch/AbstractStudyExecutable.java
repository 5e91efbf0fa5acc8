package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Runs on a set of studies: each study's part is sent toward its owner (a clone with that subset),
 * the local part runs here, and the results are combined.
 */
public abstract class AbstractStudyExecutable<R extends Serializable> extends RmiSubstituteCall<R> {
	private static final long serialVersionUID = 1L;

	public static enum ExecType { HUB }

	protected final ExecType m_execType;
	protected HashSet<String> m_studies;

	protected AbstractStudyExecutable(ExecType execType) {
		m_execType = execType;
	}

	public void setStudies(Collection<String> studies) {
		m_studies = new HashSet<String>(studies);
	}

	public abstract R runLocal(RMIContext ctx) throws Exception;

	/** @return a copy of the parameters, without the studies */
	protected abstract AbstractStudyExecutable<R> getClone();

	protected abstract R combineResults(Map<String, R> subcallResults);

	public R execute(RMIContext ctx) throws Exception {
		Map<String, HashSet<String>> byDevice = new HashMap<String, HashSet<String>>();
		for (String study : m_studies) {
			String toward = DOTCOMHELPER.getDeviceTowardOwner(study, true);
			if (toward == null)
				toward = DOTCOMHELPER.getSelfDeviceID();
			if (!byDevice.containsKey(toward))
				byDevice.put(toward, new HashSet<String>());
			byDevice.get(toward).add(study);
		}
		Map<String, R> results = new HashMap<String, R>();
		for (Map.Entry<String, HashSet<String>> e : byDevice.entrySet()) {
			AbstractStudyExecutable<R> part = getClone();
			part.m_studies = e.getValue();
			if (e.getKey().equals(DOTCOMHELPER.getSelfDeviceID()))
				results.put(e.getKey(), part.runLocal(ctx));
			else
				results.put(e.getKey(), RMISubstituteCore.invokeThere(ctx, e.getKey(), part));
		}
		return combineResults(results);
	}
}
