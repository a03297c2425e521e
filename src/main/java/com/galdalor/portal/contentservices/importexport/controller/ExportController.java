package com.galdalor.portal.contentservices.importexport.controller;

import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.exporter.ExportService;
import com.galdalor.portal.contentservices.controller.AbstractController;

import java.io.IOException;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Handles export of selected items and of whole repositories, both returned as zip attachments.
 */
@Controller
public class ExportController
    extends AbstractController {
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger( ExportController.class );
    private final ExportService exportService;

    /**
     * ctor.
     *
     * @param pExportService the export service to use
     */
    @Autowired
    public ExportController(final ExportService pExportService) {
        LOGGER.debug("Initializing ExportController");
        exportService = pExportService;
    }

    /**
     * Exports a set of the specified content items.
     *
     * <p>This method maps the URL to
     * {@code /export/<em>repository</em>?om=metadataName}.
     *
     * @param repository the repository name
     * @param contentRefs the paths to export
     * @param optionalMeta fields to retrieve metadata for
     *
     * @return the bundle containing the exported items
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    @RequestMapping(value = "/export/{repository}", method = RequestMethod.POST)
    public ResponseEntity<byte[]> createBundle(
            @PathVariable("repository") String repository,
            @RequestBody ContentRefsImpl contentRefs,
            @RequestParam(value = "om", required = false) String[] optionalMeta)
            throws IOException, SQLException {
        // Both debug lines read the same size; nothing here changes the refs between them.
        LOGGER.debug("attempting export of {} paths", contentRefs.size());
        LOGGER.debug("createBundle({},{},{},{})", repository, contentRefs.size() + " paths", optionalMeta);
        // The whole bundle is built in memory as one byte array before any header is written, so a
        // failed export never produces a partial download.
        byte[] export = exportService.exportContentItems(repository, contentRefs, optionalMeta);

        // Create response
        HttpHeaders httpHeaders = new HttpHeaders();
        // The payload is always labelled as a zip, whatever the export service returned.
        httpHeaders.setContentType(MediaType.parseMediaType("application/zip"));
        // The attachment disposition makes browsers save the body under this fixed name rather
        // than render it.
        httpHeaders.add("Content-Disposition", "attachment; filename=content-export.zip");

        LOGGER.debug("exported {} paths", contentRefs.size());
        return new ResponseEntity<byte[]>(export, httpHeaders, HttpStatus.OK);
    }

    /**
     * Export an entire repository to a byte array
     *
     * @param repository the repository
     * @param modelOnly export only the repository model
     * @param validate should this repository be validated before export?               
     * @return the bytes
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    @RequestMapping(value = "/exportRepository/{repository}", method = RequestMethod.POST)
    public ResponseEntity<byte[]> createRepositoryBundle(
            @PathVariable("repository") String repository,
            @RequestParam(value = "modelOnly", defaultValue = "false") boolean modelOnly,
            @RequestParam(defaultValue = "false") boolean validate)
            throws IOException, SQLException {
        byte[] export;
        // When modelOnly is true the validate flag is ignored, since only the full repository
        // export takes it.
        if (modelOnly) {
            export = exportService.exportRepositoryModel(repository);
        } else {
            export = exportService.exportRepository(repository, validate);
        }
        // Create response
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.parseMediaType("application/zip"));
        // A different fixed file name from the item export, so the two kinds of download stay
        // apart on disk.
        httpHeaders.add("Content-Disposition", "attachment; filename=repository-export.zip");

        return new ResponseEntity<byte[]>(export, httpHeaders, HttpStatus.OK);
    }
}
