/*
 * Collects results keyed by string: fingerprint lists, lock descriptors, study states, and errors
 * grouped by PROPTYPES.
 */
package com.calretro.rmisubstitute.param;

import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector.PROPTYPES;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public final class SPCResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public final HashMap<String, Vector<RmiObjectFingerprint>> m_fingerPrintMap = new HashMap<String, Vector<RmiObjectFingerprint>>();
	public final HashMap<String, RmiLockDescriptor> m_lockDescriptorMap = new HashMap<String, RmiLockDescriptor>();
	public final HashMap<String, RmiStudyState> m_studyStateMap = new HashMap<String, RmiStudyState>();

	public final HashMap<PROPTYPES, HashMap<String, RMIException>> m_errors = new HashMap<PROPTYPES, HashMap<String,RMIException>>();


	/**
	 * For a duplicate key, the entry from other replaces the existing one. Error maps are merged
	 * type by type, so existing errors of the same type are kept unless other has the same key.
	 */
	public void merge(SPCResult other) {
		m_fingerPrintMap.putAll(other.m_fingerPrintMap);
		m_lockDescriptorMap.putAll(other.m_lockDescriptorMap);
		m_studyStateMap.putAll(other.m_studyStateMap);
		for ( PROPTYPES t : other.m_errors.keySet() ) {
			if ( !m_errors.containsKey(t) )
				m_errors.put(t, new HashMap<String, RMIException>());
			m_errors.get(t).putAll(other.m_errors.get(t));
		}
	}


	/**
	 * Creates the map for a type on first use, and a second error for the same type and key
	 * replaces the first.
	 */
	public void addError(PROPTYPES t, String s, RMIException e) {
		if ( !m_errors.containsKey(t) )
			m_errors.put(t, new HashMap<String, RMIException>());
		m_errors.get(t).put(s, e);
	}

	public RMIException getError(PROPTYPES t, String s) {
		// Returns null when either the type or the key has no entry.
		return m_errors.containsKey(t) ? m_errors.get(t).get(s) : null;
	}

}
