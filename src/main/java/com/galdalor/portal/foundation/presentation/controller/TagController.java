/*
 * Handles REST requests to create, list and delete the tags of a named portal, passing each one to
 * TagBusinessService. Each handler wraps its service call in a catch for RuntimeException only.
 * The catch passes three handler-specific log events and some context values to
 * ControllerExceptionLogger.handle, then rethrows the same exception. Checked exceptions are not
 * caught, so they propagate without this logging. Listing fills in missing paging values from
 * configuration, builds a Filter and a Sorter, and returns the result through a marshalling view.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.TagBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.TagNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;

/**
 * Controller for tag resources:
 * /[BBHOST]/portals/portalName/tags/tagName
 * 
 */
@Controller
public class TagController extends
        AbstractBaseController<Tag> {

    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(TagController.class);

    /**
     * Tag business service.
     */
    private TagBusinessService tagBusinessService;

    /**
     * Autowired constructor.
     * 
     * @param pTagBusinessService
     *            Tag business service
     * @param pMarshaller
     *            Spring Marshaller (must be qualified with jaxb2Marshaller)
     * @param pApplicationConfiguration
     *            Application configuration
     */
    @Autowired
    public TagController(final TagBusinessService pTagBusinessService,
            @Qualifier("jaxb2Marshaller") final Marshaller pMarshaller,
            final ApplicationConfiguration pApplicationConfiguration) {

        // The marshaller and configuration go to the base class, which supplies the getDefault,
        // determineMaxResultSize, buildResponseEntity and createMarshallingView helpers used
        // below.
        super(pMarshaller, pApplicationConfiguration);

        // The shown code sets this field only here, so every handler uses the same service
        // instance.
        tagBusinessService = pTagBusinessService;
    }

    /**
     * Creates a tag.
     * 
     * @param pPortalName
     *            Portal name
     * @param pTag
     *            Tag
     * @return Response entity
     * @throws FoundationException
     *             Foundation exception
     */
    @RequestMapping(value = "/portals/{portalName}/tags", method = RequestMethod.POST)
    public ResponseEntity<Tag> createTag(@PathVariable("portalName") final String pPortalName,
            @RequestBody final Tag pTag)
        throws FoundationException {

        // Starting at null satisfies definite assignment; since the catch always rethrows, the
        // response below is only built from a tag the service returned.
        Tag tag = null;
        try {
            tag = tagBusinessService.createTag(pPortalName, pTag);
        } catch (RuntimeException ex) {
            // The event constants cover Hibernate, ACL data access and transaction failures, and
            // the trailing values are the tag name, portal name and message. The logger receives
            // all of them and decides what to write.
            ControllerExceptionLogger.handle(
                    ex, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_CREATE_TAG,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_TAG,
                    LogEvents.ERROR.TRANSACTION_EX_CREATE_TAG,
                    pTag.getName(), pPortalName, ex.getMessage());
            // Rethrowing keeps the original exception for the caller; without it the method would
            // go on and build a response around a null tag.
            throw ex;
        }

        // The location path uses the tag name from the request body, not the returned tag. For
        // example, portal "main" and tag "news" give "/main/news".
        return buildResponseEntity(
            tag, "/" + pPortalName + "/" + pTag.getName(), HttpStatus.CREATED);
    }

    /**
     * Gets tags.
     * 
     * @param pModelMap
     *            Model map
     * @param pPortalName
     *            Portal name
     * @param pSorterDefinitions
     *            Sorter definitions
     * @param pFilterDefinitions
     *            Filter definitions
     * @param pOffset
     *            Offset
     * @param pPageSize
     *            Page size
     * @return View
     * @throws ItemNotFoundException
     *             Item not found
     */
    @RequestMapping(value = "/portals/{portalName}/tags", method = RequestMethod.GET)
    public View getTags(final ModelMap pModelMap,
            @PathVariable("portalName") final String pPortalName,
            @RequestParam(value = "s", required = false) final SorterDefinition[] pSorterDefinitions,
            @RequestParam(value = "f", required = false) final FilterDefinition[] pFilterDefinitions,
            @RequestParam(value = "of", required = false) final Integer pOffset,
            @RequestParam(value = "ps", required = false) final Integer pPageSize)
        throws ItemNotFoundException {

        // When the "of" parameter is absent, getDefault resolves the offset from the named
        // configuration key.
        Integer offset = getDefault(pOffset, "foundation.tagController.getTags.offset.default");

        Integer pageSize = getDefault(pPageSize, "foundation.tagController.getTags.pageSize.default");

        // The default is applied first, so a request without "ps" still passes through the
        // max-result-size check against its own configuration key.
        pageSize = determineMaxResultSize(pageSize, "foundation.tagController.getTags.pageSize.maxResultSize");

        // Omitted "f" parameters reach the Filter as null together with the resolved offset and
        // page size.
        Filter filter = new Filter(pFilterDefinitions, offset, pageSize);

        // The sort definitions come from the "s" parameters and may be null when none were sent.
        Sorter sorter = new Sorter(pSorterDefinitions);
        
        Tags tags = null;
        try {
            // The service takes the portal name plus the sorter and filter built above and returns
            // the matching tags as one Tags object.
            tags = tagBusinessService.get(pPortalName, sorter, filter);
        } catch (RuntimeException ex) {
            // Only the portal name and message go along as context here, because no single tag is
            // involved.
            ControllerExceptionLogger.handle(
                    ex, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_TAGS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_TAGS,
                    LogEvents.ERROR.TRANSACTION_EX_GET_TAGS,
                    pPortalName, ex.getMessage());
            throw ex;
        }

        // The model key "tags" is the attribute the marshalling view returned below renders.
        pModelMap.addAttribute("tags", tags);

        return createMarshallingView();
    }

    /**
     * Deletes a tag.
     * 
     * @param pPortalName
     *            Portal name
     * @param pTagName
     *            Tag name
     * @param pTagType
     *            Tag type (defaults to <em>regular</em>)
     * @throws TagNotFoundException
     *             Tag not found
     * @throws ItemNotFoundException
     *             Portal not found
     * @throws FoundationStructureException
     *             Foundation structure exception
     */
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/portals/{portalName}/tags/{tagName}", method = RequestMethod.DELETE)
    public void deleteTag(@PathVariable("portalName") final String pPortalName,
            @PathVariable("tagName") final String pTagName,
            @RequestParam(value = "type", required = false, defaultValue = "regular") final String pTagType)
        throws TagNotFoundException, ItemNotFoundException, FoundationStructureException {

        try {
            // The type comes from the "type" parameter and is "regular" when omitted.
            // Tag-not-found, portal-not-found and structure exceptions pass out unlogged.
            tagBusinessService.deleteTag(pPortalName, pTagName, pTagType);
        } catch (RuntimeException ex) {
            // The context values are the tag name, portal name and message, the same order used
            // for creation.
            ControllerExceptionLogger.handle(
                    ex, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_DELETE_TAG,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_TAG,
                    LogEvents.ERROR.TRANSACTION_EX_DELETE_TAG,
                    pTagName, pPortalName, ex.getMessage());
            // Once the exception is rethrown, the NO_CONTENT status set on the method no longer
            // applies. It is used only when the deletion returns normally.
            throw ex;
        }
    }

}
