/*
 * Runs the viewer servlet in an embedded Jetty on a free loopback port, with the study rows loaded
 * and the raw pixel files written, and drives it three ways: plain GET and DELETE requests with
 * query parameters, GWT-RPC POSTs, and the websocket server whose port is read from the servlet's
 * own Jetty instance after startup. Every test shares the static EPVWebServiceImpl.docs
 * collection, which is emptied before each test so that size checks do not depend on test order.
 * Several tests follow one doc from the study request that registers it until the stream ends or
 * the doc is dropped, after which docs must be empty again.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestDB;

/** The viewer servlet and its websocket server, in-process, on the study of epvweb/study.sql. */
public class EPVWebServiceImplTest {

	static Server jetty;
	static int httpPort, wsPort;
	static final HttpClient client = HttpClient.newHttpClient();

	@BeforeClass
	public static void start() throws Exception {
		// These must be set before jetty.start(), because setInitOrder(1) makes Jetty initialise
		// the servlet during start; the image folder is the same one StudyImages writes to below.
		System.setProperty("JETTY_HOST", "127.0.0.1");
		System.setProperty("JETTY_PORT", "0");
		System.setProperty("JETTY_PORT_SECURE", "0");
		System.setProperty("OPENSSL_VAR", new File("target/epvweb-test").getAbsolutePath());
		System.setProperty("IMAGE_REPOSITORY", new File("target/epvweb-test/images").getAbsolutePath());
		TestDB.load("epvweb/study.sql");
		StudyImages.write(new File("target/epvweb-test/images"));
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		jetty = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(new EPVWebServiceImpl());
		holder.setInitOrder(1);
		context.addServlet(holder, "/EPVWeb/epvweb/epv");
		jetty.setHandler(context);
		jetty.start();
		httpPort = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		// The websocket port is not chosen by this test, so it is read from the first connector of
		// the servlet's own server.
		wsPort = ((ServerConnector) EPVWebServiceImpl.server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	/**
	 * docs is static and outlives each test; without this the docs.size() checks would count docs
	 * left by earlier tests.
	 */
	@Before
	public void noDocs() {
		EPVWebServiceImpl.docs.clear();
	}

	static HttpResponse<byte[]> get(String query) throws Exception {
		return send("GET", query);
	}

	/**
	 * The query is pasted into the URI as given, so callers pass it already percent-encoded (%20,
	 * %7C); the request never has a body, which lets DELETE use the same path.
	 */
	static HttpResponse<byte[]> send(String method, String query) throws Exception {
		URI uri = URI.create("http://127.0.0.1:" + httpPort + "/EPVWeb/epvweb/epv?" + query);
		HttpRequest request = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody()).build();
		return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	static String text(HttpResponse<byte[]> r) {
		return new String(r.body());
	}

	/** The pixels of image i of series s, bytes from..from+n. */
	static byte[] pixels(int s, int i, int from, int n) {
		// Series 0 holds StudyImages entries 0 to 2 and series 1 entries 3 and 4, so pixels(1, 1,
		// 0, 8192) is the whole of img2b: 64 x 64 two-byte pixels.
		return Arrays.copyOfRange(StudyImages.pixels(s == 0 ? i : 3 + i), from, from + n);
	}

	@Test
	public void studyXmlThenPollingStreamUntilLastChunk() throws Exception {
		HttpResponse<byte[]> xml = get("cStudy=1.2.3.4&sessionid=s1&ParentSession=s1");
		assertTrue(text(xml), text(xml).startsWith("<study uid=\"1.2.3.4\" patientid=\"P1\""));
		// Splitting on "<image " gives one piece more than there are images, hence the minus one;
		// the study has five.
		assertEquals(5, text(xml).split("<image ").length - 1);
		// the window in stored values: 400/40 HU with the intercept -1024
		assertTrue(text(xml).contains(" ww=\"400.0\" wl=\"1064.0\" "));
		assertTrue(xml.headers().firstValue("ThisUrl").get().endsWith("/EPVWeb/epvweb/epv"));
		assertEquals("s1", xml.headers().firstValue("ParentSession").get());
		assertEquals(1, EPVWebServiceImpl.docs.size());

		// connid=-1 opens a new connection; the first answer already carries the first 16384-byte
		// block of series 0 image 0 and names the connection in its connid header.
		HttpResponse<byte[]> r = get("cStudy=1.2.3.4&sessionid=s1&connid=-1");
		String connid = r.headers().firstValue("connid").get();
		assertEquals("0,0,0,16384", r.headers().firstValue("imgparams").get());
		assertArrayEquals(pixels(0, 0, 0, 16384), r.body());
		int blocks = 1;
		while (true) {
			r = get("sessionid=s1&connid=" + connid);
			if (r.headers().firstValue("lastchunk").isPresent())
				break;
			// The first three imgparams fields are series, image and block, and a block starts at
			// block * 16384 in the image's pixel file.
			String[] p = r.headers().firstValue("imgparams").get().split(",");
			int s = Integer.parseInt(p[0]), i = Integer.parseInt(p[1]), b = Integer.parseInt(p[2]);
			assertArrayEquals(pixels(s, i, b * 16384, r.body().length), r.body());
			blocks++;
		}
		// Eight blocks: each 128 x 128 image of series 0 is 32768 bytes, two blocks each, six in
		// all; each 64 x 64 image of series 1 is 8192 bytes, one block each.
		assertEquals(8, blocks);
		// Reaching the last chunk removes the doc that the study request registered.
		assertTrue(EPVWebServiceImpl.docs.isEmpty());
	}

	@Test
	public void keyImageModeStreamsOnlyTheKeyImage() throws Exception {
		// every request of the key image mode names the key image; one without it ends the mode
		get("cStudy=1.2.3.4&sessionid=s1&cKI=3.img1b");
		HttpResponse<byte[]> r = get("cStudy=1.2.3.4&sessionid=s1&connid=-1&cKI=3.img1b");
		// Series 0 image 1 is img1b, the key image named by cKI; its two blocks are the whole
		// stream before lastchunk.
		assertEquals("0,1,0,16384", r.headers().firstValue("imgparams").get());
		String connid = r.headers().firstValue("connid").get();
		r = get("sessionid=s1&cKI=3.img1b&connid=" + connid);
		assertEquals("0,1,1", r.headers().firstValue("imgparams").get());
		r = get("sessionid=s1&cKI=3.img1b&connid=" + connid);
		assertEquals("true", r.headers().firstValue("lastchunk").get());
		assertEquals("keyimagemodeoff", text(get("sessionid=s1&cKC=1")));

		// anna ends the key image mode after ben opened the study too: her own doc streams every image again
		get("cStudy=1.2.3.4&sessionid=s1&cKI=3.img1b");
		get("cStudy=1.2.3.4&sessionid=s2");
		get("sessionid=s1&cKC=1");
		// The stream starts at series 0 image 0 again, not at the key image.
		assertEquals("0,0,0,16384", get("cStudy=1.2.3.4&sessionid=s1&connid=-1").headers().firstValue("imgparams").get());
	}

	@Test
	public void dropDocByConnid666AndByDelete() throws Exception {
		get("cStudy=1.2.3.4&sessionid=s1");
		// connid=-666 and a DELETE request both drop the doc and answer with the same text.
		assertEquals("doc model dropped", text(get("cStudy=1.2.3.4&sessionid=s1&connid=-666")));
		get("cStudy=1.2.3.4&sessionid=s1");
		assertEquals("doc model dropped", text(send("DELETE", "cStudy=1.2.3.4&sessionid=s1")));
		assertTrue(EPVWebServiceImpl.docs.isEmpty());
	}

	@Test
	public void sessionsAndUnknownStudy() throws Exception {
		// An unknown session is reported in a No-Session header with an empty body; neither it, a
		// missing session nor an unknown study registers a doc.
		HttpResponse<byte[]> r = get("cStudy=1.2.3.4&sessionid=nope");
		assertEquals("true", r.headers().firstValue("No-Session").get());
		assertEquals("", text(r));
		assertEquals("", text(get("cStudy=1.2.3.4")));
		assertEquals("", text(get("cStudy=9.9.9&sessionid=s1")));
		assertTrue(EPVWebServiceImpl.docs.isEmpty());
	}

	@Test
	public void settingsLayoutsAndHounsfield() throws Exception {
		// settings, hanging and layouts each answer with plain text for the session's user; the
		// layout name is percent-encoded because it holds a space.
		assertEquals("zoom=fit;cine=10", text(get("sessionid=s1&settings=USER_DEFAULT")));
		assertEquals("1x2", text(get("sessionid=s1&hanging=COMPUTER_DEFAULT")));
		assertEquals("2x2", text(get("sessionid=s1&hanging=CT%202x2")));
		assertEquals("COMPUTER_DEFAULT;CT 2x2", text(get("sessionid=s1&layouts")));
		// column x is x HU in the first image, x+100 in the second: the ellipse is symmetric about x = 15
		String[] v = text(get("sessionid=s1&houns=img1b%7C1.2.3.4%7C10%7C10%7C0%7C20%7C20%7C0")).split("\\|");
		// 115 is column 15 plus 100 for img1b, the second image of the study.
		assertEquals(115, Float.parseFloat(v[0]), 1e-3);
		assertEquals(2.55, Float.parseFloat(v[1]), 0.01);
		// An image id that is not in the study yields NaN for both values rather than an error.
		assertEquals("NaN|NaN", text(get("sessionid=s1&houns=none%7C1.2.3.4%7C1%7C1%7C0%7C2%7C2%7C0")));
	}

	/** A GWT-RPC call of EPVWebService (payload version 7) with String arguments, as anna. */
	static String rpc(String method, String... args) throws Exception {
		// GWT-RPC body: version 7, flags 0, the count of strings, the string table, then a payload
		// that refers to strings by 1-based index. Strings 1 to 4 are the module base, the
		// permutation name X, the service interface and the method; with arguments, the parameter
		// type is added once as string 5 and referenced once per argument, then each value gets
		// its own string. Example: rpc("getStudyDescriptor", "ping", "") gives seven strings and
		// the payload 1|2|3|4|2|5|5|6|7|.
		StringBuilder strings = new StringBuilder("http://127.0.0.1/EPVWeb/epvweb/|X|com.calretro.epvweb.client.EPVWebService|" + method + "|");
		StringBuilder payload = new StringBuilder("1|2|3|4|" + args.length + "|");
		int n = 4;
		if (args.length > 0) {
			strings.append("java.lang.String/2004016611|");
			n++;
			payload.append((n + "|").repeat(args.length));
		}
		for (String a : args) {
			strings.append(a).append('|');
			payload.append(++n).append('|');
		}
		// The session travels in a cookie here, not in the query, and the X-GWT-Permutation header
		// matches the permutation name in the string table.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/EPVWeb/epvweb/epv"))
				.header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "X").header("Cookie", "sessionid=s1")
				.POST(HttpRequest.BodyPublishers.ofString("7|0|" + n + "|" + strings + payload)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void rpcUserDataAcknowledgementAndPing() throws Exception {
		String data = rpc("getUserData", "chrome");
		for (String value : new String[] { "zoom\\u003Dfit;cine\\u003D10", "1920x1080", "COMPUTER_DEFAULT;CT 2x2", "1x2" })
			assertTrue(data, data.contains("\"" + value + "\""));
		// Before acknowledging, the message is a one-string result; after acknowledgeUser, which
		// returns nothing, the same call matches the void answer once "0,[]" is folded into "[]".
		assertTrue(rpc("getAcknowledgeMessage"), rpc("getAcknowledgeMessage").matches("//OK\\[1,\\[\".+\"\\],0,7\\]"));
		assertEquals("//OK[[],0,7]", rpc("acknowledgeUser"));
		assertEquals("//OK[[],0,7]", rpc("getAcknowledgeMessage").replace("0,[]", "[]"));
		// ping answers with an address string, here 127.0.0.1.
		assertTrue(rpc("getStudyDescriptor", "ping", ""), rpc("getStudyDescriptor", "ping", "").contains("\"127.0.0.1\""));
	}

	/**
	 * Collects incoming messages whole: text and binary fragments are buffered until the last
	 * flag, then queued as a String or a byte[], so next() sees one entry per message in arrival
	 * order.
	 */
	static class WS implements WebSocket.Listener {
		final BlockingQueue<Object> in = new LinkedBlockingQueue<>();
		final StringBuilder text = new StringBuilder();
		final ByteArrayOutputStream bin = new ByteArrayOutputStream();
		WebSocket ws;

		static WS open() {
			WS l = new WS();
			l.ws = client.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + wsPort + "/ws/"), l).join();
			return l;
		}

		@Override
		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				in.add(text.toString());
				text.setLength(0);
			}
			// The java.net.http WebSocket delivers one more message per request(1); without it the
			// listener would stop receiving after the first.
			w.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
			byte[] b = new byte[data.remaining()];
			data.get(b);
			bin.write(b, 0, b.length);
			if (last) {
				in.add(bin.toByteArray());
				bin.reset();
			}
			w.request(1);
			return null;
		}

