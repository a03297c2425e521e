/*
 * Runs each importer command against an HttpServer created per test, which answers fixed paths
 * with chosen statuses and with bodies that are either raw bytes or answer objects marshalled to
 * XML. Every request is recorded in three parallel lists: the method and URI, the headers, and the
 * body. System.out is captured so tests can check what a command printed. Each test first runs a
 * successful case and checks the request shape and any written file or printed line. It then runs
 * a failing case and checks which exception type and message come out. The last test shows that
 * the orchestrator commands refuse header-only credentials before sending anything.
 */
package com.galdalor.portal.tools.importer.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdalor.portal.foundation.domain.model.ErrorMessage;
import com.galdalor.portal.foundation.presentation.model.ImportResponse;
import com.galdalor.portal.foundation.presentation.model.ImportResponseLevel;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveImportResponse;
import com.galdalor.portal.orchestrator.domain.importexport.ExportRequestHolder;
import com.galdalor.portal.orchestrator.domain.importexport.ExportResponse;
import com.galdalor.portal.orchestrator.domain.importexport.PortalExportRequest;
import com.galdalor.portal.tools.importer.HttpResponseException;
import com.galdalor.portal.tools.importer.UsageException;
import com.galdalor.portal.tools.importer.util.CliUtil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Each command of the importer against an HTTP server started in the test, which answers on the paths of the portal
 * server's and the orchestrator's controllers with their own answer classes; then the credential rule of the
 * orchestrator commands.
 */
public class ImporterCommandsTest {

