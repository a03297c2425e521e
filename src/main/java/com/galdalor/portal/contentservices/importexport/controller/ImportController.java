package com.galdalor.portal.contentservices.importexport.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.importer.ImportService;
import com.galdalor.portal.contentservices.commons.logging.LogEvents;
import com.galdalor.portal.contentservices.controller.AbstractController;
import com.galdalor.portal.contentservices.importexport.exceptions.ContentServicesImportException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class ImportController
		extends AbstractController {
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger( ImportController.class );

    /**
     * Field injection, so the no-arg constructor leaves this null until the container wires it.
     */
    @Autowired
    private ImportService importService;


    /**
     * ctor.
     */
    public ImportController() {
        LOGGER.debug("Initializing ImportController");
    }


    /**
     * Imports a content bundle.
     * <p/>
     * <p>This method maps the URL to
     * <code>/import/<em>repository</em></code>, with the bundle in the <code>file</code> part.
     *
     * @param repositoryId   The repository to import to.
     * @param importBundle   The multipart file with the bundle contents.
     * @param parentPath     Path to import under.  If absent, CMS root
     *                       ("/") is used.
     * @param createPath     If true, create the specified parent path; ignored when the parent path is the root.
     * @param overwrite      Whether existing items are overwritten.
     * @param transactional  whether import should be transactional
     *
     * @return the joined error messages for a non-transactional import, otherwise an empty response
     */
    @RequestMapping(value = "/import/{repository}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    public ResponseEntity<String> importBundle(@PathVariable("repository") String repositoryId,
                                               @RequestParam("file") MultipartFile importBundle,
                                               @RequestParam(value = "p", required = false, defaultValue = "/") String parentPath,
                                               @RequestParam(value = "cp", required = false, defaultValue = "false") Boolean createPath,
                                               @RequestParam(value = "o", required = false, defaultValue = "false") Boolean overwrite,
                                               @RequestParam(value = "t", required = false, defaultValue = "false") Boolean transactional
                                               ) {
        try {
            LOGGER.debug("attempting import of bundle");
            InputStream inputStream = null;
            // The root always exists, so a request to create it is dropped before the service sees
            // it, keeping createPath meaningful only for non-root parents.
            if (parentPath.equals("/")) {
                createPath = false;
            }
            try {
                inputStream = importBundle.getInputStream();
                // Non-transactional imports report per-item failures as text; the transactional
                // path returns an empty body and leaves failures to exceptions.
                if (!transactional) {
                    final List<String> errorMessages = importService.importStream(inputStream, parentPath, createPath, overwrite, repositoryId, false);
                    // Messages are joined with commas, so an empty list gives an empty body and a
                    // message containing a comma cannot be told apart from two.
                    return new ResponseEntity<String>(StringUtils.join(errorMessages, ','), HttpStatus.CREATED);
                } else {
                    importService.importStreamTransactional(inputStream, parentPath, createPath, overwrite, repositoryId, false);
                    return new ResponseEntity<String>(HttpStatus.CREATED);
                }
            } finally {
                // This runs on failure too, so "bundle imported" in the log does not prove
                // success.
                LOGGER.debug("bundle imported");
                // The stream is closed here because the service call does not own it; the null
                // check covers a failure in getInputStream.
                if (inputStream != null)
                    inputStream.close();
            }
        } catch (IOException ioe) {
            LOGGER.error( LogEvents.ERROR.IMPORT_BUNDLE_IO_EXCEPTION, ioe);
            throw new ContentServicesImportException("Error uploading content bundle", ioe);
        }
    }


    /**
     * Imports a complete repository model and content.
     * <p/>
     *
     * @param repositoryId  The repository to import to.
     * @param importBundle  The multipart file with the repository contents.
     * @param overwrite		Whether existing items are overwritten.
     * @param transactional  whether import should be transactional
     *
     * @return the joined error messages for a non-transactional import, otherwise an empty response
     */
    @RequestMapping(value = "/importRepository/{repository}", method = RequestMethod.POST)
    public ResponseEntity importRepositoryWithContent(@PathVariable("repository") String repositoryId,
                                                      @RequestParam("file") MultipartFile importBundle,
                                                      @RequestParam(value = "o", required = false, defaultValue = "false") Boolean overwrite,
                                                      @RequestParam(value = "t", required = false, defaultValue = "false") Boolean transactional
                                               		) {
        try {
            LOGGER.debug("attempting to import repository");
            InputStream inputStream = null;
            try {
                HttpHeaders responseHeaders = new HttpHeaders();
                inputStream = importBundle.getInputStream();
                if (!transactional) {
                    // A full repository import always targets the root with no path creation, and
                    // the final true flag distinguishes it from a bundle import.
                    final List<String> errorMessages = importService.importStream(inputStream, "/", false, overwrite, repositoryId, true);
                    return new ResponseEntity(StringUtils.join(errorMessages, ','), responseHeaders, HttpStatus.CREATED);
                } else {
                    importService.importStreamTransactional(inputStream, "/", false, overwrite, repositoryId, true);
                    return new ResponseEntity(responseHeaders, HttpStatus.CREATED);
                }
            } finally {
                // Logged even when the import threw, as in the bundle import.
                LOGGER.debug("repository imported");
                if (inputStream != null)
                    inputStream.close();
            }
        } catch (IOException ioe) {
            LOGGER.error( LogEvents.ERROR.IMPORT_REPOSITORY_WITH_CONTENT_IO_EXCEPTION, ioe);
            throw new ContentServicesImportException("Error uploading content bundle", ioe);
        }
    }


    /**
     * Imports a shared content bundle.
     *
     * @param importBundle   The multipart file with the bundle contents.
     *
     * @return the joined list of content that was not uploaded
     */
    @RequestMapping(value = "/importSharedContent", method = RequestMethod.POST)
    public ResponseEntity<String> importSharedContentBundle(@RequestParam("file") MultipartFile importBundle) {
        try {
            LOGGER.debug("attempting to import shared repository");
            InputStream inputStream = null;
            try {
                inputStream = importBundle.getInputStream();
                // Returns the items that were skipped rather than errors, joined by commas below.
                final List<String> contentNotUploaded = importService.importSharedContentBundle(inputStream);
                LOGGER.debug("shared content bundle imported");
                return new ResponseEntity<String>(StringUtils.join(contentNotUploaded, ','), HttpStatus.CREATED);

            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
        } catch (IOException ioe) {
            LOGGER.error( LogEvents.ERROR.IMPORT_BUNDLE_IO_EXCEPTION, ioe);
            throw new ContentServicesImportException("Error uploading content bundle", ioe);
        }
    }

    /**
     * Stops the import.
     */
    @RequestMapping(value = "/stopImport", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void stopImport() {
        // Only signals the service; this does not wait for a running import to finish.
        importService.stopImport();
    }
}
