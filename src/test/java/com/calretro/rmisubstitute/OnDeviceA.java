/*
 * Exercises the RMI substitute's routing from device A against running peers. Each test invokes
 * calls through RMISubstituteCore or RmiFileTransfer, then checks the effect directly in the
 * target device's database or files. seed first puts rows into the A, B, C and M databases and
 * files under C's storage and tmp folders; the tests share and change that state, for example by
 * deleting series SE1 and erasing study S-E. sql reaches each device's database by replacing the
 * last character of DB_URL with the lowercase device id, and dir resolves paths under the
 * RMI_DEVICES folder.
 */
package com.calretro.rmisubstitute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.rmisubstitute.call.GetSessionInfo;
import com.calretro.rmisubstitute.call.datacollector.StudyEraser;
import com.calretro.rmisubstitute.call.mcs.MCSGetProgressInfo;
import com.calretro.rmisubstitute.call.proliferate.ProliferateFileResource;
import com.calretro.rmisubstitute.call.proliferate.ProliferateListsItem;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.DeleteSeriesCall;
import com.calretro.rmisubstitute.call.singlestudy.EditStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.FileUploadCall;
import com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector;
import com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector.PROPTYPES;
import com.calretro.rmisubstitute.call.studybatch.StudyForwarderExecutable;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.FileResource.DeviceIdResolver;
import com.calretro.rmisubstitute.param.FileResource.EnvRelativeFileResource;
import com.calretro.rmisubstitute.param.RmiSessionInfo;
import com.calretro.rmisubstitute.param.SPCResult;
import com.calretro.rmisubstitute.param.lists.ListParam;

import mellevex.imsession.IMEnvBase;

/**
 * Runs on device A inside the set of devices RmiDevicesTest starts (not by surefire itself):
 * B is A's parent and hub, C is B's child, M is B's media creator, D is A's child and is down.
 */
public class OnDeviceA {

	/**
	 * Alice's active session, which ctx() wraps for every call that needs one.
	 */
	private static final RmiSessionInfo SESSION = new RmiSessionInfo("s1", "alice", null, null, null, "ACTIVE", null);

	@BeforeClass
	public static void seed() throws Exception {
		// S-A is locked by alice on A; S-E exists on A, B and C, so the eraser test can see it
		// removed everywhere.
		sql("A", "INSERT INTO RMI_STUDY (STUDYUID, LOCKID, LOCKOWNER) VALUES ('S-A', 'L1', 'alice'), ('S-E', NULL, NULL)");
		sql("A", "INSERT INTO RMI_LIST (OWNER, NAME, DEFINITION) VALUES ('alice', 'todo', 'MODALITY=CT')");
		sql("B", "INSERT INTO RMI_STUDY (STUDYUID) VALUES ('S-E')");
		sql("C", "INSERT INTO RMI_STUDY (STUDYUID) VALUES ('S-C'), ('S-E')");
		sql("C", "INSERT INTO RMI_SERIES (STUDYUID, SERIESUID, MODALITY) VALUES ('S-C', 'SE1', 'CT'), ('S-C', 'SE2', 'SR')");
		// This row on M is what the progress call must read back: 42 percent, queue length 3.
		sql("M", "INSERT INTO RMI_MEDIA (MEDIAID, STATUS, PERCENT, URL, SIZE, QUEUEPOS, QUEUELEN) VALUES ('m1', 'BURNING', 42, 'http://mcs/m1.iso', 700, 1, 3)");
		// C's storage files back the series deletion, and its tmp/outbox tree backs the folder
		// fetch.
		write(dir("C", "storage/S-C/SE1/img1.dcm"), "pixels");
		write(dir("C", "storage/S-C/SE2/report.sr"), "report");
		write(dir("C", "tmp/outbox/a.txt"), "alpha");
		write(dir("C", "tmp/outbox/sub/b.txt"), "beta");
	}

