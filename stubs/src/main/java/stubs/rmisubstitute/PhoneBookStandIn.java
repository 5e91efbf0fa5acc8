// Stand-in for the PACS server behind the rmisubstitute calls (outside service): see the class comment.
package stubs.rmisubstitute;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiFileTransfer;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.proliferate.StopProliferationException;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.DeleteSeriesCall;
import com.calretro.rmisubstitute.call.singlestudy.FileUploadCall;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.RmiActionType;
import com.calretro.rmisubstitute.param.RmiLockDescriptor;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import com.calretro.rmisubstitute.param.RmiSessionInfo;
import com.calretro.rmisubstitute.param.RmiStudyState;
import com.calretro.rmisubstitute.param.archive.ForceMode;
import com.calretro.rmisubstitute.param.archive.RMIRetrieveResult;
import com.calretro.rmisubstitute.param.lists.ListDescription;
import com.calretro.rmisubstitute.param.lists.ListParam;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Stands in for the PACS server's functions behind the rmisubstitute calls (study database, DICOM
 * storage, archive, forwarding, worklists, session store). Studies, series, lists and what was
 * done are rows of this device's database (schema.sql, section rmisubstitute); a study's objects are the
 * files under &lt;STORAGE&gt;/&lt;study uid&gt;/&lt;series uid&gt;/ (setting STORAGE); sessions are the
 * user manager stand-in's UM_SESSION rows.
 */
public class PhoneBookStandIn implements RmiSubstitutePhoneBook {

	private static File studyDir(String study) {
		return new File(IMEnvBase.getEnv("STORAGE"), study);
	}

	static int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	static List<String[]> query(String sql, Object... args) throws SQLException {
		List<String[]> rows = new ArrayList<>();
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	private static PreparedStatement prepare(String sql, Object... args) throws SQLException {
		Connection con = IMEnv.getDB();
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	private static void event(String kind, String study, String device, String detail) throws SQLException {
		update("INSERT INTO RMI_EVENT (KIND, STUDYUID, DEVICE, DETAIL) VALUES (?, ?, ?, ?)", kind, study, device, detail);
	}

	private static String[] study(String study) throws Exception {
		List<String[]> rows = query("SELECT STATE, LOCKID, LOCKOWNER FROM RMI_STUDY WHERE STUDYUID = ?", study);
		if (rows.isEmpty())
			throw new LocalException("Study " + study + " is not on " + RmiSubstituteStub.getDotcomHelper().getSelfDeviceID());
		return rows.get(0);
	}

	private static boolean delete(File f) {
		return !f.exists() || RmiSubstituteStub.getHelper().removeDirectoryRecursively(f.getPath());
	}

	public RMIRetrieveResult doArchiveGet(RMIContext ctx, RmiScriptContext task, Properties studies, String target, ForceMode mode) throws Exception {
		RMIRetrieveResult rv = new RMIRetrieveResult();
		for (String uid : studies.stringPropertyNames()) {
			int n = update("UPDATE RMI_STUDY SET STATE = 'ONLINE' WHERE STUDYUID = ? AND (STATE = 'ARCHIVED' OR ?)", uid, mode == ForceMode.FORCE);
			if (n > 0)
				event("RETRIEVE", uid, target, task == null ? null : task.m_taskId);
			(n > 0 ? rv.getSuccessMessages() : rv.getSkippedMessages()).add(uid);
		}
		return rv;
	}

	public RmiSessionInfo getSessionInfo(RMIContext ctx, String sessionId) throws Exception {
		List<String[]> rows = query("SELECT USERID FROM UM_SESSION WHERE SESSIONID = ?", sessionId);
		if (rows.isEmpty())
			throw new LocalException("No session " + sessionId);
		return new RmiSessionInfo(sessionId, rows.get(0)[0], null, null, null, "ACTIVE", null);
	}

	/** erases the studies meant for this device (no devices named: every device) */
	public HashMap<String, Boolean> eraseStudies(RMIContext ctx, HashMap<String, Collection<String>> studies, boolean tryRelease) throws Exception {
		String self = RmiSubstituteStub.getDotcomHelper().getSelfDeviceID();
		HashMap<String, Boolean> rv = new HashMap<>();
		for (Map.Entry<String, Collection<String>> e : studies.entrySet()) {
			if (e.getValue() != null && !e.getValue().contains(self))
				continue;
			String uid = e.getKey();
			if (tryRelease)
				update("UPDATE RMI_STUDY SET LOCKID = NULL, LOCKOWNER = NULL WHERE STUDYUID = ?", uid);
			boolean erased = update("DELETE FROM RMI_STUDY WHERE STUDYUID = ? AND LOCKID IS NULL", uid) > 0;
			if (erased) {
				update("DELETE FROM RMI_SERIES WHERE STUDYUID = ?", uid);
				delete(studyDir(uid));
			}
			rv.put(uid, erased);
		}
		return rv;
	}

	public String doDeleteSeries(RMIContext ctx, String studyUid, DeleteSeriesCall.Attributes attrs) throws Exception {
		study(studyUid);
		if (update("DELETE FROM RMI_SERIES WHERE STUDYUID = ? AND SERIESUID = ?", studyUid, attrs.getM_seriesUid()) == 0)
			return "NOT_FOUND";
		delete(new File(studyDir(studyUid), attrs.getM_seriesUid()));
		return "DELETED";
	}

	/** applies PATIENT and STATE from the changes; the modification file is fetched from the caller and logged */
	public CommitStudyCall.CommitResult editStudy(RMIContext ctx, CommitStudyCall.CommitRequest req, String extraMsg, FileResource modFile) throws Exception {
		study(req.getStudy());
		String mod = null;
		if (modFile != null) {
			RmiFileTransfer.fetchResource(ctx, modFile, true);
			mod = new String(Files.readAllBytes(modFile.getAbsolute().toPath()), "UTF-8");
		}
		for (String col : new String[] { "PATIENT", "STATE" })
			if (req.m_changes.getProperty(col) != null)
				update("UPDATE RMI_STUDY SET " + col + " = ? WHERE STUDYUID = ?", req.m_changes.getProperty(col), req.getStudy());
		event("EDIT", req.getStudy(), req.m_user, extraMsg + (mod == null ? "" : ": " + mod));
		return new CommitStudyCall.CommitResult(true, mod == null ? extraMsg : mod);
	}

	/** registers the study and records the files */
	public Boolean doFileUpload(RMIContext ctx, FileUploadCall.Attributes attrs) throws Exception {
		if (query("SELECT 1 FROM RMI_STUDY WHERE STUDYUID = ?", attrs.getStudyUIDs()).isEmpty())
			update("INSERT INTO RMI_STUDY (STUDYUID) VALUES (?)", attrs.getStudyUIDs());
		event("UPLOAD", attrs.getStudyUIDs(), attrs.getOriginDevice(), String.valueOf(attrs.getFilename()));
		return Boolean.TRUE;
	}

	/** removes the study's series whose MODALITY matches the filter; invalidating marks the study INVALID */
	public Boolean PurgeMatchingObjects(RMIContext ctx, Properties filters, String user, String list, String study, Boolean isInvalidate, Boolean isObsolete) throws Exception {
		study(study);
		String modality = filters.getProperty("MODALITY");
		List<String[]> series = query("SELECT SERIESUID FROM RMI_SERIES WHERE STUDYUID = ? AND (? IS NULL OR MODALITY = ?)", study, modality, modality);
		for (String[] s : series) {
			update("DELETE FROM RMI_SERIES WHERE STUDYUID = ? AND SERIESUID = ?", study, s[0]);
			delete(new File(studyDir(study), s[0]));
		}
		if (Boolean.TRUE.equals(isInvalidate))
			update("UPDATE RMI_STUDY SET STATE = 'INVALID' WHERE STUDYUID = ?", study);
		event("PURGE", study, user, list);
		return !series.isEmpty();
	}

	public RmiLockDescriptor studyGetLockInfo(RMIContext ctx, String studyUid) throws Exception {
		String[] s = study(studyUid);
		return new RmiLockDescriptor(s[1], s[2]);
	}

	public RmiStudyState studyGetState(RMIContext ctx, String studyUid) throws Exception {
		return new RmiStudyState(study(studyUid)[0], studyGetFingerprint(ctx, studyUid).size());
	}

	public Vector<RmiObjectFingerprint> studyGetFingerprint(RMIContext ctx, String studyUid) throws Exception {
		Vector<RmiObjectFingerprint> rv = new Vector<>();
		File dir = studyDir(studyUid);
		if (!dir.isDirectory())
			return rv;
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				CRC32 crc = new CRC32();
				crc.update(Files.readAllBytes(p));
				rv.add(new RmiObjectFingerprint(dir.toPath().relativize(p).toString(), Files.size(p), crc.getValue()));
			}
		}
		return rv;
	}

