/*
 * A ClassRule that gives a test class a fresh database and server: before() loads the database,
 * runs the given inserts in order, maps the servlet at its path, starts Jetty and then the client;
 * after() stops them in reverse order.
 */
package com.calretro.pacs.DVCom;

import java.net.InetSocketAddress;
import java.sql.Statement;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;

import mellevex.TestDB;
import mellevex.imsession.IMEnv;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.rules.ExternalResource;

/**
 * A class rule: a fresh database with the given rows, an embedded Jetty on a free port of 127.0.0.1
 * serving one servlet as web.xml maps it, and a client.
 */
public class ServletServer extends ExternalResource {

    public final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    public final HttpClient client = new HttpClient();
    /**
     * Set only after the server has started, since the port is unknown until then.
     */
    public String base;
    private final Class<? extends Servlet> servlet;
    private final String path;
    private final String[] inserts;

    public ServletServer(Class<? extends Servlet> servlet, String path, String... inserts) {
        this.servlet = servlet;
        this.path = path;
        this.inserts = inserts;
    }

    @Override
    protected void before() throws Exception {
        TestDB.load();
        try (Statement st = IMEnv.getDB().createStatement()) {
            for (String insert : inserts)
                st.execute(insert);
        }
        ServletContextHandler context = new ServletContextHandler();
        // The multipart config lets the servlet read upload parts, which are written to target.
        context.addServlet(servlet, path).getRegistration().setMultipartConfig(new MultipartConfigElement("target"));
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Redirects are not followed, so tests can check a 302 and its Location.
        client.setFollowRedirects(false);
        client.start();
    }

    @Override
    protected void after() {
        try {
            client.stop();
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
