/*
 * Holds two tests. The first starts devices B and M as DeviceMain processes and then A running
 * ProliferateOnA, each with its own database <db>_pe_<id> and a properties file for the
 * three-device network. After A exits with 0, it reads B's and M's databases directly: practice 1
 * must be in B with both commits, and M's PRACTICE table must be empty. The second loads only the
 * schema into the test's own database and checks that ProliferateEntry's duplicate ID follows the
 * study entry rather than the peer type.
 */
package mellevex.dotcom.proliferate;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.calretro.rmisubstitute.DeviceMain;
import com.calretro.rmisubstitute.RmiPeerType;

import mellevex.TestDB;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.EntryLayoutFactory;

public class ProliferateEntryTest {

	@Test
	public void entryProliferatedToAnotherDevice() throws Exception {
		// The folder is not cleared; each run overwrites the properties and log files.
		File base = new File("target/proliferate-devices").getAbsoluteFile();
		base.mkdirs();
		// port[0], port[1] and port[2] belong to A, B and M; "ABM".indexOf(d) maps an id to its
		// slot, e.g. M to 2.
		int[] port = new int[3];
		for (int i = 0; i < 3; i++)
			try (ServerSocket s = new ServerSocket(0)) {
				port[i] = s.getLocalPort();
			}
		// From A's side B is a CHILD and M a MEDIA_CREATOR; both name A as PARENT.
		String net = "device.A.url=http://127.0.0.1:" + port[0] + "\ndevice.B.url=http://127.0.0.1:" + port[1]
				+ "\ndevice.M.url=http://127.0.0.1:" + port[2] + "\ndevice.A.link.B=CHILD\ndevice.A.link.M=MEDIA_CREATOR\ndevice.B.link.A=PARENT\n"
				+ "device.M.link.A=PARENT\n";
		String dbUrl = IMEnvBase.getEnv("DB_URL").replaceAll("\\?.*", "");
		String dbs = dbUrl.substring(dbUrl.lastIndexOf('/') + 1) + "_pe_";
		List<Process> running = new ArrayList<>();
		try (Statement st = IMEnv.getDB().createStatement()) {
			// B and M are started before A so they are listening when A's commits proliferate.
			for (String d : new String[] { "B", "M", "A" }) {
				String db = dbs + d;
				st.execute("CREATE DATABASE IF NOT EXISTS " + db);
				File conf = new File(base, d + ".properties");
				try (FileWriter w = new FileWriter(conf)) {
					w.write("self=" + d + "\n" + net);
				}
				File log = new File(base, d + ".log");
				// All three devices share base as TMP; the test class path is passed so
				// ProliferateOnA can be found.
				List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
						"-Xmx128m", "-DDOTCOM_CONFIG=" + conf, "-DDB_URL=" + dbUrl.substring(0, dbUrl.lastIndexOf('/') + 1) + db,
						"-DTMP=" + base, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
						DeviceMain.class.getName(), String.valueOf(port["ABM".indexOf(d)])));
				if (d.equals("A"))
					cmd.add(ProliferateOnA.class.getName());
				Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
				running.add(p);
				if (!d.equals("A")) {
					// Polls every 100 ms. The assertion fails with the log as its message once the
					// process has died or after 600 tries.
					for (int i = 0; !connects(port["ABM".indexOf(d)]); i++) {
						assertTrue(new String(Files.readAllBytes(log.toPath())), p.isAlive() && i < 600);
						Thread.sleep(100);
					}
				} else {
					// A timeout counts as exit value -1, so the assertion reports A's log.
					boolean done = p.waitFor(120, TimeUnit.SECONDS);
					assertEquals(new String(Files.readAllBytes(log.toPath())), 0, done ? p.exitValue() : -1);
				}
			}
			// B, A's child, has the practice with both commits; the media creator M is not in PCB
			ResultSet rs = st.executeQuery("SELECT PIUD, PINM, PIDD FROM " + dbs + "B.PRACTICE WHERE PIID = 1");
			assertTrue(rs.next());
			assertEquals("P-100", rs.getString(1));
			assertEquals("North Clinic East", rs.getString(2));
			assertEquals("yes", rs.getString(3));
			// M is a media creator, not a PCB peer, so nothing may have reached it.
			rs = st.executeQuery("SELECT COUNT(*) FROM " + dbs + "M.PRACTICE");
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
		} finally {
			// Destroys B and M, which are still serving, and A if it timed out.
			for (Process p : running)
				p.destroy();
		}
	}

	/**
	 * True once something accepts a connection on the port; any IOException means not yet.
	 */
	private static boolean connects(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test
	public void duplicateId() throws Exception {
		// With no extra resources only the schema is loaded.
		TestDB.load();
		try (Statement st = IMEnv.getDB().createStatement()) {
			st.execute("INSERT INTO LAY_STUDY (SYUI) VALUES ('9.1'), ('9.2')");
		}
		// e1 and e2 load the same study with different peer types, and e3 loads another study; the
		// IDs must match only for the same study.
		ProliferateEntry e1 = new ProliferateEntry(load("9.1"), RmiPeerType.PCB);
		ProliferateEntry e2 = new ProliferateEntry(load("9.1"), RmiPeerType.PC);
		ProliferateEntry e3 = new ProliferateEntry(load("9.2"), RmiPeerType.PCB);
		assertEquals(e1.getDuplicateID(), e2.getDuplicateID());
		assertNotEquals(e1.getDuplicateID(), e3.getDuplicateID());
		// an item revived before its entry is loaded
		assertTrue(new ProliferateEntry().toString().endsWith("{null}"));
	}

	/**
	 * Loads a study entry with a null session and gives it the default study data source.
	 */
	private static DBLDSEntry load(String syui) throws Exception {
		DBLDSEntry entry = DBLDSEntry.createEntryFromDB(null, "study", new String[] { syui });
		entry.setDataSource(EntryLayoutFactory.getDefaultDBLDS("study"));
		return entry;
	}
}
