/*
 * Starts four device processes from this one test, each running DeviceMain on its own free port
 * with its own database, storage and tmp folders and a properties file naming itself plus the
 * shared network text. B, C and M are started first, and the test waits until each accepts
 * connections. A is started last with OnDeviceA as an extra argument, and the test waits for it to
 * exit, failing unless its exit value is 0. D gets a port and network entries but no process.
 * Every started process is destroyed at the end, whether the test passed or failed.
 */
package com.calretro.rmisubstitute;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Starts the devices B (hub), C (child of B) and M (media creator of B) as separate Jetty
 * processes, then device A (child of B) running OnDeviceA. D is a child of A that is never
 * started. Each device has its own database (&lt;db&gt;_rmi_&lt;x&gt;) and folders under target/rmi-devices.
 */
public class RmiDevicesTest {

	@Test
	public void callsTravelBetweenDevices() throws Exception {
		// Clears files from an earlier run so logs and folders start empty; the databases are not
		// dropped, since they are only created if missing.
		File base = new File("target/rmi-devices").getAbsoluteFile();
		deleteTree(base);
		// Insertion order A, B, C, M, D is kept, so the url lines are always written in that
		// order.
		Map<String, Integer> ports = new LinkedHashMap<>();
		for (String d : new String[] { "A", "B", "C", "M", "D" })
			try (ServerSocket s = new ServerSocket(0)) {
				ports.put(d, s.getLocalPort());
			}
		StringBuilder net = new StringBuilder();
		for (Map.Entry<String, Integer> e : ports.entrySet())
			net.append("device.").append(e.getKey()).append(".url=http://127.0.0.1:").append(e.getValue()).append('\n');
		// Each link is written from both ends, e.g. A names B as PARENT and B names A as CHILD;
		// the study lines assign S-C to C and S-D to D.
		net.append("device.A.link.B=PARENT\ndevice.A.link.D=CHILD\ndevice.D.link.A=PARENT\n")
			.append("device.B.link.A=CHILD\ndevice.B.link.C=CHILD\ndevice.B.link.M=MEDIA_CREATOR\n")
			.append("device.C.link.B=PARENT\ndevice.M.link.B=PARENT\nstudy.S-C=C\nstudy.S-D=D\n");

		String dbUrl = IMEnvBase.getEnv("DB_URL");
		List<Process> running = new ArrayList<>();
		try {
			// Peers come first so they are all listening before A's tests start calling them.
			for (String d : new String[] { "B", "C", "M", "A" }) {
				String db = dbUrl.substring(dbUrl.lastIndexOf('/') + 1).replaceAll("\\?.*", "") + "_rmi_" + d.toLowerCase();
				try (Statement st = IMEnv.getDB().createStatement()) {
					st.execute("CREATE DATABASE IF NOT EXISTS " + db);
				}
				File dir = new File(base, d);
				new File(dir, "storage").mkdirs();
				new File(dir, "tmp").mkdirs();
				File conf = new File(dir, "dotcom.properties");
				try (FileWriter w = new FileWriter(conf)) {
					w.write("self=" + d + "\n" + net);
				}
				List<String> cmd = new ArrayList<>();
				cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
				cmd.add("-Xmx128m");
				cmd.add("-XX:TieredStopAtLevel=1");
				cmd.add("-DDOTCOM_CONFIG=" + conf);
				cmd.add("-DDB_URL=" + dbUrl.substring(0, dbUrl.lastIndexOf('/') + 1) + db);
				cmd.add("-DSTORAGE=" + new File(dir, "storage"));
				cmd.add("-DTMP=" + new File(dir, "tmp"));
				cmd.add("-DRMI_DEVICES=" + base);
				cmd.add("-cp");
				// Surefire's test class path is used when set, so the child process also sees the
				// test classes such as OnDeviceA.
				cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
				cmd.add(DeviceMain.class.getName());
				cmd.add(String.valueOf(ports.get(d)));
				if (d.equals("A"))
					cmd.add(OnDeviceA.class.getName());
				File log = new File(base, d + ".log");
				// Output and errors go together into <id>.log under base, which the failure
				// messages and the println read back.
				Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
				running.add(p);
				if (d.equals("A")) {
					// A timeout is turned into exit value -1, so the assertion fails after A's log
					// has been printed.
					boolean done = p.waitFor(150, TimeUnit.SECONDS);
					System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
					assertEquals("device A's tests (output above)", 0, done ? p.exitValue() : -1);
				}
				else
					awaitPort(ports.get(d), p, log);
			}
		}
		finally {
			for (Process p : running)
				p.destroy();
		}
	}

	/**
	 * Tries to connect every 100 ms, up to 600 times (about a minute). It returns on the first
	 * connection and throws at once with the log if the process has already exited.
	 */
	private static void awaitPort(int port, Process p, File log) throws Exception {
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			}
			catch (java.io.IOException e) {
				if (!p.isAlive())
					throw new IllegalStateException("device on " + port + " stopped:\n" + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("device on " + port + " did not start");
	}

	/**
	 * Depth first: children are deleted before their folder. listFiles is null for a plain or
	 * missing file, and failed deletes are ignored.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
