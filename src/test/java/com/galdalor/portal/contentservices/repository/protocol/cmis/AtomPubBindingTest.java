/*
 * Drives a real OpenCMIS AtomPub servlet in-process with Spring mock requests against the test's
 * web application context, and checks the content services' behaviour through HTTP status codes
 * and the Atom XML it returns. startServlet builds a new servlet for each test and reads the root
 * folder id, and every helper goes through send, so send needs the servlet built first. Tests
 * create folders and documents by POSTing hand-built Atom entries to a parent's children
 * collection. They then read values back by matching CMIS property elements in the response text
 * with regular expressions rather than parsing the XML.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdalor.portal.contentservices.InMemoryContentServicesInitializer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.web.context.WebApplicationContext;

/**
 * The CMIS AtomPub binding of the content services as the web app wires it: the OpenCMIS servlet finds the services
 * factory that CmisLifecycleBean put into the servlet context, and the factory the cmisRepositoryService bean.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({
    // With a context hierarchy, the autowired WebApplicationContext is the lowest level, "admin",
    // whose parent is "root"; root is set up by InMemoryContentServicesInitializer.
    @ContextConfiguration(name = "root", locations = "classpath:spring/contentservices/contentservices-context.xml",
            initializers = InMemoryContentServicesInitializer.class),
    @ContextConfiguration(name = "admin", locations = "classpath:spring/contentservices/servlet/admin-servlet.xml")})
public class AtomPubBindingTest {

    // Spliced into every atom:entry that entry() builds; the atom, cmis and cmisra prefixes used
    // by entry(), id() and string() resolve only through these declarations.
    private static final String ATOM_NS = "xmlns:atom=\"http://www.w3.org/2005/Atom\" "
            + "xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" "
            + "xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\"";

    // Its ServletContext is handed both to the servlet config and to every mock request, so
    // servlet and requests share one context.
    @Autowired
    private WebApplicationContext context;

    // Replaced in startServlet before each test; send() fails with a null servlet if called
    // earlier.
    private CmisAtomPubServlet servlet;

    // Object id of the contentRepository root folder, used as the parent for top-level objects in
    // the tests.
    private String root;

    @Before
    public void startServlet() throws Exception {
        MockServletConfig config = new MockServletConfig(context.getServletContext(), "cmisatom");
        // Selects OpenCMIS's basic-auth call context handler; requests built by send() carry no
        // Authorization header.
        config.addInitParameter("callContextHandler", "org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler");
        // CMIS 1.0 matches the 200908 namespaces in ATOM_NS and statement().
        config.addInitParameter("cmisVersion", "1.0");
        servlet = new CmisAtomPubServlet();
        servlet.init(config);
        // The repository info for contentRepository holds the root folder id; first() asserts a
        // match, so setup fails early if no root id is returned.
        root = first(get("", "repositoryId=contentRepository").getContentAsString(), "<cmis:rootFolderId>([^<]+)");
    }

    @Test
    public void serviceDocumentListsTheRepositoriesAndTheTypes() throws Exception {
        // With no repositoryId, the service document lists every repository.
        String services = get("", null).getContentAsString();
        assertTrue(services.contains("<cmis:repositoryId>contentRepository</cmis:repositoryId>"));
        assertTrue(services.contains("<cmis:repositoryId>resourceRepository</cmis:repositoryId>"));

        String types = get("/contentRepository/types", null).getContentAsString();
        assertTrue(types.contains("<cmis:id>cmis:document</cmis:id>") && types.contains("<cmis:id>cmis:folder</cmis:id>"));
        // typeId asks for the children of cmis:document, so its subtype appears while the base
        // type itself must not.
        String documentTypes = get("/contentRepository/types", "typeId=cmis:document").getContentAsString();
        assertTrue(documentTypes, documentTypes.contains("<cmis:id>bb:structuredcontent</cmis:id>")
                && !documentTypes.contains("<cmis:id>cmis:document</cmis:id>"));
        // An unknown repository id must give 404, not an empty service document.
        assertEquals(404, get("", "repositoryId=nosuch").getStatus());
    }

    @Test
    public void foldersAndDocumentsWithContentAreFoundByIdAndByPath() throws Exception {
        String folder = folder(root, "library");
        String first = document(folder, "first.txt", "one", "");
        String second = document(folder, "second.txt", "two", "");

        assertEquals("one", get("/contentRepository/content", "id=" + first).getContentAsString());
        // The trailing name segment after /content is accepted; the id parameter alone selects the
        // object, which holds "two".
        assertEquals("two", get("/contentRepository/content/library/second.txt", "id=" + second).getContentAsString());
        assertEquals(second, property(get("/contentRepository/path", "path=/library/second.txt").getContentAsString(), "cmis:objectId"));
        List<String> children = properties(get("/contentRepository/children", "id=" + folder).getContentAsString(), "cmis:name");
        // Sorted because the order of the children feed is not asserted.
        Collections.sort(children);
        assertEquals(List.of("first.txt", "second.txt"), children);
        // depth=2 from the root reaches library's documents, so the feed must hold a nested
        // cmisra:children element.
        String tree = get("/contentRepository/descendants", "id=" + root + "&depth=2").getContentAsString();
        assertTrue(tree, tree.contains("<cmisra:children>"));
        assertEquals(404, get("/contentRepository/entry", "id=no-such-object").getStatus());
        assertEquals(404, get("/contentRepository/path", "path=/library/none.txt").getStatus());
    }

    @Test
    public void changedPropertiesMakeANewVersion() throws Exception {
        String document = document(root, "draft.txt", "text", "");

        // Renaming and publishing in one PUT is expected to answer 201. The next three asserts
        // show a new version 2.0 under the new name, and the old path no longer resolves.
        MockHttpServletResponse changed = send("PUT", "/contentRepository/entry", "id=" + document,
                entry("final.txt", null, null, string("cmis:name", "final.txt") + string("bb:publishState", "PUBLISHED")));

        assertEquals(201, changed.getStatus());
        String latest = get("/contentRepository/path", "path=/final.txt").getContentAsString();
        assertEquals("2.0", property(latest, "cmis:versionLabel"));
        assertEquals("PUBLISHED", property(latest, "bb:publishState"));
        assertEquals(404, get("/contentRepository/path", "path=/draft.txt").getStatus());
    }

    @Test
    public void checkOutThenCheckInMakesTheNextVersion() throws Exception {
        String document = document(root, "contract.txt", "v1", "");
        String checkOut = entry(null, null, null, "<cmis:propertyId propertyDefinitionId=\"cmis:objectId\"><cmis:value>"
                + document + "</cmis:value></cmis:propertyId>");

        // Checking out needs only the object id in the entry; a second check-out of the same
        // document must give 409.
        assertEquals(201, send("POST", "/contentRepository/checkedout", null, checkOut).getStatus());
        assertEquals(409, send("POST", "/contentRepository/checkedout", null, checkOut).getStatus());
        // checkin=true with major=true turns 1.0 into 2.0; the new content travels base64-encoded
        // in the entry.
        assertEquals(201, send("PUT", "/contentRepository/entry", "id=" + document + "&checkin=true&major=true&checkinComment=signed",
                entry("contract.txt", bytes("v2"), "text/plain", "")).getStatus());

        // The original id still resolves after check-in and shows the latest version and a series
        // that is no longer checked out.
        String latest = get("/contentRepository/entry", "id=" + document).getContentAsString();
        assertEquals("2.0", property(latest, "cmis:versionLabel"));
        assertEquals("false", property(latest, "cmis:isVersionSeriesCheckedOut"));
        assertEquals("v2", get("/contentRepository/content", "id=" + document).getContentAsString());
        String versions = get("/contentRepository/versions", "id=" + document + "&versionSeries="
                + property(latest, "cmis:versionSeriesId")).getContentAsString();
        // The versions feed lists the newest version first.
        assertEquals(List.of("2.0", "1.0"), properties(versions, "cmis:versionLabel"));
    }

    @Test
    public void newContentOfAStructuredContentInstanceMakesTheNextVersion() throws Exception {
        String instance = create(root, "recipe", "bb:structuredcontent", bytes("{\"title\":\"Soup\"}"), "text/json",
                string("bb:typeDefinitionName", "recipe"));
        // The change token is needed below: a content update that sends an older token is
        // rejected.
        String token = property(get("/contentRepository/entry", "id=" + instance).getContentAsString(), "cmis:changeToken");

        // The raw JSON body goes out as an Atom entry content type, because send() picks the query
        // type only for paths ending in /query.
        assertEquals(409, send("PUT", "/contentRepository/content", "id=" + instance + "&changeToken=stale",
                "{\"title\":\"Stew\"}").getStatus());
        // A matching token is accepted with 200 and, as the asserts below show, makes version 2.0.
        assertEquals(200, send("PUT", "/contentRepository/content", "id=" + instance + "&changeToken=" + token,
                "{\"title\":\"Stew\"}").getStatus());

        assertEquals("{\"title\":\"Stew\"}", get("/contentRepository/content", "id=" + instance).getContentAsString());
        assertEquals("2.0", property(get("/contentRepository/entry", "id=" + instance).getContentAsString(),
                "cmis:versionLabel"));
    }

    @Test
    public void queryFindsDocumentsByTheirProperties() throws Exception {
        String folder = folder(root, "reports");
        document(folder, "q1.txt", "1", "");
        document(folder, "q2.txt", "2", "");

        // paths() returns one cmis:path per result entry, so exactly one match is expected.
        assertEquals(List.of("/reports/q2.txt"), paths(query("SELECT * FROM cmis:document WHERE cmis:name = 'q2.txt'")));
        assertEquals(2, paths(query("SELECT * FROM cmis:document WHERE cmis:path LIKE '/reports/%'")).size());
        // An unknown type in the FROM clause is expected to give 500.
        assertEquals(500, send("POST", "/contentRepository/query", null, statement("SELECT * FROM no:type")).getStatus());
    }

    @Test
    public void imagesGetThumbnailsAndDocumentsRelationships() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 200x100 PNG; the repository is expected to offer two PNG thumbnails, 64 and 128
        // pixels wide.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        String image = create(root, "banner.png", "cmis:document", png.toByteArray(), "image/png", "");
        String page = create(root, "home.html", "cmis:document", bytes("<img>"), "text/html", "");

        String imageEntry = get("/contentRepository/entry", "id=" + image).getContentAsString();
        List<Integer> thumbnailWidths = new ArrayList<>();
        // Depends on the link attributes appearing in this exact order; if they do not, no
        // thumbnail is found and the list assert below fails.
        Matcher thumbnails = Pattern.compile("streamId=([^\"&]+)\" type=\"image/png\" cmisra:renditionKind=\"cmis:thumbnail\"")
                .matcher(imageEntry);
        while (thumbnails.find()) {
            byte[] thumbnail = get("/contentRepository/content", "id=" + image + "&streamId=" + thumbnails.group(1))
                    .getContentAsByteArray();
            thumbnailWidths.add(ImageIO.read(new ByteArrayInputStream(thumbnail)).getWidth());
        }
        Collections.sort(thumbnailWidths);
        assertEquals(List.of(64, 128), thumbnailWidths);

        // The page is the source and the image the target; bb:targetRepositoryId names the
        // target's repository.
        String relationship = "<cmis:propertyId propertyDefinitionId=\"cmis:sourceId\"><cmis:value>" + page
                + "</cmis:value></cmis:propertyId><cmis:propertyId propertyDefinitionId=\"cmis:targetId\"><cmis:value>" + image
                + "</cmis:value></cmis:propertyId>" + string("bb:targetRepositoryId", "contentRepository");
        // Posted to the source object's relationships collection.
        assertEquals(201, send("POST", "/contentRepository/relationships", "id=" + page,
                entry("shows", null, null, id("cmis:objectTypeId", "bb:structuredContentRelationship") + string("cmis:name", "shows")
                        + relationship)).getStatus());
        // The default direction lists relationships in which the page is the source; the next
        // assert reads the same link from the image side.
        assertEquals(List.of(image), properties(get("/contentRepository/relationships", "id=" + page).getContentAsString(), "cmis:targetId"));
        assertEquals(List.of(page), properties(get("/contentRepository/relationships",
                "id=" + image + "&relationshipDirection=target").getContentAsString(), "cmis:sourceId"));
    }

    @Test
    public void deletedObjectsAreGoneButPublishedOnesStay() throws Exception {
        String folder = folder(root, "trash");
        String old = document(folder, "old.txt", "x", "");
        String live = document(folder, "live.txt", "y", string("bb:publishState", "PUBLISHED"));

        // Deleting an unpublished document gives 204, and it is gone afterwards.
        assertEquals(204, send("DELETE", "/contentRepository/entry", "id=" + old, null).getStatus());
        assertEquals(404, get("/contentRepository/entry", "id=" + old).getStatus());
        // Deleting a published document, or a folder tree that holds one, is expected to give 500.
        // The last assert shows the published document is still there.
        assertEquals(500, send("DELETE", "/contentRepository/entry", "id=" + live, null).getStatus());
        assertEquals(500, send("DELETE", "/contentRepository/descendants", "id=" + folder, null).getStatus());
        assertEquals(200, get("/contentRepository/entry", "id=" + live).getStatus());
    }

    private String folder(String parentId, String name) throws Exception {
        return create(parentId, name, "cmis:folder", null, null, "");
    }

    private String document(String folderId, String name, String text, String properties) throws Exception {
        return create(folderId, name, "cmis:document", bytes(text), "text/plain", properties);
    }

    // POSTs to the parent's children collection, asserts 201 with the response body as the failure
    // message, and returns the new object's cmis:objectId. Null content leaves out cmisra:content,
    // so folders are created with no stream.
    private String create(String folderId, String name, String type, byte[] content, String mimeType, String properties)
            throws Exception {
        MockHttpServletResponse response = send("POST", "/contentRepository/children", "id=" + folderId,
                entry(name, content, mimeType, id("cmis:objectTypeId", type) + string("cmis:name", name) + properties));
        assertEquals(response.getContentAsString(), 201, response.getStatus());
        return property(response.getContentAsString(), "cmis:objectId");
    }

    private String query(String statement) throws Exception {
        return send("POST", "/contentRepository/query", null, statement(statement)).getContentAsString();
    }

    // The statement is inserted without escaping, so it must not contain < or &;
    // searchAllVersions=false limits results to one version per document.
    private static String statement(String statement) {
        return "<cmis:query xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\"><cmis:statement>" + statement
                + "</cmis:statement><cmis:searchAllVersions>false</cmis:searchAllVersions></cmis:query>";
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // Title and content are left out when null. mimeType is used only when content is present.
    // Values are not XML-escaped, so text holding < or & would change the document's structure.
    private static String entry(String title, byte[] content, String mimeType, String properties) {
        return "<atom:entry " + ATOM_NS + ">" + (title == null ? "" : "<atom:title>" + title + "</atom:title>")
                + (content == null ? "" : "<cmisra:content><cmisra:mediatype>" + mimeType + "</cmisra:mediatype><cmisra:base64>"
                        + Base64.getEncoder().encodeToString(content) + "</cmisra:base64></cmisra:content>")
                + "<cmisra:object><cmis:properties>" + properties + "</cmis:properties></cmisra:object></atom:entry>";
    }

    // Builds a cmis:propertyId element with one value, for id-typed properties such as
    // cmis:objectTypeId.
    private static String id(String id, String value) {
        return "<cmis:propertyId propertyDefinitionId=\"" + id + "\"><cmis:value>" + value + "</cmis:value></cmis:propertyId>";
    }

    // Builds a single-valued cmis:propertyString element.
    private static String string(String id, String value) {
        return "<cmis:propertyString propertyDefinitionId=\"" + id + "\"><cmis:value>" + value + "</cmis:value></cmis:propertyString>";
    }

    private MockHttpServletResponse get(String path, String query) throws Exception {
        return send("GET", path, query, null);
    }

    // Context path /contentservices plus servlet path /atom leave the path as path info, whose
    // first segment OpenCMIS reads as the repository id and the rest as the resource.
    private MockHttpServletResponse send(String method, String path, String query, String body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), method, "/contentservices/atom" + path);
        request.setContextPath("/contentservices");
        request.setServletPath("/atom");
        request.setPathInfo(path);
        // MockHttpServletRequest does not parse the query string into parameters, so the code adds
        // each pair itself. Each pair is split at its first '=', and values are not URL-decoded:
        // "id=abc&depth=2" gives id=abc and depth=2. A pair with no '=' makes substring throw.
        if (query != null) {
            request.setQueryString(query);
            for (String pair : query.split("&")) {
                request.addParameter(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        if (body != null) {
            // CMIS query bodies need application/cmisquery+xml, and every other body is sent as an
            // Atom entry.
            request.setContentType(path.endsWith("/query") ? "application/cmisquery+xml" : "application/atom+xml;type=entry");
            request.setContent(body.getBytes(StandardCharsets.UTF_8));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Runs synchronously; status and body are complete when it returns.
        servlet.service(request, response);
        return response;
    }

    private static String property(String xml, String id) {
        List<String> values = properties(xml, id);
        // Fails with the property id and the whole XML as the message when the property is absent.
        assertFalse(id + " in " + xml, values.isEmpty());
        return values.get(0);
    }

    private static List<String> properties(String xml, String id) {
        List<String> values = new ArrayList<>();
        // Captures the text of the first cmis:value after each matching propertyDefinitionId,
        // across all entries in document order. Other values of a multi-valued property are
        // skipped, and an empty value gives "". For example, a versions feed yields ["2.0", "1.0"]
        // for cmis:versionLabel.
        Matcher matcher = Pattern.compile("propertyDefinitionId=\"" + Pattern.quote(id) + "\"[^>]*><cmis:value>([^<]*)<").matcher(xml);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    private static List<String> paths(String feed) {
        return properties(feed, "cmis:path");
    }

    private static String first(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Returns group 1, so the regex must have a capturing group; the assert message shows the
        // regex and the text it failed on.
        assertTrue(regex + " in " + text, matcher.find());
        return matcher.group(1);
    }
}
