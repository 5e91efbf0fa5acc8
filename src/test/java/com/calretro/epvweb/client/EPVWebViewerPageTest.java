package com.calretro.epvweb.client;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.epvweb.server.EPVWebServiceImpl;
import com.calretro.epvweb.server.StudyImages;

import mellevex.Chromium;
import mellevex.TestDB;

/**
 * The web viewer (GWT-compiled) in headless Chromium against the viewer servlet and its
 * websocket stream server, on the study of epvweb/study.sql (user anna, session s1). The page
 * shows the banner, then one 512x512 tile per series side by side from (6,24).
 */
public class EPVWebViewerPageTest {

	static final String PAGE = "/EPVWeb/EPVWebViewer.html?cStudy=";
	static Server server;
	static String base;
	static int wsPort;

	@BeforeClass
	public static void start() throws Exception {
		assertTrue("GWT output missing: run mvn process-classes", new File("target/gwt-war/epvweb/epvweb.nocache.js").isFile());
		try (ServerSocket s = new ServerSocket(0)) {
			wsPort = s.getLocalPort();
		}
		System.setProperty("JETTY_HOST", "127.0.0.1");
		System.setProperty("JETTY_PORT", "" + wsPort);
		System.setProperty("JETTY_PORT_SECURE", "0");
		System.setProperty("OPENSSL_VAR", new File("target/epvweb-page").getAbsolutePath());
		System.setProperty("IMAGE_REPOSITORY", new File("target/epvweb-page/images").getAbsolutePath());
		TestDB.load("epvweb/study.sql", "epvweb/viewer-page.sql");
		StudyImages.main(new String[] { "target/epvweb-page/images" });
		ServletContextHandler ctx = Chromium.webApp();
		ServletHolder viewer = new ServletHolder(new EPVWebServiceImpl());
		viewer.setInitOrder(1);
		ctx.addServlet(viewer, "/EPVWeb/epvweb/epv");
		// The page in a frame, beside an image that holds the load event back for 6 s of real
		// time: run without virtual time, Chromium takes the screenshot then, after the stream. Both
		// it and /open?cStudy=<uid> (on to the page) set the session cookie, as the login would.
		ServletHolder frame = new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				if (req.getServletPath().equals("/wait")) {
					try {
						Thread.sleep(6000);
					} catch (InterruptedException e) {
					}
					return;
				}
				resp.addCookie(new Cookie("sessionid", "s1"));
				if (req.getServletPath().equals("/open")) {
					resp.sendRedirect(PAGE + req.getParameter("cStudy"));
					return;
				}
				resp.setContentType("text/html");
				resp.getWriter().write("<html><body style='margin:0'><iframe src='" + PAGE + "1.2.3.4'"
						+ " style='border:0;width:1100px;height:600px'></iframe><img src='/wait'></body></html>");
			}
		});
		ctx.addServlet(frame, "/frame.html");
		ctx.addServlet(frame, "/wait");
		ctx.addServlet(frame, "/open");
		server = new Server();
		base = Chromium.start(server, ctx);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String dom(String study) throws Exception {
		return Chromium.runWithConsole(base + "/open?cStudy=" + study, 10000, "--dump-dom")[0];
	}

	/**
	 * Both series' first images stream in over the websocket (request table, R headers) and are
	 * drawn under their window: black at the left column, white at the right. The log follows the
	 * handshake and the request table.
	 */
	@Test
	public void studyImagesAreDrawn() throws Exception {
		File png = new File("target/EPVWebViewerPageTest.png").getAbsoluteFile();
		png.delete();
		String log = Chromium.runWithConsole(base + "/frame.html", 0, "--screenshot=" + png, "--window-size=1100,600")[1];
		BufferedImage shot = ImageIO.read(png);
		for (int tile : new int[] { 6, 522 }) {
			int left = shot.getRGB(tile + 20, 400) & 0xff, mid = shot.getRGB(tile + 256, 400) & 0xff, right = shot.getRGB(tile + 490, 400) & 0xff;
			assertTrue("tile at " + tile + ": " + left + " " + mid + " " + right, left < 30 && mid > 100 && mid < 160 && right > 225);
		}
		for (String line : new String[] { "EPVWebViewer study 1.2.3.4: 2 series", "wsurl=ws://127.0.0.1:" + wsPort + "/", "WS:N", "WS:M", "WS:C",
				"TABLE ENTRY 1/0 :2;-1;0;img2a.raw;-1;-1", "EPVWebViewer Ima info for image img1a: 0 entries", "keyword lists read: 18 lists" })
			assertTrue(line + " in\n" + log, log.contains(line));
	}

	/**
	 * The banner: patient, age and sex. 045Y is plural years; 001D singular days; a code other
	 * than F and M is shown as it is; a malformed age and no sex show nothing.
	 */
	@Test
	public void banner() throws Exception {
		assertTrue(dom("1.2.3.4").contains("id=\"banner\">Doe^Jane (45 years old) female</div>"));
		assertTrue(dom("2.1").contains("id=\"banner\">Roe^Ray (1 day old) sex: O</div>"));
		assertTrue(dom("2.2").contains("id=\"banner\">Poe^Pat  </div>"));
	}

	@Test
	public void unknownStudyShowsError() throws Exception {
		String dom = dom("9.9.9");
		assertTrue(dom, dom.contains("Study 9.9.9 was not found or has no images."));
	}
}
