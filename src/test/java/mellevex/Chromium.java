package mellevex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;

/**
 * Test helper: headless Chromium (Debian's /usr/bin/chromium, installed by .ci/run) loading pages
 * from an embedded Jetty on 127.0.0.1.
 */
public final class Chromium {

	private Chromium() {
	}

	/** A context at / serving the web app folder and the GWT compile output, as mvn jetty:run does. */
	public static ServletContextHandler webApp() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/");
		ctx.setBaseResource(new ResourceCollection(Resource.newResource(new File("webapp")),
				Resource.newResource(new File(System.getProperty("gwt.war", "target/gwt-war")))));
		ctx.addServlet(DefaultServlet.class, "/");
		return ctx;
	}

	/** Starts the context on 127.0.0.1 at a free port; returns the base URL, e.g. http://127.0.0.1:4711 */
	public static String start(Server server, ServletContextHandler ctx) throws Exception {
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(ctx);
		server.start();
		return "http://127.0.0.1:" + connector.getLocalPort();
	}

	/**
	 * Runs Chromium on the page with the extra arguments and returns {its output, the page's console
	 * messages one a line}. timeMs > 0: after timeMs of virtual time; 0: at the page's load event,
	 * in real time (virtual time also holds back websocket messages, so a page that waits on a
	 * websocket needs this).
	 */
	public static String[] runWithConsole(String url, int timeMs, String... args) throws Exception {
		Path dir = Files.createTempDirectory("chromium");
		try {
			List<String> all = new ArrayList<String>(Arrays.asList(args));
			all.addAll(Arrays.asList("--enable-logging=stderr", "--v=0"));
			if (timeMs > 0)
				all.add("--virtual-time-budget=" + timeMs);
			all.add(url);
			String out = run(dir, all.toArray(new String[0]));
			StringBuilder console = new StringBuilder();
			for (String line : Files.readAllLines(dir.resolve("stderr"), StandardCharsets.UTF_8)) {
				int i = line.indexOf(":CONSOLE");
				if (i >= 0)
					console.append(line.substring(i)).append('\n');
			}
			return new String[] { out, console.toString() };
		} finally {
			delete(dir);
		}
	}

	private static void delete(Path dir) throws Exception {
		try (Stream<Path> all = Files.walk(dir)) {
			all.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	private static String run(Path dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("/usr/bin/chromium", "--headless", "--no-sandbox",
				"--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--hide-scrollbars",
				"--user-data-dir=" + dir.resolve("profile")));
		cmd.addAll(Arrays.asList(args));
		File out = dir.resolve("stdout").toFile();
		Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(dir.resolve("stderr").toFile()).start();
		if (!p.waitFor(90, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("chromium did not finish: " + cmd);
		}
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
