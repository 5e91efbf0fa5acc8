/*
 * Narrows the study executable to set results and gives subclasses a union helper they can use for
 * combineResults.
 */
package com.calretro.rmisubstitute.call.studybatch;

import java.util.HashSet;
import java.util.Map;

/**
 * A study executable whose result is a set.
 */
public abstract class AbstractStudySetExecutable<T> extends AbstractStudyExecutable<HashSet<T>> {
	private static final long serialVersionUID = 1L;

	protected AbstractStudySetExecutable(AbstractStudyExecutable.ExecType execType) {
		super(execType);
	}

	/**
	 * Overriding the return type makes a clone keep the set-result type.
	 */
	@Override
	protected abstract AbstractStudySetExecutable<T> getClone();

	protected HashSet<T> combineSetResultsUnion(Map<String, HashSet<T>> subcallResults) {
		HashSet<T> rv = new HashSet<T>();
		// Null results are skipped and duplicates merge, so {a,b} and {b,c} give {a,b,c}.
		for (HashSet<T> s : subcallResults.values())
			if (s != null)
				rv.addAll(s);
		return rv;
	}
}