		Object next() throws InterruptedException {
			// Waits up to ten seconds and fails with "nothing came" instead of hanging.
			Object o = in.poll(10, TimeUnit.SECONDS);
			assertNotNull("nothing came", o);
			return o;
		}

		void send(String s) {
			// join() waits until the frame is sent, so messages leave in the order of the calls.
			ws.sendText(s, true).join();
		}
	}

	@Test
	public void docModelOverWebsocketFollowsPriorityMessages() throws Exception {
		get("cStudy=1.2.3.4&sessionid=s1");
		// The study request before this registers the doc that the websocket binds to with c
		// followed by the study uid; t is answered with pong!.
		WS ws = WS.open();
		ws.send("t");
		assertEquals("pong!", ws.next());
		ws.send("c1.2.3.4");
		// Each binary frame starts with a 20-byte header of five little-endian ints, a fixed
		// 0x1234, series, image, block and a flag, followed by the block's bytes.
		ByteBuffer frame = ByteBuffer.wrap((byte[]) ws.next()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(20 + 16384, frame.limit());
		assertEquals(0x1234, frame.getInt());
		assertEquals(0, frame.getInt()); // series
		assertEquals(0, frame.getInt()); // image
		assertEquals(0, frame.getInt()); // block
		assertEquals(1, frame.getInt()); // flag: bytes
		assertArrayEquals(pixels(0, 0, 0, 16384), Arrays.copyOfRange(frame.array(), 20, frame.limit()));
		ws.send("g0|1,1"); // series 1 image 1 viewed: it comes next, then its neighbour
		ws.send("r");
		// img2b is 8192 bytes, less than a block, so one frame holds it whole.
		frame = ByteBuffer.wrap((byte[]) ws.next()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("1,1,0", frame.getInt(4) + "," + frame.getInt(8) + "," + frame.getInt(12));
		assertArrayEquals(pixels(1, 1, 0, 8192), Arrays.copyOfRange(frame.array(), 20, frame.limit()));
		ws.send("r");
		frame = ByteBuffer.wrap((byte[]) ws.next()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("1,0,0", frame.getInt(4) + "," + frame.getInt(8) + "," + frame.getInt(12));
		// Five more frames bring the count to the study's eight blocks.
		for (int n = 3; n < 8; n++) {
			ws.send("r");
			assertTrue(ws.next() instanceof byte[]);
		}
		assertEquals(1, EPVWebServiceImpl.docs.size());
		// One r past the last block, then the pong is awaited so that r has reached the server
		// before docs is checked.
		ws.send("r");
		ws.send("t");
		assertEquals("pong!", ws.next());
		assertTrue(EPVWebServiceImpl.docs.isEmpty());
		ws.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	@Test
	public void streamServerHandshakeAndOneTable() throws Exception {
		WS ws = WS.open();
		// Handshake: the server answers with N and a number, then an A message that the client
		// echoes back with B in its place, then an M message; C- then returns C with the number
		// from N.
		ws.send("N-;SP;C3");
		String n = (String) ws.next();
		assertTrue(n, n.matches("N\\d+"));
		String ping = (String) ws.next();
		assertTrue(ping, ping.startsWith("A"));
		ws.send("B" + ping.substring(1));
		assertTrue(((String) ws.next()).startsWith("M"));
		ws.send("C-");
		assertEquals("C" + n.substring(1), ws.next());
		ws.send("Q1.2.3.4");
		// A table after T: entries separated by colons, fields by semicolons; the last field of
		// the second entry, 4096, caps what is sent of img2a.
		ws.send("T0:0;-1;0;img1a.raw;-1;-1:1;-1;0;img2a.raw;-1;4096");
		String[] r = ((String) ws.next()).split(";");
		// img1a, 32768 bytes, is announced by the R line and sent whole in one binary message;
		// r[5] is echoed in the B message that acknowledges it before the next entry comes.
		assertEquals("R0,0,32768,0,32768", String.join(",", Arrays.copyOf(r, 5)));
		assertEquals("raw", r[6]);
		assertArrayEquals(pixels(0, 0, 0, 32768), (byte[]) ws.next());
		ws.send("B42;32768;" + r[5]);
		r = ((String) ws.next()).split(";");
		// img2a is 8192 bytes, but only the 4096 named in the table arrive; D follows once the
		// table is done.
		assertEquals("R0,1,8192,0,4096", String.join(",", Arrays.copyOf(r, 5)));
		assertArrayEquals(pixels(1, 0, 0, 4096), (byte[]) ws.next());
		assertEquals("D", ws.next());
		ws.send("Tx");
		// A table that cannot be read is answered with E and the message as it was sent.
		assertEquals("ETx", ws.next());
		ws.send("b");
		assertEquals(4096, ((byte[]) ws.next()).length);
	}

	@Test
	public void diagnosticPagesOnTheWebsocketPort() throws Exception {
		// The websocket port also serves plain HTTP pages.
		HttpRequest page = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + wsPort + "/wsdud.html")).build();
		assertEquals("var ws_dud='ws_dud';", client.send(page, HttpResponse.BodyHandlers.ofString()).body().trim());
		page = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + wsPort + "/wstest.html")).build();
		assertTrue(client.send(page, HttpResponse.BodyHandlers.ofString()).body().contains("WebSocket"));
	}
}
