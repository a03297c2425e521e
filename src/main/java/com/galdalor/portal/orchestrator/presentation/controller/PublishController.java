/*
 * Accepts a work package uploaded as the multipart field "file" on POST /publish, streams it into
 * the bundle business process and replies 204 No Content. The upload stream is opened and closed
 * here, around the publish call. An IOException raised while the stream is handled is logged and
 * rethrown as an OrchestratorRuntimeException.
 */
package com.galdalor.portal.orchestrator.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.process.BundleBusinessProcess;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorRuntimeException;
import com.galdalor.portal.orchestrator.presentation.logging.LogEvents;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * This controller is responsible for accepting and processing
 * incoming publishing requests to the Orchestrator.
 */
@Controller("publishController")
public class PublishController extends BaseController {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishController.class);

    private final BundleBusinessProcess bundleBusinessProcess;

    /**
     * Constructor.
     *
     * @param pBundleBusinessProcess A BundleBusinessProcess
     */
    @Autowired
    public PublishController(final BundleBusinessProcess pBundleBusinessProcess) {
        bundleBusinessProcess = pBundleBusinessProcess;
    }

    /**
     * Publish a work package.
     *
     * @param file the uploaded work package
     * @return HTTP No Content
     */
    @RequestMapping(value = "/publish", method = RequestMethod.POST)
    public ResponseEntity publish(@RequestParam("file") final MultipartFile file) {
        // The outer try wraps the inner one so that an IOException thrown by close() in the
        // finally block is also caught and converted.
        try {
            // Starts as null so the finally block can tell whether getInputStream succeeded before
            // trying to close it.
            InputStream inputStream = null;
            HttpHeaders responseHeaders = new HttpHeaders();
            try {
                inputStream = file.getInputStream();
                bundleBusinessProcess.publishWorkPackage(inputStream);
                // The finally block still runs before this response leaves the method, so the
                // stream is closed on success too.
                return new ResponseEntity(responseHeaders, HttpStatus.NO_CONTENT);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException ioe) {
            // The full IOException is logged here, and the rethrow below keeps it as the cause.
            LOGGER.error(LogEvents.ERROR.ORCHESTRATOR_PUBLISHING_IO, ioe);
            throw new OrchestratorRuntimeException(ioe.getMessage(), ioe);
        }
    }

}