	/** @return the studies of this device that were sent (or, report only, would be sent) */
	public HashSet<String> studyForwarder(RMIContext ctx, String[] devices, HashSet<String> studies, String user, HashMap<String, Boolean> keepSending,
			HashMap<String, Boolean> reportOnly, List<String> seriesUIDs, Set<String> objectFileNames) throws Exception {
		HashSet<String> rv = new HashSet<>();
		for (String uid : studies) {
			if (query("SELECT 1 FROM RMI_STUDY WHERE STUDYUID = ?", uid).isEmpty())
				continue;
			rv.add(uid);
			for (String dev : devices)
				if (!Boolean.TRUE.equals(reportOnly.get(dev)))
					event("FORWARD", uid, dev, user + " keepSending=" + keepSending.get(dev) + " series=" + seriesUIDs);
		}
		return rv;
	}

	public List<ListDescription> getListDescriptions(ArrayList<ListParam> lists) {
		List<ListDescription> rv = new ArrayList<>();
		try {
			for (ListParam l : lists)
				for (String[] row : query("SELECT DEFINITION FROM RMI_LIST WHERE OWNER = ? AND NAME = ?", l.m_owner, l.m_name))
					rv.add(new ListDescription(l, row[0]));
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return rv;
	}

	public void saveLists(RMIContext ctx, List<ListDescription> lists, Map<String, Map<String, Map<RmiActionType, List<Boolean>>>> appliesRmi) throws StopProliferationException {
		try {
			for (ListDescription l : lists)
				update("REPLACE INTO RMI_LIST (OWNER, NAME, DEFINITION) VALUES (?, ?, ?)", l.m_list.m_owner, l.m_list.m_name, l.m_definition);
		}
		catch (SQLException e) {
			throw new StopProliferationException(e.toString());
		}
	}

	public void deleteLists(RMIContext ctx, ArrayList<ListParam> lists) throws StopProliferationException {
		try {
			for (ListParam l : lists)
				update("DELETE FROM RMI_LIST WHERE OWNER = ? AND NAME = ?", l.m_owner, l.m_name);
		}
		catch (SQLException e) {
			throw new StopProliferationException(e.toString());
		}
	}

	public void renameList(RMIContext ctx, ListParam list, String newName) throws StopProliferationException {
		try {
			update("UPDATE RMI_LIST SET NAME = ? WHERE OWNER = ? AND NAME = ?", newName, list.m_owner, list.m_name);
		}
		catch (SQLException e) {
			throw new StopProliferationException(e.toString());
		}
	}
}
