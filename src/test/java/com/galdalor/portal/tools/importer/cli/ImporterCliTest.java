/*
 * Exercises the importer's command line from the argument map onward. A command line is split on
 * spaces and parsed into a map in which the null key holds the command name, each flag is a key,
 * several values are joined with commas, and a flag given without a value maps to null. That map
 * picks the command and is handed to its execute method. The tests cover lookup by usage name,
 * refusal with UsageException when flags or credentials are missing, and one export-portal-model
 * run against an in-process HTTP server that records the request it receives.
 */
package com.galdalor.portal.tools.importer.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdalor.portal.tools.importer.UsageException;
import com.galdalor.portal.tools.importer.util.CliUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The importer's command line: argument parsing, command lookup, the checks done before a command
 * runs, and one command run against a local HTTP server.
 */
public class ImporterCliTest {

    /**
     * Splits on single spaces only, so no argument in these command lines may contain a space.
     */
    private static Map<String, String> args(String commandLine) {
        return CliUtil.getArgValuesMap(commandLine.split(" "));
    }

    private static void assertRefused(String commandLine) {
        Map<String, String> arguments = args(commandLine);
        try {
            // The command name is read from the null key, as the parsing test shows.
            CliType.get(arguments.get(null)).execute(arguments);
            fail("accepted: " + commandLine);
        } catch (UsageException expected) {
            assertEquals("Invalid arguments.", expected.getMessage());
        }
    }

    @Test
    public void argumentsAreParsedIntoCommandFlagsAndValues() {
        Map<String, String> arguments = args("export-package -s http://localhost/portalserver -P a b -C -f out.zip");
        assertEquals("export-package", arguments.get(null));
        assertEquals("http://localhost/portalserver", arguments.get("s"));
        // The two values after -P come back as one string joined with a comma.
        assertEquals("a,b", arguments.get("P"));
        assertTrue(arguments.containsKey("C"));
        // A flag with no value is still present as a key, but its value is null.
        assertNull(arguments.get("C"));
    }

    @Test
    public void commandsAreFoundByTheirUsageName() {
        for (String name : new String[] {"export-portal", "import-archive", "export-portal-model",
                "import-portal-model", "export-package", "import-package", "import-portal-package"}) {
            assertEquals(name, CliType.get(name).getMethod());
        }
        try {
            CliType.get("frobnicate");
            fail("an unknown command was found");
        } catch (UsageException expected) {
            // The unknown name is repeated in the message.
            assertEquals("Could not parse command: frobnicate", expected.getMessage());
        }
    }

    @Test
    public void missingFlagsOrCredentialsStopTheCommandBeforeItRuns() {
        // Each line lacks one requirement: the output file, any credentials, the password, a value
        // after the header name, or the header without a password. Port 1 has no server behind it,
        // so reaching the expected UsageException means the checks ran before any connection was
        // tried.
        assertRefused("export-portal-model -s http://localhost:1/portalserver -i p -u admin -p admin");
        assertRefused("export-portal-model -s http://localhost:1/portalserver -i p -f out.xml");
        assertRefused("export-portal-model -s http://localhost:1/portalserver -i p -f out.xml -u admin");
        assertRefused("export-portal-model -s http://localhost:1/portalserver -i p -f out.xml -h X-User");
        assertRefused("export-portal-model -s http://localhost:1/portalserver -i p -f out.xml -h X-User:alice -p x");
    }

    @Test
    public void exportPortalModelSendsCredentialsAndWritesTheAnswer() throws Exception {
        AtomicReference<String> authorization = new AtomicReference<>();
        AtomicReference<String> query = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/portalserver/export/portal.xml", exchange -> {
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            query.set(exchange.getRequestURI().getQuery());
            byte[] body = "<portal><name>p</name></portal>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        File out = File.createTempFile("portal", ".xml");
        try {
            Map<String, String> arguments = args("export-portal-model -s http://localhost:" + server.getAddress().getPort()
                    + "/portalserver -i p -g -f " + out.getPath() + " -u admin -p secret");
            CliType.get(arguments.get(null)).execute(arguments);
        } finally {
            // The server stops in finally, so a failing command does not leave the port bound.
            server.stop(0);
        }
        // The expected header is the Basic scheme built from the admin user and secret password on
        // the command line.
        assertEquals("Basic YWRtaW46c2VjcmV0", authorization.get());
        // The query shows how the flags map: -g becomes includeGroups=true, and the absent -C
        // becomes includeContent=false.
        assertEquals("portalName=p&includeContent=false&includeGroups=true", query.get());
        assertEquals("<portal><name>p</name></portal>", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        out.delete();
    }
}