	@Test
	public void singleCallIsRedirectedTowardItsTarget() throws Exception {
		// The last argument names C as the target device, so the upload must be carried from A
		// through B to C.
		FileUploadCall.Attributes up = new FileUploadCall.Attributes(false, true, "S-U", "UTC", "CT", "20260101", "A",
				Arrays.asList("f1.dcm"), "/tmp/up", "alice", null, "C");
		assertEquals(Boolean.TRUE, RMISubstituteCore.invoke(ctx(), new FileUploadCall(up)));
		// C records A as the device the upload came from.
		assertEquals(Arrays.asList("A"), sql("C", "SELECT DEVICE FROM RMI_EVENT WHERE KIND = 'UPLOAD' AND STUDYUID = 'S-U'"));

		// M is reached as B's media creator, not as a neighbour of A.
		MCSGetProgressInfo.Result r = RMISubstituteCore.invoke(ctx(), new MCSGetProgressInfo("m1", "M"));
		assertEquals("BURNING", r.getStatus());
		assertEquals(42f, r.getPercent(), 0f);
		assertEquals(3, r.getQueueLength());

		// An unknown target device fails locally with LocalException instead of being sent on.
		up.setTargetDevice("Z");
		try {
			RMISubstituteCore.invoke(ctx(), new FileUploadCall(up));
			fail();
		}
		catch (LocalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Target device Z could not be found"));
		}
	}

