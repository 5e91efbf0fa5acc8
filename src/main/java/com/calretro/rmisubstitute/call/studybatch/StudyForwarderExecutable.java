/*
 * Forwards a set of studies to a list of devices as a hub-type study-set executable. Every
 * constructor chains down to the eight-argument one, which builds per-device keep-sending and
 * report-only maps from defaults when no map is given. runLocal passes the devices, the inherited
 * m_studies, the user, both maps and the optional series uids and object file names to the
 * phonebook's studyForwarder. getClone rebuilds an executable from the same values, and
 * combineResults merges the sets returned by subcalls.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.iface.RmiHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class to execute phoneBook.studyForwarder( devices , studies , user , keep-sending-updates , report-only )
 * <br>
 * The keep-sending-updates and report-only values can be given per device as maps, otherwise one default is used for all devices.
 */
public class StudyForwarderExecutable extends AbstractStudySetExecutable<String> {
	protected static final RmiHelper HELPER =  RmiSubstituteStub.getHelper();
	public static final String CALLNAME = "StudyExecutable.StudyForwarder";
	private static final long serialVersionUID = 1L;
	
	private final String m_user;
	private final HashMap<String, Boolean> m_keepSendingUpdatesMap;
	private final HashMap<String, Boolean> m_reportOnlyMap;
	private final String[] m_devices;
	/**
	 * Both stay null unless a constructor supplies them, and runLocal passes them on as they are.
	 */
	private List<String> m_seriesUIDs = null;
	private Set<String> m_objectFileNames = null;
	
	/**
	 * use same boolean values for all.
	 * @param devices
	 * @param user
	 * @param keepSending
	 * @param reportOnly
	 */
	public StudyForwarderExecutable (String[] devices, String user, boolean keepSending, boolean reportOnly) {
		// Null maps make the full constructor give every device keepSending and reportOnly as its
		// entry.
		this (devices, user, null, keepSending,null,reportOnly);
	}

	/**
	 * use the given per-device maps.
	 * @param devices
	 * @param user
	 * @param keepSendingUpdatesMap
	 * @param reportOnlyMap
	 */
	public StudyForwarderExecutable (String[] devices, String user, HashMap<String, Boolean> keepSendingUpdatesMap, HashMap<String, Boolean> reportOnlyMap) {
		// The false defaults only apply to a map passed as null; then every device gets false for
		// that flag.
		this (devices, user, keepSendingUpdatesMap, false, reportOnlyMap, false);
	}	
	
	public StudyForwarderExecutable (String[] devices, String user, HashMap<String, Boolean> keepSendingUpdatesMap, HashMap<String, Boolean> reportOnlyMap,
			List<String> seriesUIDs, Set<String> objectFileNames) {
		this(devices, user, keepSendingUpdatesMap, false, reportOnlyMap, false,seriesUIDs,objectFileNames);
	}
	
	public StudyForwarderExecutable (String[] devices, String user, HashMap<String, Boolean> keepSendingUpdatesMap, boolean defaultKeepSending, HashMap<String, Boolean> reportOnlyMap, boolean defaultReportOnly) {
		this(devices, user, keepSendingUpdatesMap, defaultKeepSending, reportOnlyMap, defaultReportOnly,null,null);
	}
	
	/**
	 * devices must be non-null whenever either map is null, because the default loops iterate it;
	 * a device listed twice only rewrites its own entry. A map that is passed is kept as is, so
	 * devices missing from it get no entry.
	 */
	public StudyForwarderExecutable (String[] devices, String user, HashMap<String, Boolean> keepSendingUpdatesMap, boolean defaultKeepSending, HashMap<String, Boolean> reportOnlyMap, boolean defaultReportOnly, 
			                                        List<String> seriesUIDs, Set<String> objectFileNames) {
		super(AbstractStudyExecutable.ExecType.HUB);
		m_user = user;
		m_devices= devices;
		m_seriesUIDs = seriesUIDs;
		m_objectFileNames = objectFileNames;	
		//in case we have null, we will create these maps by using the defaults.
		if (keepSendingUpdatesMap == null) {
			m_keepSendingUpdatesMap = new HashMap<String, Boolean>();
			for (String device : devices) {
				m_keepSendingUpdatesMap.put(device, defaultKeepSending);
			}
		}
		else m_keepSendingUpdatesMap = keepSendingUpdatesMap;
		if (reportOnlyMap == null) {
			m_reportOnlyMap = new HashMap<String, Boolean>();
			for (String device : devices) {
				m_reportOnlyMap.put(device, defaultReportOnly);
			}
		}
		else m_reportOnlyMap = reportOnlyMap;
	}
	
	@Override
	public HashSet<String> runLocal(RMIContext ctx) throws Exception {
		// Logs the optional series uids and object file names before forwarding, which shows
		// whether the call is limited to them.
		HELPER.DEBUG("runLocal runs, seriesuids:"+HELPER.toString(m_seriesUIDs)+" objectfilenames:"+
				HELPER.toString(m_objectFileNames));
		return RmiSubstituteStub.getPhonebook().studyForwarder(ctx,m_devices,m_studies,m_user,m_keepSendingUpdatesMap,m_reportOnlyMap,m_seriesUIDs,m_objectFileNames);
	}
	@Override
	protected StudyForwarderExecutable getClone() {
		// The clone goes through the map constructor, so it receives the already filled maps
		// instead of fresh defaults; the maps, list and set are shared rather than copied, so a
		// change through one instance shows in the other.
		return new StudyForwarderExecutable (m_devices, m_user, m_keepSendingUpdatesMap, m_reportOnlyMap,m_seriesUIDs,m_objectFileNames);
	}
	@Override
	public String getCallName() {
		return CALLNAME;
	}
	
	@Override
	protected HashSet<String> combineResults(Map<String, HashSet<String>> subcallResults) {
		// The sets that the subcalls return are combined by the inherited combineSetResultsUnion
		// helper.
		return combineSetResultsUnion(subcallResults);
	}	
}
