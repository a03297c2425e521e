/*
 * Drives the admin controllers through MockMvc on a two-level context hierarchy: a root context
 * with an in-memory database and a temporary content folder, and the admin servlet context beneath
 * it. Each test creates repositories by importing a minimal zip bundle through /importRepository
 * and fills them through the CMIS service. It then calls one endpoint and reads the resulting
 * state back through CMIS, or, for a cancelled import, through SQL on the data source. Helpers
 * build the XML bodies of content references and publish actions. Every call checks its status
 * code, including 404 for unknown repositories, objects or versions and 400 for rejected bundles.
 */
package com.galdalor.portal.contentservices.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galdalor.portal.contentservices.InMemoryContentServicesInitializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The admin REST endpoints of the content services (/contentservices/admin/*) on the contexts of the web app.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({
    // Root and admin contexts mirror the web app's parent and servlet contexts; the initializer on
    // the root supplies the test database URL and content location.
    @ContextConfiguration(name = "root", locations = "classpath:spring/contentservices/contentservices-context.xml",
            initializers = InMemoryContentServicesInitializer.class),
    @ContextConfiguration(name = "admin", locations = "classpath:spring/contentservices/servlet/admin-servlet.xml")})
public class AdminEndpointsTest {

    // Folder path of generated content; the version test creates this folder under the root, using
    // the name without its leading slash, and addresses documents beneath it.
    private static final String GENERATED = "/Generated content";

    // With a context hierarchy, the injected context is the lowest one, the admin context, whose
    // controllers MockMvc dispatches to.
    @Autowired
    private WebApplicationContext context;

    @Autowired
    @Qualifier("cmisRepositoryService")
    private CmisService cmis;

    @Autowired
    private DataSource dataSource;

    // Rebuilt before each test from the web context.
    private MockMvc mvc;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    public void exportedRepositoryIsImportedIntoAnother() throws Exception {
        // Both repositories start empty through the import endpoint; site-a then gets one document
        // under /pages, and site-b gets none.
        newRepository("site-a");
        newRepository("site-b");
        document("site-a", folder("site-a", root("site-a"), "pages"), "about.html", "About us", null);

        // Export answers with the bundle as a zip body, which is kept as bytes and uploaded again
        // as a multipart file.
        byte[] bundle = mvc.perform(post("/exportRepository/site-a")).andExpect(status().isOk())
                .andExpect(content().contentType("application/zip")).andReturn().getResponse().getContentAsByteArray();
        // Importing into the empty repository answers 201 Created.
        upload("/importRepository/site-b", bundle).andExpect(status().isCreated());

        assertEquals("About us", text("site-b", "/pages/about.html"));
        // A second import into the same repository is rejected with 400; with o=true the same
        // upload is accepted again.
        upload("/importRepository/site-b", bundle).andExpect(status().isBadRequest());
        upload("/importRepository/site-b?o=true", bundle).andExpect(status().isCreated());
        // An unknown repository on export gives 404.
        mvc.perform(post("/exportRepository/nosuch")).andExpect(status().isNotFound());
    }

    @Test
    public void bundlesGoUnderAParentPathOnlyWhenItExistsOrMayBeMade() throws Exception {
        newRepository("source");
        newRepository("target");
        document("source", root("source"), "note.txt", "note", null);
        byte[] bundle = mvc.perform(post("/exportRepository/source")).andReturn().getResponse().getContentAsByteArray();

        // With p naming a parent path that the target doesn't have, the import is rejected with
        // 400.
        upload("/import/target?p=/archive", bundle).andExpect(status().isBadRequest());
        // Adding cp=true with the two-level path /archive/2024 succeeds, and the note is then
        // found beneath it, so both missing folders were created.
        upload("/import/target?p=/archive/2024&cp=true", bundle).andExpect(status().isCreated());

        assertEquals("note", text("target", "/archive/2024/note.txt"));
    }

    @Test
    public void sharedContentIsImportedAndAnImportCanBeStopped() throws Exception {
        // Works on the repository named contentRepository, which this test uses without importing
        // it first.
        String folder = folder("contentRepository", root("contentRepository"), "shared");
        String logo = document("contentRepository", folder, "logo.txt", "logo", null);
        document("contentRepository", folder, "icon.txt", "icon", null);
        // Export by references takes an XML body; here only the logo is referenced, by its id and
        // path.
        byte[] bundle = mvc.perform(post("/export/contentRepository").contentType(MediaType.APPLICATION_XML)
                .content(refs("contentRepository", logo, "/shared/logo.txt"))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // Deleting the logo with all its versions means the later read succeeds only if the
        // shared-content import restored it.
        cmis.deleteObject("contentRepository", logo, true, null);

        upload("/importSharedContent", bundle).andExpect(status().isCreated());
        assertEquals("logo", text("contentRepository", "/shared/logo.txt"));

        // Stopping an import is recorded in CANCEL_IMPORT with cancelled set to the string "true";
        // the count expects exactly one such row.
        mvc.perform(delete("/stopImport")).andExpect(status().isOk());
        assertEquals(Integer.valueOf(1), new JdbcTemplate(dataSource).queryForObject(
                "SELECT COUNT(*) FROM CANCEL_IMPORT WHERE cancelled = ?", Integer.class, "true"));
        // Bytes that aren't a zip are rejected with 400.
        upload("/importSharedContent", "not a zip".getBytes(StandardCharsets.UTF_8)).andExpect(status().isBadRequest());
    }

    @Test
    public void deletionRemovesTheReferencedItems() throws Exception {
        newRepository("deletion");
        String first = document("deletion", root("deletion"), "a.txt", "a", null);
        String second = document("deletion", root("deletion"), "b.txt", "b", null);

        // Delete takes one reference list for both documents and answers 204 No Content.
        mvc.perform(post("/delete/deletion").contentType(MediaType.APPLICATION_XML)
                .content(refs("deletion", first, "/a.txt", second, "/b.txt"))).andExpect(status().isNoContent());

        // Both paths are checked; either one still present fails the assertion.
        assertFalse(exists("deletion", "/a.txt") || exists("deletion", "/b.txt"));
        // An unknown repository gives 404, even when the references name an existing object id.
        mvc.perform(post("/delete/nosuch").contentType(MediaType.APPLICATION_XML).content(refs("nosuch", first, "/a.txt")))
                .andExpect(status().isNotFound());
    }

    @Test
    public void lockingChecksOutAndUnlockingMarksThePublishState() throws Exception {
        newRepository("locking");
        String first = document("locking", root("locking"), "a.txt", "a", null);
        String second = document("locking", root("locking"), "b.txt", "b", null);
        // One reference body covering both documents, reused by the lock and unlock calls.
        String both = refs("locking", first, "/a.txt", second, "/b.txt");

        // Locking checks each referenced document out, as the version-series flag on each of them
        // shows.
        lock("/lock/locking", both);
        assertEquals(Boolean.TRUE, value("locking", first, PropertyIds.IS_VERSION_SERIES_CHECKED_OUT));
        assertEquals(Boolean.TRUE, value("locking", second, PropertyIds.IS_VERSION_SERIES_CHECKED_OUT));
        lock("/unlock/locking", both);
        assertEquals(Boolean.FALSE, value("locking", first, PropertyIds.IS_VERSION_SERIES_CHECKED_OUT));
        // Locked again so that unlockPublished has checked-out documents to release.
        lock("/lock/locking", both);
        // unlockPublished releases the lock and sets bb:publishState to PUBLISHED;
        // unlockUnpublished, given only the first document, sets UNPUBLISHED on that one.
        lock("/unlockPublished/locking", both);
        assertEquals(Boolean.FALSE, value("locking", second, PropertyIds.IS_VERSION_SERIES_CHECKED_OUT));
        assertEquals("PUBLISHED", value("locking", second, "bb:publishState"));
        lock("/unlockUnpublished/locking", refs("locking", first, "/a.txt"));
        assertEquals("UNPUBLISHED", value("locking", first, "bb:publishState"));

        // A reference to an object id that doesn't exist gives 404.
        mvc.perform(post("/lock/locking").contentType(MediaType.APPLICATION_XML).content(refs("locking", "none", "/none")))
                .andExpect(status().isNotFound());
    }

    @Test
    public void generatedContentIsVersionedOnRequestAndReverted() throws Exception {
        newRepository("versions");
        // The folder name is GENERATED without its leading slash, so the documents sit at
        // /Generated content/page.html and /Generated content/other.html.
        String generated = folder("versions", root("versions"), GENERATED.substring(1));
        String page = document("versions", generated, "page.html", "first", null);
        String other = document("versions", generated, "other.html", "other", null);

        // Versioning answers with XML whose key and value entries are written as
        // repositoryId:objectId.
        String versions = mvc.perform(post("/version/versions").contentType(MediaType.APPLICATION_XML).accept(MediaType.APPLICATION_XML)
                .content(refs("versions", page, GENERATED + "/page.html", other, GENERATED + "/other.html")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Versioning made a new major version, so the label moved from 1.0 to 2.0.
        assertEquals("2.0", value("versions", page, PropertyIds.VERSION_LABEL));
        // The regex keeps only the id in the value paired with the page's key: for
        // <key>versions:X</key><value>versions:Y</value> it yields Y, which is later reverted to
        // and brings back "first"; (?s) lets .* span line breaks.
        String firstVersion = versions.replaceAll("(?s).*<key>versions:" + page + "</key><value>versions:([^<]+)</value>.*", "$1");

        // Overwrites the content of the current version (overwrite flag true), giving a state that
        // the revert must undo.
        cmis.setContentStream("versions", new Holder<>(page), true, null, stream("second"), null);
        assertEquals("second", text("versions", GENERATED + "/page.html"));
        // Revert by object id and version label, answered with 204.
        mvc.perform(post("/versions/revert/versions").param("objectId", page).param("version", "1.0"))
                .andExpect(status().isNoContent());
        assertEquals("first", text("versions", GENERATED + "/page.html"));

        cmis.setContentStream("versions", new Holder<>(page), true, null, stream("third"), null);
        // Revert through a reference list that points at the version id taken from the versioning
        // response, not at the document's id.
        mvc.perform(post("/revert/versions").contentType(MediaType.APPLICATION_XML)
                .content(refs("versions", firstVersion, GENERATED + "/page.html"))).andExpect(status().isNoContent());
        assertEquals("first", text("versions", GENERATED + "/page.html"));
        // An unknown version label gives 404.
        mvc.perform(post("/versions/revert/versions").param("objectId", page).param("version", "9.0"))
                .andExpect(status().isNotFound());
    }

    @Test
    public void publishingValidatesListsPublishedContentAndClearsARepository() throws Exception {
        newRepository("publishing");
        String draft = document("publishing", root("publishing"), "draft.html", "draft", null);
        String live = document("publishing", root("publishing"), "live.html", "live", "PUBLISHED");

        // Dependency validation lists the draft with NOT_PUBLISHED and leaves out the live
        // document, which was created with bb:publishState PUBLISHED.
        String result = mvc.perform(post("/publishing/validation/dependencies").contentType(MediaType.APPLICATION_XML)
                .accept(MediaType.APPLICATION_XML).content("<contentItemRefs>" + publish(draft) + publish(live) + "</contentItemRefs>"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertTrue(result, result.contains("<itemName>" + draft + "</itemName>") && result.contains("NOT_PUBLISHED"));
        assertFalse(result, result.contains(live));
        // An unknown item name gives 404.
        mvc.perform(post("/publishing/validation/dependencies").contentType(MediaType.APPLICATION_XML)
                .content("<contentItemRefs>" + publish("none") + "</contentItemRefs>")).andExpect(status().isNotFound());

        // The published list of the repository holds the live document but not the draft.
        String published = mvc.perform(get("/publishing/publishing/published").accept(MediaType.APPLICATION_XML))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertTrue(published, published.contains("<itemName>" + live + "</itemName>") && !published.contains(draft));

        // Clearing removes both documents; unknown repository ids give 404 on both the published
        // list and the clear.
        mvc.perform(post("/clearRepository/publishing")).andExpect(status().isNoContent());
        assertFalse(exists("publishing", "/draft.html") || exists("publishing", "/live.html"));
        mvc.perform(get("/publishing/nosuch/published")).andExpect(status().isNotFound());
        mvc.perform(post("/clearRepository/nosuch")).andExpect(status().isNotFound());
    }

    @Test
    public void clearedCachesShowInTheStatistics() throws Exception {
        // Clears the caches, excluding the one named hibernate, and answers 204.
        mvc.perform(delete("/caches").param("exclude", "hibernate")).andExpect(status().isNoContent());

        String statistics = mvc.perform(get("/cs_statistics/full_statistics")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // The statistics body is JSON with a contentMemoryStats entry, and its last publication
        // date isn't reported as "Not set".
        assertTrue(statistics, statistics.contains("\"contentMemoryStats\""));
        assertFalse(statistics, statistics.contains("\"contentLastPublicationDateAsString\":\"Not set\""));
    }

    // Creates a repository by importing a bundle of three entries: a format.txt entry, an empty
    // content item list, and a repository definition that uses the given id as both id and name.
    private void newRepository(String repositoryId) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip has to be closed before its bytes are read so that its end records are written;
        // try-with-resources closes it before the upload.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zipEntry(zip, "format.txt", "5.6");
            zipEntry(zip, "package.xml", "<contentItems/>");
            zipEntry(zip, "repository.xml", "<repositories xmlns=\"http://www.galdalor.com/content/model/1.0\"><repository>"
                    + "<repositoryId>" + repositoryId + "</repositoryId><name>" + repositoryId + "</name></repository></repositories>");
        }
        upload("/importRepository/" + repositoryId, bytes.toByteArray()).andExpect(status().isCreated());
    }

    // Each entry is written as UTF-8 text and closed before the next one is opened.
    private static void zipEntry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // Sends the bytes as a multipart part named file, with the file name bundle.zip and a zip
    // content type.
    private ResultActions upload(String url, byte[] bundle) throws Exception {
        return mvc.perform(fileUpload(url).file(new MockMultipartFile("file", "bundle.zip", "application/zip", bundle)));
    }

    // Every lock and unlock endpoint used here is expected to answer 204 No Content.
    private void lock(String url, String refs) throws Exception {
        mvc.perform(post(url).contentType(MediaType.APPLICATION_XML).content(refs)).andExpect(status().isNoContent());
    }

    // Arguments come in id, path pairs: refs("r", "1", "/a") gives <contentRefs><contentRef
    // repoId="r" objectId="1" cmisPath="/a"/></contentRefs>; an odd count reads past the end of
    // the array and throws.
    private static String refs(String repositoryId, String... idsAndPaths) {
        StringBuilder refs = new StringBuilder("<contentRefs>");
        for (int i = 0; i < idsAndPaths.length; i += 2) {
            refs.append("<contentRef repoId=\"").append(repositoryId).append("\" objectId=\"").append(idsAndPaths[i])
                    .append("\" cmisPath=\"").append(idsAndPaths[i + 1]).append("\"/>");
        }
        return refs.append("</contentRefs>").toString();
    }

    // One publish action for an item in the repository named publishing, with the object id used
    // as both the item name and the title.
    private static String publish(String objectId) {
        return "<contentItemRef><itemName>" + objectId + "</itemName><contextItemName>publishing</contextItemName>"
                + "<itemTitle>" + objectId + "</itemTitle><actionType>PUBLISH</actionType></contentItemRef>";
    }

    private String root(String repositoryId) {
        return cmis.getRepositoryInfo(repositoryId, null).getRootFolderId();
    }

    private String folder(String repositoryId, String parentId, String name) {
        return cmis.createFolder(repositoryId, properties(name, "cmis:folder"), parentId, null, null, null, null);
    }

    // A null publishState leaves bb:publishState unset; the document is created as a major version
    // with the text as its content.
    private String document(String repositoryId, String folderId, String name, String text, String publishState) {
        PropertiesImpl properties = properties(name, "cmis:document");
        if (publishState != null) {
            properties.addProperty(new PropertyStringImpl("bb:publishState", publishState));
        }
        return cmis.createDocument(repositoryId, properties, folderId, stream(text), VersioningState.MAJOR, null, null, null, null);
    }

    private static PropertiesImpl properties(String name, String type) {
        PropertiesImpl properties = new PropertiesImpl();
        properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, name));
        properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, type));
        return properties;
    }

    // The length is the UTF-8 byte count, so non-ASCII text gets its true size.
    private static ContentStreamImpl stream(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new ContentStreamImpl("content.txt", BigInteger.valueOf(bytes.length), "text/plain", new ByteArrayInputStream(bytes));
    }

    private ObjectData byPath(String repositoryId, String path) {
        return cmis.getObjectByPath(repositoryId, path, null, false, null, null, false, false, null);
    }

    // Existence is probed by looking up the path and treating CmisObjectNotFoundException as
    // absent; any other exception propagates.
    private boolean exists(String repositoryId, String path) {
        try {
            byPath(repositoryId, path);
            return true;
        } catch (CmisObjectNotFoundException e) {
            return false;
        }
    }

    // Returns the property's first value; if the object has no such property, the map lookup gives
    // null and the call throws NullPointerException.
    private Object value(String repositoryId, String objectId, String propertyId) {
        ObjectData object = cmis.getObject(repositoryId, objectId, null, false, null, null, false, false, null);
        return object.getProperties().getProperties().get(propertyId).getFirstValue();
    }

    // Resolves the path to an object id, then reads that object's content as UTF-8 and closes the
    // stream.
    private String text(String repositoryId, String path) throws IOException {
        String objectId = byPath(repositoryId, path).getId();
        try (InputStream stream = cmis.getContentStream(repositoryId, objectId, null, null, null, null).getStream()) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }
}