	@Test
	public void onlyASessionlessCallTravelsWithoutSession() throws Exception {
		sql("B", "INSERT INTO UM_SESSION (SESSIONID, USERID) VALUES ('s9', 'bob')");
		// GetSessionInfo needs no session, so a context without one reaches B; any other call from
		// such a context is refused before it is sent.
		assertEquals("bob", RMISubstituteCore.invokeThere(new RMIContext(null), "B", new GetSessionInfo("s9")).m_userId);
		try {
			RMISubstituteCore.invokeThere(new RMIContext(null), "B", new MCSGetProgressInfo("m1", "M"));
			fail();
		}
		catch (LocalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("needs a session"));
		}
	}

	@Test
	public void singleStudyCallRunsAtTheOwner() throws Exception {
		// The series is deleted at its owner C, which removes both its database row and its
		// storage folder.
		DeleteSeriesCall.Attributes del = new DeleteSeriesCall.Attributes("SE1", null, "Doe", "CT", "20260101", 2, 1, false, null, false);
		assertEquals("DELETED", RMISubstituteCore.invoke(ctx(), new DeleteSeriesCall("S-C", del)));
		assertEquals(Arrays.asList("SE2"), sql("C", "SELECT SERIESUID FROM RMI_SERIES WHERE STUDYUID = 'S-C'"));
		assertFalse(dir("C", "storage/S-C/SE1").exists());

		// the owner fetches the modification file back from A, through B
		write(dir("A", "tmp/mod-1.txt"), "renamed by alice");
		Properties changes = new Properties();
		changes.setProperty("PATIENT", "Doe^Jane");
		// The file lives on A, so C, which runs the edit, must fetch it; its content comes back as
		// the commit message.
		FileResource mod = new EnvRelativeFileResource("TMP", "mod-1.txt", new DeviceIdResolver("A"));
		CommitStudyCall.CommitResult r = RMISubstituteCore.invoke(ctx(),
				new EditStudyCall(new CommitStudyCall.CommitRequest("S-C", "alice", changes), mod, "edit"));
		assertEquals("renamed by alice", r.m_message);
		assertEquals(Arrays.asList("Doe^Jane"), sql("C", "SELECT PATIENT FROM RMI_STUDY WHERE STUDYUID = 'S-C'"));
	}

	@Test
	public void simpleCallSplitsLocalAndRemoteStudies() throws Exception {
		// S-A is local, S-C is owned by C, and S-D is owned by D, which is down; only S-C is also
		// asked for its study state.
		HashMap<PROPTYPES, HashSet<String>> ask = new HashMap<>();
		ask.put(PROPTYPES.LOCKSTATE, new HashSet<>(Arrays.asList("S-A", "S-C", "S-D")));
		ask.put(PROPTYPES.STUDYSTATE, new HashSet<>(Arrays.asList("S-C")));
		SPCResult r = RMISubstituteCore.invoke(ctx(), new StudiesPropsCollector(ask));
		assertEquals("alice", r.m_lockDescriptorMap.get("S-A").m_owner);
		assertTrue(r.m_lockDescriptorMap.containsKey("S-C"));
		assertEquals("ONLINE", r.m_studyStateMap.get("S-C").m_state);
		// a remote study is not asked for here too, so it has no error
		assertNull(r.getError(PROPTYPES.LOCKSTATE, "S-C"));
		assertNull(r.getError(PROPTYPES.STUDYSTATE, "S-C"));
		// D is down: its study is recorded as an error
		assertTrue(r.getError(PROPTYPES.LOCKSTATE, "S-D").getMessage().contains("to D failed"));
		assertFalse(r.m_lockDescriptorMap.containsKey("S-D"));
	}

	@Test
	public void collectorAsksEveryReachablePeer() throws Exception {
		HashMap<String, Collection<String>> studies = new HashMap<>();
		studies.put("S-E", null);
		// The S-E entry has a null series collection. The result is keyed by device, and each
		// reachable device answers for S-E.
		HashMap<String, HashMap<String, Boolean>> r = RMISubstituteCore.invoke(ctx(), new StudyEraser(studies, false));
		assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")), r.keySet());
		for (HashMap<String, Boolean> perDevice : r.values())
			assertEquals(Boolean.TRUE, perDevice.get("S-E"));
		assertEquals(Arrays.asList(), sql("C", "SELECT STUDYUID FROM RMI_STUDY WHERE STUDYUID = 'S-E'"));
	}

	@Test
	public void studyExecutableRunsEachPartAtItsOwner() throws Exception {
		// Forwarding splits the studies by owner: the event for S-A is recorded on A and the one
		// for S-C on C, with none on B.
		StudyForwarderExecutable fw = new StudyForwarderExecutable(new String[] { "PACS9" }, "alice", true, false);
		fw.setStudies(Arrays.asList("S-A", "S-C"));
		assertEquals(new HashSet<>(Arrays.asList("S-A", "S-C")), RMISubstituteCore.invoke(ctx(), fw));
		assertEquals(Arrays.asList("S-A"), sql("A", "SELECT STUDYUID FROM RMI_EVENT WHERE KIND = 'FORWARD'"));
		assertEquals(Arrays.asList(), sql("B", "SELECT STUDYUID FROM RMI_EVENT WHERE KIND = 'FORWARD'"));
		assertEquals(Arrays.asList("S-C"), sql("C", "SELECT STUDYUID FROM RMI_EVENT WHERE KIND = 'FORWARD'"));
	}

	@Test
	public void proliferationReachesThePeersOfThePeers() throws Exception {
		ListParam todo = new ListParam("alice", "todo");
		// D is down, so each item reports a failure; B and C still apply it
		assertEquals(1, (int) RMISubstituteCore.invoke(ctx(), new ProliferateListsItem(ProliferateListsItem.OPER.CREATE, todo, null)));
		assertEquals(Arrays.asList("MODALITY=CT"), sql("C", "SELECT DEFINITION FROM RMI_LIST WHERE NAME = 'todo'"));
		RMISubstituteCore.invoke(ctx(), new ProliferateListsItem(todo, "done"));
		assertEquals(Arrays.asList("done"), sql("C", "SELECT NAME FROM RMI_LIST"));
		// The delete reaches B as well as C.
		RMISubstituteCore.invoke(ctx(), new ProliferateListsItem(ProliferateListsItem.OPER.DELETE, new ArrayList<>(Arrays.asList(new ListParam("alice", "done")))));
		assertEquals(Arrays.asList(), sql("B", "SELECT NAME FROM RMI_LIST"));

		// The folder shared is first copied to every peer, then deleted from them.
		write(dir("A", "tmp/shared/x.txt"), "shared");
		FileResource shared = new EnvRelativeFileResource("TMP", "shared");
		RMISubstituteCore.invoke(ctx(), new ProliferateFileResource(shared, ProliferateFileResource.ProliferateMode.NORMAL));
		assertEquals("shared", read(dir("C", "tmp/shared/x.txt")));
		RMISubstituteCore.invoke(ctx(), new ProliferateFileResource(shared, ProliferateFileResource.ProliferateMode.DELETE));
		assertFalse(dir("C", "tmp/shared").exists());
	}

	@Test
	public void folderIsFetchedFromCThroughB() throws Exception {
		// true fetches the folder with its subfolder; the missing folder below is fetched with
		// false and must throw FileNotFoundException.
		RmiFileTransfer.fetchResource(new EnvRelativeFileResource("TMP", "outbox", new DeviceIdResolver("C")), true);
		assertEquals("alpha", read(dir("A", "tmp/outbox/a.txt")));
		assertEquals("beta", read(dir("A", "tmp/outbox/sub/b.txt")));
		try {
			RmiFileTransfer.fetchResource(new EnvRelativeFileResource("TMP", "none", new DeviceIdResolver("C")), false);
			fail();
		}
		catch (FileNotFoundException e) {
			// B passed C's NOT_FOUND on
		}
	}

	@Test
	public void callIsRefusedForADeviceOnItsPathOrNoNeighbour() throws Exception {
		// The context has already passed B and A, so sending to B would loop, and M is not a
		// neighbour of A.
		RMIContext ctx = new RMIContext(SESSION, Arrays.asList("B", "A"));
		for (String dev : new String[] { "B", "M" }) {
			try {
				RMISubstituteCore.invokeThere(ctx, dev, new StudiesPropsCollector(new HashMap<>()));
				fail(dev);
			}
			catch (LocalException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(dev.equals("B") ? "loop" : "no neighbour"));
			}
		}
	}

	@Test
	public void contextAndResourcesSurviveTheirEncodings() throws Exception {
		// Encoding and decoding must keep the device path, the session and the extras; a null
		// session stays null.
		RMIContext ctx = ctx();
		ctx.addExtra("k", 7);
		RMIContext back = RMIContext.decodeContext(RMIContext.encodeContext(ctx));
		assertEquals(Arrays.asList("A"), back.getDevices());
		assertEquals("alice", back.getSessionInfo().m_userId);
		assertEquals(7, back.getExtra("k"));
		assertNull(RMIContext.decodeContext(RMIContext.encodeContext(new RMIContext(null))).getSessionInfo());

		FileResource.main(new String[0]);
		// One resource of each kind, including a path with a space and a semicolon, must keep its
		// resource ID through encoding.
		FileResource[] all = { new FileResource.AbsoluteFileResource("/x/a b;c", new DeviceIdResolver("C")),
				new EnvRelativeFileResource("TMP", ""), new FileResource.RepositoryFileResource("USERS", "u/1", "r.txt", new DeviceIdResolver("B")) };
		for (FileResource fr : all)
			assertEquals(fr.getResourceID(), FileResource.decodeResource(FileResource.encodeResource(fr)).getResourceID());

		// a serialized value of a class outside java.* and the product's packages is not made
		ctx.addExtra("k", new ObjectName("a:b=c"));
		try {
			RMIContext.decodeContext(RMIContext.encodeContext(ctx));
			fail();
		}
		catch (InvalidClassException e) {
		}
		// A raw serialized ObjectName passed to decodeResource must fail with
		// InvalidClassException wrapped in a RuntimeException.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new ObjectName("a:b=c"));
		try {
			FileResource.decodeResource(Base64.getEncoder().encodeToString(bytes.toByteArray()));
			fail();
		}
		catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidClassException);
		}
	}

	@Test
	public void zipEntryOutsideTheTargetIsRefused() throws Exception {
		File zip = dir("A", "tmp/evil.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry name would place the file in tmp, beside the target folder, so unpack has
			// to throw IOException and write nothing there.
			zos.putNextEntry(new ZipEntry("../escaped.txt"));
			zos.write("x".getBytes());
		}
		File target = dir("A", "tmp/unpack");
		target.mkdirs();
		try {
			RmiFileTransfer.unpack(target, zip, new RMISubstituteCore.ActivityTracker());
			fail();
		}
		catch (IOException e) {
			assertFalse(dir("A", "tmp/escaped.txt").exists());
		}
	}

	private static RMIContext ctx() {
		return new RMIContext(SESSION);
	}

	private static File dir(String dev, String path) {
		return new File(System.getProperty("RMI_DEVICES"), dev + "/" + path);
	}

	private static void write(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** runs the statement in the device's database; a query gives its first column */
	private static List<String> sql(String dev, String sql) throws Exception {
		// Only the last character of the URL is replaced, so this device's URL points at device
		// C's database when dev is "C".
		String url = IMEnvBase.getEnv("DB_URL");
		// A missing password is sent as an empty string.
		String pw = IMEnvBase.getEnv("DB_PASSWORD");
		List<String> rv = new ArrayList<>();
		try (Connection con = DriverManager.getConnection(url.substring(0, url.length() - 1) + dev.toLowerCase(), IMEnvBase.getEnv("DB_USER"), pw == null ? "" : pw);
				PreparedStatement ps = con.prepareStatement(sql)) {
			// execute returns true only for a query, so INSERT and DELETE statements return an
			// empty list.
			if (ps.execute())
				try (ResultSet rs = ps.getResultSet()) {
					while (rs.next())
						rv.add(rs.getString(1));
				}
		}
		return rv;
	}
}