    /**
     * Each test gets fresh files, and they are deleted when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /** What the server was asked, as "METHOD uri", with the headers and bodies of the requests. */
    private final List<String> requests = new ArrayList<>();
    /**
     * The handler fills all three lists in one call, so the same index in requests, headers and
     * bodies refers to the same request.
     */
    private final List<Headers> headers = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    /**
     * Collects what commands print once it replaces System.out, so tests can search it for
     * messages.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // The real stdout is kept so that stopServer can restore it after each test.
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void stopServer() {
        System.setOut(stdout);
        server.stop(0);
    }

    /** Answers the path with the status and the body: bytes as they are, an answer object as its XML. */
    private void answer(String path, int status, Object body) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            headers.add(exchange.getRequestHeaders());
            // ISO-8859-1 maps every byte to one character, so binary or multipart bodies become
            // strings without decoding errors.
            bodies.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.ISO_8859_1));
            byte[] bytes = new byte[0];
            if (body instanceof byte[]) {
                bytes = (byte[]) body;
            } else if (body != null) {
                ByteArrayOutputStream xml = new ByteArrayOutputStream();
                JAXB.marshal(body, xml);
                bytes = xml.toByteArray();
                // Only XML answers carry a Content-Type; raw byte answers and empty answers have
                // none.
                exchange.getResponseHeaders().add("Content-Type", "application/xml");
            }
            // Passing -1 to sendResponseHeaders means no body, whereas 0 would mean a chunked body
            // of unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static void run(String commandLine) {
        Map<String, String> arguments = CliUtil.getArgValuesMap(commandLine.split(" "));
        CliType.get(arguments.get(null)).execute(arguments);
    }

    private static ImportResponse importResponse(ImportResponseLevel level, String message) {
        ImportResponse response = new ImportResponse();
        response.setLevel(level);
        response.setMessage(message);
        return response;
    }

    private File file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void importPortalModelPostsTheModelAndWantsCreated() throws Exception {
        // The /stale path answers 200, which shows that the import accepts only 201.
        answer("/portalserver/import/portal.xml", 201, null);
        answer("/stale/import/portal.xml", 200, null);
        File model = file("model.xml", "<exportBundle><portals/></exportBundle>");

        run("import-portal-model -s " + base + "/portalserver -f " + model + " -u admin -p secret");
        assertEquals("POST /portalserver/import/portal.xml", requests.get(0));
        assertEquals("Basic YWRtaW46c2VjcmV0", headers.get(0).getFirst("Authorization"));
        assertEquals("<exportBundle><portals/></exportBundle>", bodies.get(0));
        try {
            run("import-portal-model -s " + base + "/stale -f " + model + " -u admin -p secret");
            fail("a 200 was taken for an import");
        } catch (HttpResponseException expected) {
            // The message is checked only by its prefix, since it may carry more text after the
            // expected code.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Incorrect response code: 200, expected: 201"));
        }
    }

    @Test
    public void exportPackageWritesTheArchiveOrTellsWhyNot() throws Exception {
        // Five arbitrary bytes that the export must write to the file unchanged.
        byte[] archive = {'P', 'K', 3, 4, 0};
        answer("/portalserver/export/package/shop/hello", 200, archive);
        answer("/portalserver/export/package/gone", 404, null);
        // A 501 answer with an ErrorMessage should surface as UnsupportedOperationException
        // carrying that message.
        answer("/external/export/package/hello", 501, new ErrorMessage("Export is not available"));
        File zip = new File(folder.getRoot(), "hello.zip");

        // -h X-User:alice is sent as header X-User with value alice, and no Authorization header
        // goes with it.
        run("export-package -s " + base + "/portalserver -c shop -i hello -f " + zip + " -h X-User:alice");
        assertEquals("GET /portalserver/export/package/shop/hello", requests.get(0));
        assertEquals("alice", headers.get(0).getFirst("X-User"));
        assertNull(headers.get(0).getFirst("Authorization"));
        assertArrayEquals(archive, Files.readAllBytes(zip.toPath()));
        try {
            run("export-package -s " + base + "/portalserver -i gone -f " + zip + " -u admin -p admin");
            fail("a missing item was exported");
        } catch (ExecuteException expected) {
            // A 404 with an empty body gives an ExecuteException whose message is the status
            // reason phrase.
            assertEquals("Not Found", expected.getMessage());
        }
        try {
            run("export-package -s " + base + "/external -i hello -f " + zip + " -u admin -p admin");
            fail("an export that the server can't make was written");
        } catch (UnsupportedOperationException expected) {
            assertEquals("Export is not available", expected.getMessage());
        }
    }

    @Test
    public void importPackageSendsThePackageAndEachPortal() throws Exception {
        answer("/portalserver/import/package", 200, importResponse(ImportResponseLevel.INFO, "SUCCESS"));
        answer("/broken/import/package", 200, importResponse(ImportResponseLevel.ERROR, "no model.xml"));
        File zip = file("package.zip", "zip bytes");

        // The two -P values become two separate form parts named p in the multipart body.
        run("import-package -s " + base + "/portalserver -f " + zip + " -u admin -p admin -P shop blog");
        assertEquals("POST /portalserver/import/package", requests.get(0));
        String body = bodies.get(0);
        assertTrue(body, body.contains("name=\"package\"; filename=\"package.zip\""));
        // Content-Length 4 is the length of "shop"; the next line checks "blog" the same way.
        assertTrue(body, body.contains("name=\"p\"\r\nContent-Type: text/plain;charset=UTF-8\r\nContent-Length: 4\r\n\r\nshop\r\n"));
        assertTrue(body, body.contains("name=\"p\"\r\nContent-Type: text/plain;charset=UTF-8\r\nContent-Length: 4\r\n\r\nblog\r\n"));
        // An INFO answer prints a success line with the server's message in parentheses.
        assertTrue(out.toString(), out.toString().contains("Import successful (SUCCESS)"));
        try {
            run("import-package -s " + base + "/broken -f " + zip + " -u admin -p admin");
            fail("an import that the server refused passed");
        } catch (ExecuteException expected) {
            // An ERROR level fails the command even though the HTTP status was 200.
            assertEquals("Error during import: no model.xml", expected.getMessage());
        }
    }

    @Test
    public void importPortalPackageSendsThePackageToThePortal() throws Exception {
        answer("/portalserver/import/package/shop", 200, importResponse(ImportResponseLevel.INFO, "SUCCESS"));
        answer("/portalserver/import/package/nowhere", 404, new ErrorMessage("Item nowhere not found"));
        File zip = file("package.zip", "zip bytes");

        run("import-portal-package -s " + base + "/portalserver -f " + zip + " -P shop -h X-User:alice");
        assertEquals("POST /portalserver/import/package/shop", requests.get(0));
        assertEquals("alice", headers.get(0).getFirst("X-User"));
        assertTrue(bodies.get(0), bodies.get(0).contains("name=\"package\"; filename=\"package.zip\""));
        assertTrue(out.toString(), out.toString().contains("Import successful (SUCCESS)"));
        try {
            run("import-portal-package -s " + base + "/portalserver -f " + zip + " -P nowhere -u admin -p admin");
            fail("an import into a missing portal passed");
        } catch (ExecuteException expected) {
            // A 404 that carries an ErrorMessage gives a generic failure message, while the
            // server's text is printed instead.
            assertEquals("Import failed.", expected.getMessage());
            assertTrue(out.toString(), out.toString().contains("Item nowhere not found"));
        }
    }

    @Test
    public void exportPortalAsksTheOrchestratorWithTheFlagsAndDownloadsTheArchive() throws Exception {
        ExportResponse exported = new ExportResponse();
        exported.setIdentifier("a1");
        answer("/orchestrator/export/exportrequests", 200, exported);
        answer("/orchestrator/export/files/a1", 200, "bar bytes".getBytes(StandardCharsets.UTF_8));
        answer("/guarded/export/exportrequests", 401, null);
        File bar = new File(folder.getRoot(), "shop.bar");

        // The same command runs twice, first with -C and -g and then without them. Each run posts
        // an export request and then fetches the file, so the recorded requests are POST, GET,
        // POST, GET.
        run("export-portal -s " + base + "/orchestrator -i shop -f " + bar + " -u admin -p admin -C -g");
        run("export-portal -s " + base + "/orchestrator -i shop -f " + bar + " -u admin -p admin");
        // Index 1 is the first run's download of the identifier that the export request returned.
        assertEquals("GET /orchestrator/export/files/a1", requests.get(1));
        assertEquals("bar bytes", new String(Files.readAllBytes(bar.toPath()), StandardCharsets.UTF_8));
        // Body 0 is the first run's export request and body 2 is the second run's; the GET bodies
        // at 1 and 3 are empty.
        PortalExportRequest withFlags = exportRequest(bodies.get(0));
        PortalExportRequest without = exportRequest(bodies.get(2));
        assertEquals("shop", withFlags.getPortalName());
        assertTrue(withFlags.getIncludeContent() && withFlags.getIncludeGroups());
        assertFalse(without.getIncludeContent() || without.getIncludeGroups());
        try {
            // A 401 is expected to reach the caller as Spring's HttpClientErrorException, not
            // wrapped in ExecuteException.
            run("export-portal -s " + base + "/guarded -i shop -f " + bar + " -u admin -p wrong");
            fail("a refused login exported");
        } catch (HttpClientErrorException expected) {
            assertEquals(401, expected.getRawStatusCode());
        }
    }

    /**
     * Reads a posted request body back through ExportRequestHolder, the XML wrapper around the
     * export request.
     */
    private static PortalExportRequest exportRequest(String xml) {
        return JAXB.unmarshal(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ExportRequestHolder.class)
                .getExportRequest();
    }

    @Test
    public void importArchiveUploadsTheArchiveAndNamesTheMissingPortals() throws Exception {
        BackbaseArchiveImportResponse imported = new BackbaseArchiveImportResponse();
        imported.setMissingPortals("blog");
        answer("/orchestrator/import/upload", 200, imported);
        answer("/busy/import/upload", 400, new ErrorMessage("An import is running"));
        File bar = file("shop.bar", "bar bytes");

        run("import-archive -s " + base + "/orchestrator -a " + bar + " -u admin -p admin -P shop blog");
        // For import-archive the portals go on the query string as repeated p parameters, while
        // import-package sends them as form parts.
        assertEquals("POST /orchestrator/import/upload?p=shop&p=blog", requests.get(0));
        assertTrue(bodies.get(0), bodies.get(0).contains("name=\"file\"; filename=\"shop.bar\""));
        // The missing portals named in the answer are printed.
        assertTrue(out.toString(), out.toString().contains("Some portals were missing on import: blog"));
        try {
            run("import-archive -s " + base + "/busy -a " + bar + " -u admin -p admin");
            fail("a refused import passed");
        } catch (ExecuteException expected) {
            // A 400 with an ErrorMessage gives a generic failure message, and the server's text is
            // printed.
            assertEquals("Error importing archive", expected.getMessage());
            assertTrue(out.toString(), out.toString().contains("An import is running"));
        }
    }

    @Test
    public void commandsOfTheOrchestratorWantUserAndPasswordBesideTheHeader() {
        // Each command gets a server URL and a header but no -u or -p.
        for (String command : new String[] {"export-portal -i shop -f out.bar", "import-archive -a in.bar"}) {
            Map<String, String> arguments = CliUtil.getArgValuesMap(
                    (command + " -s " + base + " -h X-User:alice").split(" "));
            try {
                CliType.get(arguments.get(null)).execute(arguments);
                fail("ran without user and password: " + command);
            } catch (UsageException expected) {
                assertEquals("Invalid arguments.", expected.getMessage());
            }
        }
        // No request reached the server, so the refusal happened before any HTTP call.
        assertTrue(requests.isEmpty());
    }
}
