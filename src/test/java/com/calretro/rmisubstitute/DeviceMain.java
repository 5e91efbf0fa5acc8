package com.calretro.rmisubstitute;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;

import mellevex.TestDB;

/**
 * One device: loads the schema into its database (DB_URL), then serves the call servlet on
 * 127.0.0.1:&lt;port&gt;. Settings DOTCOM_CONFIG, DB_URL, STORAGE and TMP come as system properties
 * or environment. With a second argument it runs that JUnit class on the device, then exits.
 */
public class DeviceMain {

	public static void main(String[] args) throws Exception {
		TestDB.load();
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(RMISubstituteServlet.class, RMISubstituteCore.SERVLET_PATH + "/*");
		server.setHandler(handler);
		server.start();
		if (args.length > 1) {
			JUnitCore junit = new JUnitCore();
			junit.addListener(new TextListener(System.out));
			boolean ok = junit.run(Class.forName(args[1])).wasSuccessful();
			server.stop();
			System.exit(ok ? 0 : 1);
		}
		server.join();
	}
}
