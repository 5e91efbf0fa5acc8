package com.calretro.pacs.modules.gwt.nyui.client.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.Chromium;

/**
 * Loads the example page (webapp/ChartExample.html, GWT-compiled) in headless Chromium inside a frame,
 * moves the mouse over a bar of each chart, and reads the screenshot. The page lays the column chart
 * at (0,0) 400x220 and the rolling chart below it at (0,220) 400x150.
 */
public class ChartsPageTest {

	private static final String HOVER = "<html><body style='margin:0'>"
			+ "<iframe src='ChartExample.html' style='border:0;width:400px;height:380px'></iframe><script>"
			+ "function move(i,x,y){var c=frames[0].document.querySelectorAll('canvas.Chart')[i];"
			+ "var r=c.getBoundingClientRect();"
			+ "c.dispatchEvent(new MouseEvent('mousemove',{clientX:r.left+x,clientY:r.top+y,bubbles:true}));}"
			+ "setTimeout(function(){move(0,100,190);move(1,395,100);},4000);</script></body></html>";

	private static final int BLUE = 0x6dc5db, ROLL_TOP = 220;
	private static Server server;
	private static BufferedImage shot;

	@BeforeClass
	public static void load() throws Exception {
		assertTrue("GWT output missing: run mvn process-classes",
				new File("target/gwt-war/chartexample/chartexample.nocache.js").isFile());
		ServletContextHandler ctx = Chromium.webApp();
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.setContentType("text/html");
				resp.getWriter().write(HOVER);
			}
		}), "/hover.html");
		server = new Server();
		String base = Chromium.start(server, ctx);
		File png = new File("target/ChartsPageTest.png").getAbsoluteFile();
		Chromium.runWithConsole(base + "/hover.html", 6000, "--screenshot=" + png, "--window-size=400,380");
		shot = ImageIO.read(png);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Stacked bars in the colours of their stack level, and the hover label "done: 4 GB" beside the cursor. */
	@Test
	public void columnGraphDrawsStackedBarsAndHoverLabel() {
		assertTrue(near(shot.getRGB(100, 200), 0x1f77b4));
		assertTrue(count(0, 0, 400, 220, 0xff7f0e) > 500);
		assertTrue(count(0, 0, 400, 220, 0x2ca02c) > 500);
		assertTrue("label box cleared over the bar", count(112, 190, 126, 206, 0xffffff) > 100);
		assertTrue("label text", dark(105, 180, 300, 212) > 10);
	}

	/** setData(new figures) rescales: the tallest column (12 GB) reaches the top of the plot (y 10). */
	@Test
	public void columnGraphScaleFollowsNewData() {
		int top = 220;
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 220; y++) {
				int c = shot.getRGB(x, y);
				if (near(c, 0x1f77b4) || near(c, 0xff7f0e) || near(c, 0x2ca02c)) {
					top = Math.min(top, y);
				}
			}
		}
		assertTrue("top of the tallest column: " + top, top >= 10 && top <= 13);
	}

	/** Bars of the stream, newest at the right, and the hover label with the newest value in the middle. */
	@Test
	public void rollGraphDrawsBarsAndHoverLabel() {
		assertTrue(count(0, ROLL_TOP, 400, ROLL_TOP + 150, BLUE) > 1000);
		assertTrue(near(shot.getRGB(395, ROLL_TOP + 140), BLUE));
		assertTrue("label text", dark(170, ROLL_TOP + 40, 230, ROLL_TOP + 60) > 10);
	}

	/**
	 * -50 widened the scale to -50..100, and bars are scaled by its span: the newest value 25 is half the
	 * plot (139px) high, and no bar (85 the highest) rises into the header band above y 10.
	 */
	@Test
	public void rollGraphBarsFitTheWidenedScale() {
		assertEquals(69.5, count(395, ROLL_TOP, 396, ROLL_TOP + 150, BLUE), 2);
		assertEquals(0, count(0, ROLL_TOP, 400, ROLL_TOP + 10, BLUE));
	}

	private static boolean near(int argb, int rgb) {
		for (int s = 0; s <= 16; s += 8) {
			if (Math.abs((argb >> s & 255) - (rgb >> s & 255)) > 6) {
				return false;
			}
		}
		return true;
	}

	private static int count(int x0, int y0, int x1, int y1, int rgb) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				n += near(shot.getRGB(x, y), rgb) ? 1 : 0;
			}
		}
		return n;
	}

	private static int dark(int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				int c = shot.getRGB(x, y);
				n += (c >> 16 & 255) < 90 && (c >> 8 & 255) < 90 && (c & 255) < 90 ? 1 : 0;
			}
		}
		return n;
	}
}
