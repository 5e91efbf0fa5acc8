package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.calretro.rmisubstitute.param.SPCResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 
 * A class to fetch many different Study Lock Properties of many different studies /at once/ via RMI.<br>
 * Only what needs to be sent to a remote device is sent there over RMI; the rest is processed locally.<br>
 * <br>
 * It takes the map of property types to study uids as the argument.<br>
 * <br>
 * The returned result is an SPCResult, which is a collection of several kinds of discrete values Maps.<br>
 * Failures are recorded in the result as errors per property type and study uid.<br>
 */
public class StudiesPropsCollector extends AbstractSimpleCall<SPCResult> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "StudiesPropsCollector";
	/**
	 * Looked up once when the class loads and shared by every instance.
	 */
	private static final RmiSubstitutePhoneBook PHONEBOOK = RmiSubstituteStub.getPhonebook();

	@Override
	public String getCallName() {
		return CALLNAME;
	}
	
	public static enum PROPTYPES {
		LOCKSTATE,
		STUDYSTATE,
		FINGERPRINT;
	}
	
	/**
	 * Queries one remote peer. If that fails, every requested uid of every type gets the same
	 * error, so no study drops silently out of the merged result.
	 */
	private static class SPCThread extends Thread {
		private final RMIContext m_context;
		private final String m_peerID;
		private final HashMap<PROPTYPES, HashSet<String>> m_studies;
		/**
		 * Not volatile. It is read only after join(), which makes the write visible to the joining
		 * thread.
		 */
		SPCResult m_result;
		SPCThread(RMIContext ctx, String peerID, HashMap<PROPTYPES, HashSet<String>> studies) {
			m_context = ctx;
			m_peerID = peerID;
			m_studies = studies;
		}
		@Override
		public void run() {
			// The peer runs this same collector and repeats the local/remote split from its own
			// position.
			StudiesPropsCollector call = new StudiesPropsCollector(m_studies);
			try {
				m_result = RMISubstituteCore.invokeThere(m_context, m_peerID, call);
			}
			catch (Exception e) {
				m_result = new SPCResult();
				RMIException ex = new RMIException(e);
				for (PROPTYPES kind : m_studies.keySet()) {
					for (String studyUid : m_studies.get(kind)) {
						m_result.addError(kind, studyUid, ex);
					}
				}
				HELPER.ERRORLOG(HELPER.toString(e));
			}
		}
	}
	
	/**
	 * A null study adds an empty set, which still registers the type as a key in localMap.
	 */
	private static void addToLocalMap(Map<PROPTYPES, Set<String>> localMap, PROPTYPES idx, String study) {
		Set<String> studies = new HashSet<String>();
		if (study != null) studies.add(study);
		addToLocalMap(localMap, idx, studies);
	}

	private static void addToLocalMap(Map<PROPTYPES, Set<String>> localMap, PROPTYPES idx, Set<String> studies) {
		if (!localMap.containsKey(idx)) {
			localMap.put(idx, new HashSet<String>());
		}
		localMap.get(idx).addAll(studies);
	}
	
	private static void addToRemoteMap(Map<String, HashMap<PROPTYPES, HashSet<String>>> remoteMap, String host, PROPTYPES idx, String studyUid) {
		if (!remoteMap.containsKey(host)) {
			remoteMap.put(host, new HashMap<PROPTYPES, HashSet<String>>());
		}
		HashMap<PROPTYPES, HashSet<String>> studieMap = remoteMap.get(host);
		if (!studieMap.containsKey(idx)) {
			studieMap.put(idx, new HashSet<String>());
		}
		studieMap.get(idx).add(studyUid);
	}
	
	private HashMap<PROPTYPES, HashSet<String>> m_studies;

	public StudiesPropsCollector(HashMap<PROPTYPES, HashSet<String>> study_getprops) {
		m_studies = study_getprops;
	}
	
	
	@Override
	public SPCResult run(RMIContext ctx) throws Exception {
		SPCResult result = new SPCResult();
		Map<String, HashMap<PROPTYPES, HashSet<String>>> remoteMap = new HashMap<String, HashMap<PROPTYPES,HashSet<String>>>();
		Map<PROPTYPES, Set<String>> localMap = new HashMap<PROPTYPES,Set<String>>();
		Set<String> studyUids;
		String towardOwner;
		// walk thru studies. create a local map.
		Set<PROPTYPES> localprops = m_studies.keySet();
		Properties ownersHosts = new Properties();
		for (PROPTYPES lit : localprops) {
			studyUids = m_studies.get(lit);
			// An empty uid set still registers the type locally. Iterating its empty set later
			// does nothing.
			if (studyUids.isEmpty()) {
				addToLocalMap(localMap, lit, (String)null);
			}
			// A server that holds objects computes all requested fingerprints itself, with no
			// owner lookup.
			if (PROPTYPES.FINGERPRINT == lit && !DOTCOMHELPER.isSelfObjectless()) {
				// this server can provide the fingerprints itself
				addToLocalMap(localMap, PROPTYPES.FINGERPRINT, studyUids);
			}
			else {
				for (String studyUid : studyUids) {
					// ownersHosts caches owner lookups across types, so each uid is resolved only
					// once. A null answer is stored as "" because Properties rejects null values.
					if (!ownersHosts.containsKey(studyUid)) {
						// ownersHosts has not collected this studyUid yet
						towardOwner = DOTCOMHELPER.getDeviceTowardOwner(studyUid, true);
						ownersHosts.put(studyUid, towardOwner==null? "" : towardOwner);
					}
					towardOwner = ownersHosts.getProperty(studyUid);
					if ("".equals(towardOwner)) {
						// no device towards the owner: process locally
						addToLocalMap(localMap, lit, studyUid);
					} else {
						addToRemoteMap(remoteMap, towardOwner, lit, studyUid);
					}
				}
			}
		}
		// activate these threads
		Set<SPCThread> threads = new HashSet<SPCThread>();
		// One thread per remote host. They are started before the local work so that remote and
		// local queries overlap.
		for (String remoteHost : remoteMap.keySet()) {
			SPCThread thread = new SPCThread(ctx, remoteHost, remoteMap.get(remoteHost));
			threads.add(thread);
			thread.start();
		}
		//now, we do what we do here
		Set<PROPTYPES> props = localMap.keySet();
		String deviceID = DOTCOMHELPER.getSelfDeviceID();
		HELPER.DEBUG(deviceID + " will process "+HELPER.toString(localMap));
		for (PROPTYPES prop : props) {
			studyUids = localMap.get(prop);
			for (String studyUid : studyUids) {
				try {
					switch (prop) {
					case LOCKSTATE:
						result.m_lockDescriptorMap.put(studyUid, PHONEBOOK.studyGetLockInfo(ctx, studyUid));
						break;
					case STUDYSTATE:
						result.m_studyStateMap.put(studyUid, PHONEBOOK.studyGetState(ctx, studyUid));
						break;
					case FINGERPRINT:
						result.m_fingerPrintMap.put(studyUid, PHONEBOOK.studyGetFingerprint(ctx, studyUid));
						break;
					default:
						break;
					}
				}
				catch (Throwable e) {
					result.addError(prop, studyUid, new RMIException(e));
				}
			}
		}
		//wait for the threads
		for (SPCThread thread : threads) {
			try {
				thread.join();
				result.merge(thread.m_result);
			} catch (InterruptedException e) {
				HELPER.ERRORLOG(HELPER.toString(e));
			}
		}
		return result;
	}
	
}
