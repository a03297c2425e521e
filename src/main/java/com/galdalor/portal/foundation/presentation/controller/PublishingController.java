/*
 * Spring MVC controller that exposes the publishing HTTP endpoints: building publication sets,
 * locking, approving, rejecting and unlocking items, exporting and publishing bundles, clearing a
 * portal, validating and ordering item references. Each handler hands its request body or
 * parameters to one of four injected business collaborators and wraps the result in a response
 * entity. Most handlers catch any RuntimeException, pass it to ControllerExceptionLogger with
 * three endpoint-specific error events and the message, then rethrow it unchanged. The only state
 * is the static logger and the injected collaborators, so handlers share nothing per request.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.commons.api.publishing.ValidationResults;
import com.galdalor.portal.foundation.business.process.PublishingBusinessProcess;
import com.galdalor.portal.foundation.business.process.PublishingOrderingBusinessProcess;
import com.galdalor.portal.foundation.business.process.PublishingValidationBusinessProcess;
import com.galdalor.portal.foundation.business.service.PublishingBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.publishing.Bundle;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublicationSet;
import com.galdalor.portal.foundation.domain.publishing.PublishResult;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLogLevel;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents.ERROR;
import com.galdalor.portal.foundation.presentation.logging.LogEvents.WARN;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Registered under an explicit bean name; request mappings below are resolved relative to whatever
 * servlet mapping serves this controller.
 */
@Controller("publishingController")
public class PublishingController extends AbstractBaseController {

    /**
     * One logger for the whole class, shared by every handler for debug, info and warning output.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingController.class);

    /**
     * Field-injected after construction; the export, clear-portal and publish handlers call this
     * process.
     */
    @Autowired
    private PublishingBusinessProcess publishingBusinessProcess;

    /**
     * Used by the lock, approve, reject, unlock, unlock-portal and publication-set handlers.
     */
    @Autowired
    private PublishingBusinessService publishingBusinessService;

    /**
     * Backs both validation endpoints: dependency validation and content reference validation.
     */
    @Autowired
    private PublishingValidationBusinessProcess publishingValidationBusinessProcess;

    /**
     * Only the publish-order endpoint uses this process.
     */
    @Autowired
    private PublishingOrderingBusinessProcess publishingOrderingBusinessProcess;

    /**
     * The qualifier picks the bean named jaxb2Marshaller when several Marshaller beans exist; both
     * arguments go straight to the base controller.
     */
    @Autowired
    public PublishingController(@Qualifier("jaxb2Marshaller") final Marshaller marshaller,
                                final ApplicationConfiguration pApplicationConfiguration) {
        super(marshaller, pApplicationConfiguration);
    }

    @RequestMapping(value = "/publishing/createPublicationSet", method = RequestMethod.POST)
    public ResponseEntity<PublicationSet> createPublicationSet(@RequestBody SourceItemRef pItemRef)
            throws FoundationException {

        // Built once so both debug messages below fill their two placeholders with the same
        // values: context item name first, item name second.
        Object[] inputParameters = new Object[]{pItemRef.getContextItemName(), pItemRef.getItemName()};

        LOGGER.debug("Create publish set for contextItem: {} and page: {}", inputParameters);
        PublicationSet publicationSet;

        try {
            publicationSet = publishingBusinessService.createPublicationSet(pItemRef);
        } catch (RuntimeException e) {
            // Logging happens before the rethrow so the failure is recorded here and still reaches
            // Spring's error handling; checked FoundationException is not caught and propagates
            // directly.
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH_CREATE_PUBLICATIONSET,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH_CREATE_PUBLICATIONSET,
                    ERROR.TRANSACTION_EX_PUBLISH_CREATE_PUBLICATIONSET,
                    e.getMessage()
            );
            throw e;
        }

        LOGGER.debug("Publish set created for contextItem: {} and page: {}", inputParameters);
        // Logs the number of item references in the created set, e.g. 12 references gives "Publish
        // set contains 12 item references."
        LOGGER.debug("Publish set contains {} item references.", publicationSet.getItemRefs().size());

