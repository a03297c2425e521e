/*
 * Exports one portal through the orchestrator's endpoints via MockMvc, downloads the resulting
 * archive, and imports it back in three ways: by upload, by a file placed in the import folder,
 * and by a background upload under a named lock. Each import is checked through the checkStatus
 * endpoint and through the calls counted by StandIns.calls. Later steps read the status or counts
 * left by earlier ones, so everything sits in one test method and must run in this order.
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import static org.hamcrest.CoreMatchers.endsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

/**
 * A portal exported to an archive by the orchestrator, and the archive imported again in the ways the orchestrator
 * offers: uploaded, laid into its import folder, and uploaded in the background under the lock of a name.
 */
public class ImportExportTest extends OrchestratorWebTest {

    @Test
    public void anExportedPortalIsDownloadedAndImportedByUploadFromTheImportFolderAndInTheBackground() throws Exception {
        // The identifier read from the export response is the only handle on the archive, and the
        // download below needs it.
        String identifier = value(mvc.perform(as("ivan", "admin", post("/export/exportrequests").content(
                "<exportRequest><portalExportRequest><portalName>site</portalName></portalExportRequest></exportRequest>")))
                .andExpect(status().isOk()).andReturn(), "/exportResponse/identifier");
        assertTrue(StandIns.calls("exportPortal").contains("site"));
        // These archive bytes are reused by every later import; the header check only requires the
        // file name to end in .bar.
        byte[] archive = mvc.perform(as("ivan", "admin", get("/export/files/" + identifier)))
                .andExpect(header().string("Content-Disposition", endsWith(".bar\""))).andReturn().getResponse()
                .getContentAsByteArray();
        // An unknown identifier is answered with a 500 and an error message, not with a 404.
        mvc.perform(as("ivan", "admin", get("/export/files/none"))).andExpect(status().isInternalServerError())
                .andExpect(xpath("/errorMessage/message").string("The export archive was not found"));

        // a broken archive (an empty metadata.xml) is recorded as failed, a good one as successful
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        // The entry is opened and the stream closed without writing any bytes, which yields a zip
        // whose metadata.xml is empty.
        try (ZipOutputStream out = new ZipOutputStream(broken)) {
            out.putNextEntry(new ZipEntry("metadata.xml"));
        }
        mvc.perform(as("ivan", "admin", fileUpload("/import/upload").file(zip(broken.toByteArray()))))
                .andExpect(status().isInternalServerError());
        // Checked right after the failed upload, because the status endpoint reports the outcome
        // of the latest import.
        mvc.perform(as("ivan", "admin", get("/asynch/import/checkStatus")))
                .andExpect(xpath("/importStatus/status").string("FAILED"));
        // Counted after the failed upload, so the assertion further down sees exactly the two good
        // imports: the upload and the import-folder file.
        int imports = StandIns.calls("importBundleAndResources").size();
        mvc.perform(as("ivan", "admin", fileUpload("/import/upload").file(zip(archive))))
                .andExpect(status().isOk()).andExpect(xpath("/backbaseArchiveImportResponse/status").string("OK"));
        mvc.perform(as("ivan", "admin", get("/asynch/import/checkStatus")))
                .andExpect(xpath("/importStatus/status").string("SUCCESS"));
        // A random file name keeps this run's file apart from others; the POST below is expected
        // to pick it up from this folder, so the write must come first.
        Files.write(Paths.get("target/orchestrator-test/import/import", UUID.randomUUID() + ".zip"), archive);
        mvc.perform(as("ivan", "admin", post("/import/files/portal"))).andExpect(status().isCreated());
        // Two more calls: one for the good upload and one for the folder import.
        assertEquals(imports + 2, StandIns.calls("importBundleAndResources").size());
        assertTrue(StandIns.calls("importBundleAndResources").contains("portalserver.xml"));

        // in the background: the lock of a name keeps every other import out until that name's archive is in
        mvc.perform(as("ivan", "admin", get("/asynch/import/lock").param("secureName", "nightly")))
                .andExpect(status().isNoContent());
        // While the nightly lock is held, an upload that does not name it is refused.
        mvc.perform(as("ivan", "admin", fileUpload("/asynch/import/upload").file(zip(archive))))
                .andExpect(status().isInternalServerError())
                .andExpect(xpath("/errorMessage/message").string("Another import is in progress, try again when it has finished"));
        // The upload to the locked name's path answers 204 and runs in the background, hence the
        // polling below.
        mvc.perform(as("ivan", "admin", fileUpload("/asynch/import/upload/nightly").file(zip(archive))))
                .andExpect(status().isNoContent());
        MvcResult status = null;
        // Polls at most 50 times, 200 ms apart, which is about 10 seconds in all, and stops at the
        // first SUCCESS; on timeout the assertion below fails with the last status seen.
        for (int tries = 0; tries < 50 && !"SUCCESS".equals(value(status, "/importStatus/status")); tries++) {
            Thread.sleep(200);
            status = mvc.perform(as("ivan", "admin", get("/asynch/import/checkStatus"))).andReturn();
        }
        // The XPath concat checks the portal name and the status in one comparison, giving
        // "nightly SUCCESS".
        assertEquals("nightly SUCCESS", value(status, "concat(/importStatus/portalName, ' ', /importStatus/status)"));

        // only the one who took the lock stops the import: the portal server is told to stop its import
        mvc.perform(as("ivan", "admin", get("/asynch/import/lock").param("secureName", "weekly")));
        // olga did not take the weekly lock, so her stop still answers 200 but leaves the import
        // IN_PROGRESS.
        mvc.perform(as("olga", "admin", delete("/import/stop"))).andExpect(status().isOk());
        mvc.perform(as("ivan", "admin", get("/asynch/import/checkStatus")))
                .andExpect(xpath("/importStatus/status").string("IN_PROGRESS"));
        mvc.perform(as("ivan", "admin", delete("/import/stop"))).andExpect(status().isOk());
        mvc.perform(as("ivan", "admin", get("/asynch/import/checkStatus")))
                .andExpect(xpath("/importStatus/status").string("CANCELLED"));
        // Each cancel call is expected exactly once, which shows that olga's stop sent nothing on.
        assertEquals(1, StandIns.calls("cancelImport").size());
        assertEquals(1, StandIns.calls("content cancelImport").size());
    }

    /**
     * Every upload uses the multipart field "file" with a zip content type; only the bytes differ.
     */
    private static MockMultipartFile zip(byte[] archive) {
        return new MockMultipartFile("file", "site.zip", "application/zip", archive);
    }
}
