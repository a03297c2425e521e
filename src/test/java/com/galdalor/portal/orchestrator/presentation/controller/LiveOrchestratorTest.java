package com.galdalor.portal.orchestrator.presentation.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import com.galdalor.portal.orchestrator.domain.configuration.BackbaseContextInitializer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The orchestrator "live", the target of the chain "live", as it gets a work package from the editorial orchestrator:
 * the bundle (test data work-package-for-live, as the editorial orchestrator sent it) is posted to its /publish.
 */
@ContextHierarchy(@ContextConfiguration(name = "root", inheritInitializers = false,
        initializers = {LiveOrchestratorTest.LiveSettings.class, BackbaseContextInitializer.class}))
public class LiveOrchestratorTest extends OrchestratorWebTest {

    private static final String WORK_PACKAGE = "9e6eca47-d8f9-40db-b8d9-75a3b1a2b730";

    /** Names the settings of the orchestrator "live" before its context starts. */
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public static class LiveSettings implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext pContext) {
            useSettings("orchestrator-live-test.properties");
        }
    }

    @Test
    public void aWorkPackagePostedToPublishIsPublishedIntoThePortalAndItsJobStatesAreAnswered() throws Exception {
        mvc.perform(fileUpload("/publish").file(new MockMultipartFile("file", bundle()))
                .header("Authorization", "Basic YWRtaW46YWRtaW4=")).andExpect(status().isNoContent());

        MvcResult states = null;
        String job = "//publishRequestPublishingJob[uuid='%s']/publishingJobStatus";
        for (int tries = 0; tries < 50 && !"TARGET_PUBLISHED".equals(value(states, String.format(job, "3f861be3-7508-44f6-ac8a-b6c63af7c3f0"))); tries++) {
            Thread.sleep(200);
            states = mvc.perform(as("pete", "publishers", post("/publishrequestpublishingjobs/states").content(
                    "<publishRequestPublishingJobs><publishRequestPublishingJob><uuid>3f861be3-7508-44f6-ac8a-b6c63af7c3f0</uuid>"
                            + "</publishRequestPublishingJob></publishRequestPublishingJobs>"))).andReturn();
        }
        assertEquals("TARGET_PUBLISHED", value(states, String.format(job, "3f861be3-7508-44f6-ac8a-b6c63af7c3f0")));
        for (String page : new String[] {"news", "home"}) {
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

    /** The work package bundle of the test data, zipped as the editorial orchestrator sends it. */
    private static byte[] bundle() throws Exception {
        Path root = Paths.get(LiveOrchestratorTest.class.getResource("/com/galdalor/portal/orchestrator/work-package-for-live").toURI());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return zip.toByteArray();
    }
}
