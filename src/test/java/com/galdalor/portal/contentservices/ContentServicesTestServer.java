package com.galdalor.portal.contentservices;

import java.net.InetSocketAddress;

import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The content services for tests of the apps that call them, wired as contentservices-web.xml wires them (root context
 * with {@link InMemoryContentServicesInitializer}, CMIS AtomPub at /atom, admin endpoints at /admin, repositories at
 * /bbp), in an embedded Jetty 8 (test dependency) on a free port of localhost.
 */
public final class ContentServicesTestServer {

    /**
     * Set once the server is up. Because start is synchronized, concurrent callers never start a
     * second server.
     */
    private static String url;

    private ContentServicesTestServer() {
    }

    /**
     * Starts the server once per test run.
     *
     * @return the URL of /contentservices, as foundation.content.proxy.destination names it
     */
    public static synchronized String start() throws Exception {
        // The server is never stopped. It lasts until the JVM exits and is shared by all tests
        // that call start.
        if (url == null) {
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.setContextPath("/contentservices");
            context.setInitParameter("contextConfigLocation", "classpath:spring/contentservices/contentservices-context.xml");
            context.setInitParameter("contextInitializerClasses", InMemoryContentServicesInitializer.class.getName());
            // The listener builds the root context before the servlets start, so both
            // DispatcherServlets get it as their parent.
            context.addEventListener(new ContextLoaderListener());
            ServletHolder atom = context.addServlet(CmisAtomPubServlet.class, "/atom/*");
            atom.setInitParameter("callContextHandler", BasicAuthCallContextHandler.class.getName());
            atom.setInitParameter("cmisVersion", "1.0");
            // The init orders make the AtomPub servlet start before the two DispatcherServlets,
            // instead of on the first request.
            atom.setInitOrder(2);
            ServletHolder admin = context.addServlet(DispatcherServlet.class, "/admin/*");
            admin.setInitParameter("contextConfigLocation", "classpath:spring/contentservices/servlet/admin-servlet.xml");
            admin.setInitOrder(3);
            ServletHolder bbp = context.addServlet(DispatcherServlet.class, "/bbp/*");
            bbp.setInitParameter("contextConfigLocation", "classpath:spring/contentservices/servlet/bbp-servlet.xml");
            bbp.setInitOrder(3);
            // Port 0 lets the system pick a free port. The actual port is only known after start,
            // so the URL is built afterwards.
            Server server = new Server(new InetSocketAddress("localhost", 0));
            server.setHandler(context);
            server.start();
            url = "http://localhost:" + server.getConnectors()[0].getLocalPort() + "/contentservices";
        }
        return url;
    }
}
