package com.calretro.pacs.DVCom;

import java.net.InetSocketAddress;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** An embedded Jetty on a free port of 127.0.0.1 serving one servlet as web.xml maps it, and a client. */
public class ServletServer {

    public final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    public final HttpClient client = new HttpClient();
    public final String base;

    public ServletServer(Class<? extends Servlet> servlet, String path) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(servlet, path).getRegistration().setMultipartConfig(new MultipartConfigElement("target"));
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        client.setFollowRedirects(false);
        client.start();
    }

    public void stop() throws Exception {
        client.stop();
        server.stop();
    }
}
