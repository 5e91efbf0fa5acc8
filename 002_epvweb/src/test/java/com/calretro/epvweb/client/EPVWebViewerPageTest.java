package com.calretro.epvweb.client;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.epvweb.server.EPVWebServiceImpl;
import com.calretro.epvweb.server.StudyImages;
import com.calretro.epvweb.shared.ima.ERIma;

import mellevex.Chromium;
import mellevex.TestDB;

/**
 * The web viewer (GWT-compiled) in headless Chromium against the viewer servlet and its
 * websocket stream server, on the study of epvweb/study.sql (user anna, session s1). The page
 * shows the banner, then one 512x512 tile per series side by side from (6,24).
 */
public class EPVWebViewerPageTest {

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
		// Chromium's virtual time stands still while a request is open, so the ima info (asked
		// for as the stream starts) is held back to give the stream real time.
		ServletHolder viewer = new ServletHolder(new EPVWebServiceImpl() {
			@Override
			public ArrayList<ERIma> getIma(String imageID) {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
				}
				return super.getIma(imageID);
			}
		});
		viewer.setInitOrder(1);
		ctx.addServlet(viewer, "/EPVWeb/epvweb/epv");
		server = new Server();
		base = Chromium.start(server, ctx);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String[] open(String study) throws Exception {
		return Chromium.dumpDomAndConsole(base + "/EPVWeb/EPVWebViewer.html?sessionid=s1&cStudy=" + study, 10000);
	}

	/**
	 * Both series' first images stream in over the websocket (request table, R headers) and are
	 * drawn under their window: black at the left column, white at the right.
	 */
	@Test
	public void studyImagesAreDrawn() throws Exception {
		BufferedImage shot = Chromium.screenshot(base + "/EPVWeb/EPVWebViewer.html?sessionid=s1&cStudy=1.2.3.4", 1100, 600, 10000);
		ImageIO.write(shot, "png", new File("target/EPVWebViewerPageTest.png"));
		for (int tile : new int[] { 6, 522 }) {
			int left = shot.getRGB(tile + 20, 400) & 0xff, mid = shot.getRGB(tile + 256, 400) & 0xff, right = shot.getRGB(tile + 490, 400) & 0xff;
			assertTrue("tile at " + tile + ": " + left + " " + mid + " " + right, left < 30 && mid > 100 && mid < 160 && right > 225);
		}
	}

	/** The banner shows the patient, the age and the sex; the log follows the stream handshake. */
	@Test
	public void bannerAndLog() throws Exception {
		String[] page = open("1.2.3.4");
		assertTrue(page[0], page[0].contains("id=\"banner\">Doe^Jane (45 years old) female</div>"));
		String log = page[1];
		for (String line : new String[] { "EPVWebViewer study 1.2.3.4: 2 series", "wsurl=ws://127.0.0.1:" + wsPort + "/", "WS:N", "WS:M", "WS:C",
				"TABLE ENTRY 1/0 :2;-1;0;img2a.raw;-1;-1", "EPVWebViewer Ima info for image img1a: 0 entries", "keyword lists read: 18 lists" })
			assertTrue(line + " in\n" + log, log.contains(line));
	}

	/** 001D is singular days, a code other than F and M is shown as it is; a malformed age and no sex show nothing. */
	@Test
	public void bannerRules() throws Exception {
		String dom = open("2.1")[0];
		assertTrue(dom, dom.contains("id=\"banner\">Roe^Ray (1 day old) sex: O</div>"));
		dom = open("2.2")[0];
		assertTrue(dom, dom.contains("id=\"banner\">Poe^Pat  </div>"));
	}

	@Test
	public void unknownStudyShowsError() throws Exception {
		String dom = open("9.9.9")[0];
		assertTrue(dom, dom.contains("Study 9.9.9 was not found or has no images."));
	}
}