        // Uses the shared helper so this response carries an explicit XML content type.
        return buildPublishRequestResponseEntity(publicationSet, HttpStatus.OK);
    }

    @RequestMapping(value = "/publishing/lock", method = RequestMethod.PUT)
    public ResponseEntity lockForPublishing(@RequestBody ItemRefs itemRefs) throws ItemLockedException {
        try {
            publishingBusinessService.lockForPublishing(itemRefs);
        } catch (ItemNotFoundException e) {
            LOGGER.warn(WARN.PUBLISHING_CONTROLLER_LOCK_FOR_PUBLISHING, e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH_LOCK_FOR_PUBLISHING,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH_LOCK_FOR_PUBLISHING,
                    ERROR.TRANSACTION_EX_PUBLISH_LOCK_FOR_PUBLISHING,
                    e.getMessage()
            );
            throw e;
        }

        // 200 with an empty body signals that all given references were locked without an
        // exception.
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/publishing/approve", method = RequestMethod.PUT)
    public ResponseEntity approve(@RequestBody ItemRefs itemRefs,
                                  @RequestParam(value = "user", required = true) String user) {

        try {
            // The user parameter is URL-decoded with UTF-8 before use, e.g. "team%20lead" becomes
            // "team lead" and "a+b" becomes "a b"; the decoded value is what the service records.
            String decodedUser = URLDecoder.decode(user, "UTF-8");
            publishingBusinessService.approve(itemRefs, decodedUser);
        } catch (ItemNotFoundException e) {
            LOGGER.warn(WARN.PUBLISHING_CONTROLLER_ITEM_NOT_FOUND_APPROVE, e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn(WARN.PUBLISHING_CONTROLLER_UNSUPPORTED_ENCODING_APPROVE, e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH_APPROVE,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH_APPROVE,
                    ERROR.TRANSACTION_EX_PUBLISH_APPROVE,
                    e.getMessage()
            );
            throw e;
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/publishing/reject", method = RequestMethod.PUT)
    public ResponseEntity reject(@RequestBody ItemRefs itemRefs,
                                 @RequestParam(value = "user", required = true) String user,
                                 @RequestParam("rejectMessage") String rejectMessage) {

        try {
            // Same UTF-8 decoding as in approve, applied before the service call so a decoding
            // failure stops the rejection entirely.
            String decodedUser = URLDecoder.decode(user, "UTF-8");
            publishingBusinessService.reject(itemRefs, decodedUser, rejectMessage);
        } catch (ItemNotFoundException e) {
            LOGGER.warn(WARN.PUBLISHING_CONTROLLER_ITEM_NOT_FOUND_REJECT, e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn(WARN.PUBLISHING_CONTROLLER_UNSUPPORTED_ENCODING_REJECT, e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH_REJECT,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH_REJECT,
                    ERROR.TRANSACTION_EX_PUBLISH_REJECT,
                    e.getMessage()
            );
            throw e;
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/publishing/unlock", method = RequestMethod.PUT)
    public ResponseEntity unlock(@RequestBody ItemRefs itemRefs) {
        try {
            // Releases the locks on the given references; a missing item follows the same
            // warn-and-500 path as lock, approve and reject.
            publishingBusinessService.unlock(itemRefs);
        } catch (ItemNotFoundException e) {
            LOGGER.warn(WARN.PUBLISHING_CONTROLLER_ITEM_NOT_FOUND_UNLOCK, e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH_UNLOCK,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH_UNLOCK,
                    ERROR.TRANSACTION_EX_PUBLISH_UNLOCK,
                    e.getMessage()
            );
            throw e;
        }
        // Success returns 200 with no body, matching the other lock-related endpoints.
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Unlock portal endpoint
     */
    @RequestMapping(value = "/publishing/portals/{portalName}/unlockrequests", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unlockPortal(@PathVariable("portalName") String portalName) throws ItemNotFoundException {
        // Logged at info level even though the event constant comes from the WARN group; there is
        // no wrapping here, so ItemNotFoundException and runtime failures propagate directly and
        // success yields 204 via the annotation.
        LOGGER.info(WARN.UNLOCKING_PORTAL, portalName);
        publishingBusinessService.unlockPortal(portalName);
    }

    @RequestMapping(value = "/publishing/export", method = RequestMethod.POST)
    public ResponseEntity<Bundle> export(@RequestBody ItemRefs pItemRefs) throws FoundationException {
        final Bundle exportResult;
        try {
            // Export returns a Bundle built from the references; the same Bundle type is what the
            // publish endpoint accepts as its body.
            exportResult = publishingBusinessProcess.export(pItemRefs);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH_EXPORT,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH_EXPORT,
                    ERROR.TRANSACTION_EX_PUBLISH_EXPORT,
                    e.getMessage()
            );
            throw e;
        }
        // Headers are empty, so the response content type is left to Spring's message conversion
        // rather than set explicitly as in the publication-set response.
        return new ResponseEntity<>(exportResult, new HttpHeaders(), HttpStatus.OK);
    }

    /**
     * Clear portal contents endpoint
     * <p>
     * This is for use when publishing to remove all existing items of the portal before a re-publish
     */
    @RequestMapping(value = "/publishing/clear/{contextName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void clearPortal(@PathVariable String contextName) throws FoundationException {

        LOGGER.debug("Received clear request for portal: '{}'", contextName);

        try {
            publishingBusinessProcess.clearPortalForRepublish(contextName);
        } catch (RuntimeException e) {
            // Unlike the other handlers, the context name is passed as an extra argument ahead of
            // the exception message, so the logged event identifies which portal failed to clear.
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH_CLEAR_PORTAL,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH_CLEAR_PORTAL,
                    ERROR.TRANSACTION_EX_PUBLISH_CLEAR_PORTAL,
                    contextName,
                    e.getMessage()
            );
            throw e;
        }
    }

    /**
     * Publish endpoint
     * <p>
     * This is for use when publishing to a portal
     */
    @RequestMapping(value = "/publishing/publish/{contextName}", method = RequestMethod.POST)
    public ResponseEntity<PublishResult> publish(@RequestBody Bundle pBundle,
                                                 @PathVariable("contextName") String pContextName) {

        PublishResult responsePublishResult;
        try {
            // Created before the publishing process runs so it can collect log entries even when
            // publishing fails part-way.
            PublishResult publishResult = new PublishResult(pBundle.getBundleId(), pBundle.getBundleName());

            // The context name from the URL overrides whatever context the bundle itself names, so
            // one bundle can be published to different portals.
            pBundle.setOverrideContextItemName(pContextName);

            try {
                Map<Item, GlobalModelCacheEntity> transformed = publishingBusinessProcess
                        .executePublishingProcess(pBundle, publishResult);
                // The cache is repopulated only with the entries returned by a successful run;
                // when executePublishingProcess throws, this line is skipped.
                publishingBusinessProcess.repopulateCache(transformed);
            } catch (FoundationException e) {
                LOGGER.info("Publishing failed. Transaction rollback", e);
            }

            // The response carries the result as filtered by filterLog at the ERROR level rather
            // than the full collected log.
            responsePublishResult = publishResult.filterLog(PublishResultItemLogLevel.ERROR);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH,
                    ERROR.TRANSACTION_EX_PUBLISH,
                    e.getMessage()
            );
            throw e;
        }

        return new ResponseEntity<>(responsePublishResult, new HttpHeaders(), HttpStatus.OK);
    }

    @RequestMapping(value = "/publishing/validation/dependencies", method = RequestMethod.POST)
    public ResponseEntity<ValidationResults> validateDependencies(@RequestBody ItemRefs pItemRefs)
            throws ItemNotFoundException, FoundationIllegalArgumentException {

        final List<ValidationResult> validationResultList;

        try {
            // Checked ItemNotFoundException and FoundationIllegalArgumentException from validation
            // are declared on the method and propagate without extra logging.
            validationResultList = publishingValidationBusinessProcess.validate(pItemRefs);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH_VALIDATE_DEPENDENCIES,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH_VALIDATE_DEPENDENCIES,
                    ERROR.TRANSACTION_EX_PUBLISH_VALIDATE_DEPENDENCIES,
                    e.getMessage()
            );
            throw e;
        }

        // The list is wrapped in ValidationResults so the response body is a single object rather
        // than a bare list.
        ValidationResults validationResults = new ValidationResults(validationResultList);
        return new ResponseEntity<>(validationResults, new HttpHeaders(), HttpStatus.OK);
    }

    @RequestMapping(value = "publishing/validation/content/references", method = RequestMethod.POST)
    public ResponseEntity<ValidationResult> validateReferences(@RequestBody ContentItemRefs pContentRefs)
            throws ItemNotFoundException, FoundationIllegalArgumentException {

        final ValidationResult validationResult;

        try {
            // Returns one combined ValidationResult for all content references instead of one
            // result per item.
            validationResult = publishingValidationBusinessProcess.validateContentReferences(pContentRefs);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_PUBLISH_CONTENT_VALIDATE_DEPENDENCIES,
                    ERROR.ACL_DATA_ACCESS_CONTENT_PUBLISH_VALIDATE_DEPENDENCIES,
                    ERROR.TRANSACTION_EX_CONTENT_PUBLISH_VALIDATE_DEPENDENCIES,
                    e.getMessage()
            );
            throw e;
        }

        return new ResponseEntity<>(validationResult, new HttpHeaders(), HttpStatus.OK);
    }

    @RequestMapping(value = "/publishing/order", method = RequestMethod.POST)
    public ResponseEntity<ItemRefs> determinePublishOrder(@RequestBody ItemRefs pItemRefs)
            throws FoundationIllegalArgumentException {

        final ItemRefs orderedItemRefs;

        try {
            // The returned ItemRefs hold the references in the order the ordering process decides;
            // the input object is passed through unchanged to it.
            orderedItemRefs = publishingOrderingBusinessProcess.determinePublishOrder(pItemRefs);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    ERROR.HIBERNATE_EX_PUBLISH_DETERMINE_PUBLISH_ORDER,
                    ERROR.ACL_DATA_ACCESS_EX_PUBLISH_DETERMINE_PUBLISH_ORDER,
                    ERROR.TRANSACTION_EX_PUBLISH_DETERMINE_PUBLISH_ORDER,
                    e.getMessage()
            );
            throw e;
        }

        return new ResponseEntity<>(orderedItemRefs, new HttpHeaders(), HttpStatus.OK);
    }

    /**
     * Shared response builder that sets the content type to application/xml explicitly; in this
     * controller only createPublicationSet uses it, while other handlers pass empty headers.
     */
    protected ResponseEntity<PublicationSet> buildPublishRequestResponseEntity(final PublicationSet publicationSet, final HttpStatus statusCode) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        return new ResponseEntity<>(publicationSet, headers, statusCode);
    }
}
