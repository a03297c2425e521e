/*
 * Starts the orchestrator configured as "live" as the root of a context hierarchy; LiveSettings
 * runs first, choosing the live property file and binding the content services test server's port
 * in the mock JNDI context. The test seeds the target repository, uploads a zipped work package to
 * /publish and polls the job state until it is TARGET_PUBLISHED. It then compares what was stored
 * and published with the test data. zip() rebuilds the uploads from plain folders of test
 * resources, turning a folder named *.zip into a nested archive.
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import com.galdalor.portal.contentservices.ContentServicesTestServer;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.domain.configuration.BackbaseContextInitializer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The orchestrator "live", the target of the chain "live", as it gets a work package from the editorial orchestrator:
 * the bundle (test data work-package-for-live, as the editorial orchestrator sent it) is posted to its /publish. Its
 * content goes into the live content services (ContentServicesTestServer), into the repository of the target portal.
 */
@ContextHierarchy(@ContextConfiguration(name = "root", inheritInitializers = false,
        locations = "classpath:com/galdalor/portal/orchestrator/orchestrator-live-web-test-context.xml",
        initializers = {LiveOrchestratorTest.LiveSettings.class, BackbaseContextInitializer.class}))
public class LiveOrchestratorTest extends OrchestratorWebTest {

    // The UUID of the work package in the test data; it is the folder name there and the key of
    // the publish results query.
    private static final String WORK_PACKAGE = "9e6eca47-d8f9-40db-b8d9-75a3b1a2b730";

    @Autowired
    private ContentBusinessService contentBusinessService;

    /** Names the settings of the orchestrator "live" and its content services before its context starts. */
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public static class LiveSettings implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext pContext) {
            useSettings("orchestrator-live-test.properties");
            try {
                // Only the port is bound, taken from the server URL by URI.getPort: a URL on port
                // 51234 binds the string "51234".
                SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/orchestrator/contenthost/port",
                        String.valueOf(URI.create(ContentServicesTestServer.start()).getPort()));
            } catch (Exception e) {
                // A server that fails to start stops the context from starting at all.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void aWorkPackagePostedToPublishIsPublishedIntoThePortalAndItsContentAndItsJobStatesAreAnswered() throws Exception {
        // the repository of the target portal (the stand-in maps portal "site" to repository "site")
        Path repository = Files.createTempDirectory("live-repository");
        // The repository is imported from a zip built from a folder of test data, under the name
        // "site".
        Files.write(repository.resolve("site.zip"), zip(testData("live-repository/site.zip")));
        contentBusinessService.importRepository(repository.toString(), "site");

        // The bundle goes up as the multipart part "file", with the orchestrator user's
        // credentials; success is 204 with no body.
        mvc.perform(fileUpload("/publish").file(new MockMultipartFile("file", zip(testData("work-package-for-live"))))
                .header("Authorization", "Basic YWRtaW46YWRtaW4=")).andExpect(status().isNoContent());

        // value() is first called with no result yet, so it must answer for a null MvcResult.
        MvcResult states = null;
        String job = "//publishRequestPublishingJob[uuid='%s']/publishingJobStatus";
        // Publication runs in the background, so the state is polled up to 50 times with 200 ms
        // pauses, about ten seconds at most.
        for (int tries = 0; tries < 50 && !"TARGET_PUBLISHED".equals(value(states, String.format(job, "3f861be3-7508-44f6-ac8a-b6c63af7c3f0"))); tries++) {
            Thread.sleep(200);
            states = mvc.perform(as("pete", "publishers", post("/publishrequestpublishingjobs/states").content(
                    "<publishRequestPublishingJobs><publishRequestPublishingJob><uuid>3f861be3-7508-44f6-ac8a-b6c63af7c3f0</uuid>"
                            + "</publishRequestPublishingJob></publishRequestPublishingJobs>"))).andReturn();
        }
        // Repeats the check so that a timeout fails with the last state seen.
        assertEquals("TARGET_PUBLISHED", value(states, String.format(job, "3f861be3-7508-44f6-ac8a-b6c63af7c3f0")));
        // the content of request "news", byte for byte
        Path content = testData("work-package-for-live/" + WORK_PACKAGE + "/42a6f45a-4960-4114-a256-6ad56816b04b_portal/"
                + "contentservices.zip/content");
        // Each document is fetched from the live content services and must equal its .bin file in
        // the test data.
        for (String document : new String[] {"b1d2c3e4-0001-4a5b-8c9d-0e1f2a3b4c5d", "b1d2c3e4-0002-4a5b-8c9d-0e1f2a3b4c5d"}) {
            assertArrayEquals(Files.readAllBytes(content.resolve(document + ".bin")), IOUtils.toByteArray(
                    new URL(ContentServicesTestServer.start() + "/atom/site/content?id=" + document)));
        }
        for (String page : new String[] {"news", "home"}) {
            // The recorded publish calls carry the bundle as text; each page must appear there
            // with context "site".
            assertTrue(StandIns.calls("publish").stream().anyMatch(
                    bundle -> bundle.contains("<page><name>" + page + "</name><contextItemName>site</contextItemName>")));
        }
        mvc.perform(as("pete", "publishers", post("/workpackages/publishresults").content(
                "<workpackages><workpackage><uuid>" + WORK_PACKAGE + "</uuid></workpackage></workpackages>")))
                .andExpect(xpath("//workPackageLog[host='portalserver-live' and code='PUBLISHED']").exists());

        // a mistake the code checks for: no bundle
        mvc.perform(fileUpload("/publish").header("Authorization", "Basic YWRtaW46YWRtaW4=").accept(MediaType.APPLICATION_XML))
                .andExpect(status().isInternalServerError())
                .andExpect(xpath("/errorMessage/message").string(containsString("Required request part 'file' is not present")));
    }

    // Resolves a classpath resource to a Path; this works only while the test resources are plain
    // files on disk.
    private static Path testData(String folder) throws Exception {
        return Paths.get(LiveOrchestratorTest.class.getResource("/com/galdalor/portal/orchestrator/" + folder).toURI());
    }

    /** A folder of the test data zipped as the editorial orchestrator sends it; a folder *.zip (a bundle) is a zip in it. */
    private static byte[] zip(Path root) throws Exception {
        // Files.walk also yields the root and the folders, which give no entries of their own;
        // backslashes are turned into slashes so entry names stay the same on every platform.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString().replace('\\', '/');
                boolean bundle = Files.isDirectory(file) && name.endsWith(".zip");
                // Files below a *.zip folder are left out here because the nested zip already
                // holds them: "a/contentservices.zip" becomes an entry made by the recursive call,
                // while "a/contentservices.zip/content/x.bin" matches the pattern and is skipped.
                if ((bundle || Files.isRegularFile(file)) && !name.matches(".+\\.zip/.+")) {
                    out.putNextEntry(new ZipEntry(name));
                    out.write(bundle ? zip(file) : Files.readAllBytes(file));
                    out.closeEntry();
                }
            }
        }
        return zip.toByteArray();
    }
}
