package com.galdalor.portal.manager.solr;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The search server of the manager add-ons for tests: the Solr 4.10.4 war (copied to target/solr by the build, or
 * taken from the local Maven repository) in an embedded Jetty 8 (test dependency org.eclipse.jetty:jetty-webapp, the
 * servlet 3.0 of the project) on a free port of localhost, with the Solr home of src/main/resources/solr and an index
 * in a temporary folder. Jetty is reached by name, so that the tests compile without it and are skipped.
 */
public final class SolrTestServer {

    /**
     * Stays null until the first start, so every later call in the same JVM returns the running
     * server instead of starting another.
     */
    private static String url;

    private SolrTestServer() {
    }

    /** @return whether the war and Jetty are there */
    public static boolean available() {
        try {
            Class.forName("org.eclipse.jetty.webapp.WebAppContext");
            // A missing Jetty and a missing war both answer false, so callers can skip rather than
            // fail.
            return war().isFile();
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static File war() {
        File war = new File("target/solr/solr.war");
        // The build's copy wins. The Maven repository path is only a guess and may not exist,
        // which available() checks.
        return war.isFile() ? war
            : new File(System.getProperty("user.home"), ".m2/repository/org/apache/solr/solr/4.10.4/solr-4.10.4.war");
    }

    /**
     * Starts the server once per test run.
     *
     * @return the URL of the core "portal", as manager.solr.master.url names it
     */
    public static synchronized String start() throws Exception {
        if (url == null) {
            File work = Files.createTempDirectory("solr-test").toFile();
            // Set before Jetty starts the webapp, because Solr reads them as it starts. They stay
            // set for the rest of the JVM.
            System.setProperty("solr.solr.home", new File("src/main/resources/solr").getAbsolutePath());
            System.setProperty("solr.data.dir", new File(work, "data").getAbsolutePath());
            Class<?> handler = Class.forName("org.eclipse.jetty.server.Handler");
            Object server = Class.forName("org.eclipse.jetty.server.Server").getConstructor(InetSocketAddress.class)
                .newInstance(new InetSocketAddress("localhost", 0));
            Object solr = Class.forName("org.eclipse.jetty.webapp.WebAppContext").getConstructor(String.class, String.class)
                .newInstance(war().getAbsolutePath(), "/solr");
            solr.getClass().getMethod("setTempDirectory", File.class).invoke(solr, new File(work, "webapp"));
            server.getClass().getMethod("setHandler", handler).invoke(server, solr);
            server.getClass().getMethod("start").invoke(server);
            Object connector = ((Object[]) server.getClass().getMethod("getConnectors").invoke(server))[0];
            url = "http://localhost:" + connector.getClass().getMethod("getLocalPort").invoke(connector) + "/solr/portal";
        }
        return url;
    }
}
