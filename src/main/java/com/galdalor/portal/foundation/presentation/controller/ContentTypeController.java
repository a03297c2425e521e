package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.ContentTypes;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.security.Rights;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller for processing content type related requests.
 */
@Controller
public class ContentTypeController extends AbstractBaseItemController<ContentType> {

    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentTypeController.class);

    /**
     * Creates an instance of <code>ContentTypeController</code>.
     *
     * @param pItemBusinessService      the ItemBusinessService to use
     * @param pMarshaller               the XML marshaller
     * @param pApplicationConfiguration the application configuration
     */
    @Autowired
    public ContentTypeController(
            @Qualifier("contentTypeBusinessService") ItemBusinessService<ContentType> pItemBusinessService,
            @Qualifier("jaxb2Marshaller") Marshaller pMarshaller,
            ApplicationConfiguration pApplicationConfiguration) {
        // The qualifier selects the content type business service for all handlers in this class.
        super(pItemBusinessService, pMarshaller, pApplicationConfiguration);
    }

    /**
     * Get all content types for the given portal.
     *
     * @param portalName        the portal name.
     * @param pSorterDefinitions    the sorter definitions
     * @param pFilterDefinitions    the filter definitions
     * @param pOffset               the offset which marks the begin of the page
     * @param pPageSize             the number of items requested for the page
     * @param pDepth                the required depth of the response
     *
     * @return the content types
     *
     * @throws ItemNotFoundException in case the portal can not be found.
     */
    @RequestMapping(value = "/portals/{portalName}/contenttypes", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ContentTypes getContentTypes(
            @PathVariable("portalName") String portalName,
            @RequestParam(value="s", required = false) SorterDefinition[] pSorterDefinitions,
            @RequestParam(value="f", required = false) FilterDefinition[] pFilterDefinitions,
            @RequestParam(value="of", required = false) Integer pOffset,
            @RequestParam(value="ps", required = false) Integer pPageSize,
            @RequestParam(value="depth", required = false) Integer pDepth) throws ItemNotFoundException {

        // Settings keys are scoped to this controller and method, so content types page
        // independently of content repositories.
        Integer offset = getDefault(pOffset, "foundation.contentTypeController.getContentTypes.offset.default");
        Integer pageSize = getDefault(pPageSize, "foundation.contentTypeController.getContentTypes.pageSize.default");
        // The page size is capped after defaulting, so a client cannot request more than the
        // configured maximum.
        pageSize = determineMaxResultSize(pageSize, "foundation.contentTypeController.getContentTypes.pageSize.maxResultSize");
        Integer depth = getDefault(pDepth, "foundation.contentTypeController.getContentTypes.depth.default");

        // Only runtime exceptions are logged here; ItemNotFoundException for an unknown portal
        // propagates directly.
        try {
            return new ContentTypes(
                    this.getItemsInternal(
                            portalName,
                            pSorterDefinitions,
                            pFilterDefinitions,
                            offset,
                            pageSize,
                            depth));
        } catch (RuntimeException re) {
            // Portal name and message fill the chosen event; the logger picks one of the three
            // codes by failure kind.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_CONTENT_TYPES,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_CONTENT_TYPES,
                    LogEvents.ERROR.TRANSACTION_EX_GET_CONTENT_TYPES,
                    portalName, re.getMessage());
            // The original exception is rethrown so upstream handling still sets the response
            // status.
            throw re;
        }
    }

    /**
     * Update a content type.
     *
     * @param portalName       the portal name.
     * @param contentTypeName  the name of the content type.
     * @param contentType      the content type object.
     *
     * @throws FoundationException in case the contentType can not be updated.
     */
    @RequestMapping(value = "/portals/{portalName}/contenttypes/{contentType}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateContentType(
            @PathVariable("portalName") String portalName,
            @PathVariable("contentType") String contentTypeName,
            @RequestBody ContentType contentType) throws FoundationException {
        // Update failures of runtime type are logged with type and portal names before rethrow.
        try {
            getItemBusinessService().updateItem(portalName, contentTypeName, contentType);
        } catch (RuntimeException re) {
            // The argument order is type name, portal name, message, as the update events expect.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_CONTENT_TYPE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_CONTENT_TYPE,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_CONTENT_TYPE,
                    contentTypeName, portalName, re.getMessage());
            throw re;
        }
    }

    /**
     * Delete a content type.
     *
     * @param portalName     the portal name.
     * @param contentTypeName the name of the content type.
     *
     * @throws FoundationException in case the content type can not be found.
     */
    @RequestMapping(value = "/portals/{portalName}/contenttypes/{contentType}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteContentType(
            @PathVariable("portalName") String portalName,
            @PathVariable("contentType") String contentTypeName) throws FoundationException {
        // A missing content type comes back as a checked exception and skips this logging.
        try {
            getItemBusinessService().deleteItem(portalName, contentTypeName);
        } catch (RuntimeException re) {
            // Logged with type and portal names; the exception is then rethrown so delete does not
            // report 204.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_DELETE_CONTENT_TYPE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_CONTENT_TYPE,
                    LogEvents.ERROR.TRANSACTION_EX_DELETE_CONTENT_TYPE,
                    contentTypeName, portalName, re.getMessage());
            throw re;
        }
    }

    /**
     * Get a content type.
     *
     * @param portalName      the portal name.
     * @param contentTypeName the name of the content type.
     *
     * @return the content type.
     *
     * @throws FoundationException in case the content type can not be found.
     */
    @RequestMapping(value = "/portals/{portalName}/contenttypes/{contentType}", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    public ContentType getContentType(@PathVariable("portalName") String portalName,
            @PathVariable("contentType") String contentTypeName) throws FoundationException {
        try {
            // The cast assumes the content type service returns ContentType items; the false flag
            // passes through as is.
            return getItemBusinessService().getItem(portalName, contentTypeName, false);
        } catch (RuntimeException re) {
            // Logged with type and portal names before rethrow.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_CONTENT_TYPE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_CONTENT_TYPE,
                    LogEvents.ERROR.TRANSACTION_EX_GET_CONTENT_TYPE,
                    contentTypeName, portalName, re.getMessage());
            throw re;
        }
    }

    /**
     * Get rights for a content type.
     *
     * @param portalName      the portal name.
     * @param contentTypeName the name of the content type.
     *
     * @return the rights for the requested content type.
     *
     * @throws ItemNotFoundException in case the contentType can not be found.
     */
    @RequestMapping(value = "/portals/{portalName}/contenttypes/{contentType}/rights", method = RequestMethod.GET)
    @ResponseBody
    public Rights getRightsForContent(@PathVariable("portalName") String portalName,
            @PathVariable("contentType") String contentTypeName) throws ItemNotFoundException {
        try {
            // The rights collection is wrapped so it serializes as a single Rights body.
            return new Rights(getItemBusinessService().getRightsForItem(portalName, contentTypeName));
        } catch (RuntimeException re) {
            // The transaction event code name breaks the pattern of the other two but is used as
            // given.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_RIGHTS_CONTENT_TYPE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_RIGHTS_CONTENT_TYPE,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_GET_CONTENT_TYPE,
                    contentTypeName, portalName, re.getMessage());
            throw re;
        }
    }

    /**
     * Update rights for content type.
     *
     * @param portalName      the portal name.
     * @param contentTypeName the name of the content type.
     * @param rights          the new acl rights.
     *
     * @throws FoundationException in case the contentType or role can not be found.
     */
    @RequestMapping(value = "/portals/{portalName}/contenttypes/{contentType}/rights", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRightsForContent(
            @PathVariable("portalName") String portalName,
            @PathVariable("contentType") String contentTypeName,
            @RequestBody Rights rights) throws FoundationException {

        try {
            // Only the rights list taken from the body is handed to the service.
            getItemBusinessService().updateRightsForItem(portalName, contentTypeName, rights.getRights());
        } catch (RuntimeException re) {
            // Failures while storing rights are logged with type and portal names, then rethrown.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_RIGHTS_CONTENT_TYPE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_CONTENT_TYPE,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_RIGHTS_CONTENT_TYPE,
                    contentTypeName, portalName, re.getMessage());
            throw re;
        }
    }
}
