/*
 * Exposes three publishing endpoints that delegate to field-injected business processes: a POST
 * that validates the dependencies of content item references, a GET that lists a repository's
 * published non-generated content, and a POST that clears a repository. Each endpoint catches one
 * not-found exception, logs it under its own event and rethrows it. The inherited
 * AbstractController handler then turns it into a 404 with an ErrorMessage body and logs it a
 * second time. Every other exception passes straight to the inherited handlers.
 */
package com.galdalor.portal.contentservices.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.business.publishing.PublishingBusinessProcess;
import com.galdalor.portal.contentservices.business.publishing.PublishingValidationBusinessProcess;
import com.galdalor.portal.contentservices.repository.exception.ContentNotFoundException;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This controller deals with the publishing requests regarding content services. Methods for validating dependencies, listing
 * published content and clearing a repository are available.
 * 
 */

@Controller
public class PublishingController extends AbstractController {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingController.class);

    /**
     * Spring fills these package-private fields by field injection instead of through a
     * constructor.
     */
    @Autowired
    PublishingValidationBusinessProcess publishingValidationBusinessProcess;

    @Autowired
    PublishingBusinessProcess publishingBusinessProcess;

    @RequestMapping(value = "/publishing/validation/dependencies", method = RequestMethod.POST)
    public ResponseEntity<ValidationResult> validateDependencies(@RequestBody final ContentItemRefs contentItemRefs) {
        final ValidationResult validationResult;
        // The final local is assigned only inside the try. The catch always rethrows, so the
        // return below runs only after the assignment.
        try {
            validationResult = publishingValidationBusinessProcess.validate(contentItemRefs);
        } catch (ContentNotFoundException cnf) {
            LOGGER.error(LogEvents.ERROR.CONTENT_ITEM_NOT_FOUND, new Object[] { cnf.getMessage() });
            // This rethrow compiles without a throws clause, so ContentNotFoundException is
            // unchecked. It then reaches handle404 in AbstractController.
            throw cnf;
        }
        return new ResponseEntity<ValidationResult>(validationResult, new HttpHeaders(), HttpStatus.OK);
    }

    @RequestMapping(value = "/publishing/{repository}/published", method = RequestMethod.GET)
    public ResponseEntity<ContentItemRefs> getPublishedNonGeneratedContent(@PathVariable("repository") final String repositoryId) {
        final ContentItemRefs contentItemRefs;
        try {
            contentItemRefs = publishingBusinessProcess.getPublishedNonGeneratedContent(repositoryId);
        } catch (RepositoryNotFoundException e) {
            LOGGER.error(LogEvents.ERROR.TARGET_REPOSITORY_NOT_FOUND, new Object[] { e.getMessage() });
            throw e;
        }
        return new ResponseEntity<ContentItemRefs>(contentItemRefs, new HttpHeaders(), HttpStatus.OK);
    }

    /**
     * Takes the repository id from the path. Success returns 204 with an empty header set and no
     * body. An unknown repository gives 404 through the rethrow below, and an IOException from the
     * business process goes to the inherited handlers.
     */
    @RequestMapping(value = "/clearRepository/{repository}", method = RequestMethod.POST)
    public ResponseEntity clearRepository(@PathVariable("repository") final String repositoryId) throws IOException {
        try {
            publishingBusinessProcess.clearRepository(repositoryId);
        } catch (RepositoryNotFoundException e) {
            LOGGER.error(LogEvents.ERROR.TARGET_REPOSITORY_NOT_FOUND, new Object[] { e.getMessage() });
            throw e;
        }
        return new ResponseEntity<>(new HttpHeaders(), HttpStatus.NO_CONTENT);
    }

}
