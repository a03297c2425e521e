package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.ContentRepositories;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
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
 * Controller for processing content repository related requests.
 */
@Controller
public class ContentRepositoryController extends AbstractBaseItemController<ContentRepository> {

    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContentRepositoryController.class);

    /**
     * Creates an instance of <code>ContentRepositoryController</code>.
     *
     * @param pItemBusinessService       the item business service
     * @param pMarshaller                the XML marshaller
     * @param pApplicationConfiguration  the application configuration
     */
    @Autowired
    public ContentRepositoryController(
            @Qualifier("contentRepositoryBusinessService") ItemBusinessService<ContentRepository> pItemBusinessService,
            @Qualifier("jaxb2Marshaller") Marshaller pMarshaller,
            ApplicationConfiguration pApplicationConfiguration) {
        // The qualifier binds this controller to the content repository business service; swapping
        // it would make every endpoint act on another item type.
        super(pItemBusinessService, pMarshaller, pApplicationConfiguration);
    }

    /**
     * Get all content repositories.
     *
     * @param portalName        the portal name.
     * @param pSorterDefinitions    the sorter definitions
     * @param pFilterDefinitions    the filter definitions
     * @param pOffset               the offset which marks the begin of the page
     * @param pPageSize             the number of items requested for the page
     * @param pDepth                the required depth of the response
     *
     * @return the content repositories
     *
     * @throws ItemNotFoundException in case the portal can not be found.
     */
    @RequestMapping(value = "/portals/{portalName}/contentrepositories", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ContentRepositories getContentRepositories(
            @PathVariable("portalName") String portalName,
            @RequestParam(value="s", required = false) SorterDefinition[] pSorterDefinitions,
            @RequestParam(value="f", required = false) FilterDefinition[] pFilterDefinitions,
            @RequestParam(value="of", required = false) Integer pOffset,
            @RequestParam(value="ps", required = false) Integer pPageSize,
            @RequestParam(value="depth", required = false) Integer pDepth)
                    throws ItemNotFoundException {

        // Offset, page size and depth fall back to configured defaults only when the request
        // leaves them out; an explicit value from the client is used as given.
        Integer offset = getDefault(pOffset, "foundation.contentRepositoryController.getContentRepositories.offset.default");
        Integer pageSize = getDefault(pPageSize, "foundation.contentRepositoryController.getContentRepositories.pageSize.default");
        // Capping happens after defaulting, so both a client-supplied and a defaulted page size
        // pass through the same maximum-result-size setting.
        pageSize = determineMaxResultSize(pageSize, "foundation.contentRepositoryController.getContentRepositories.pageSize.maxResultSize");
        Integer depth = getDefault(pDepth, "foundation.contentRepositoryController.getContentRepositories.depth.default");

        // Only runtime exceptions are caught; checked exceptions such as ItemNotFoundException
        // pass straight to the caller without being logged here.
        try {
            return new ContentRepositories(
                    this.getItemsInternal(
                            portalName,
                            pSorterDefinitions,
                            pFilterDefinitions,
                            offset,
                            pageSize,
                            depth));
        } catch (RuntimeException re) {
            // Three event codes are passed so the logger can pick the one that fits the failure
            // kind; portal name and message fill that event's placeholders.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_CONTENT_REPOSITORIES,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_CONTENT_REPOSITORIES,
                    LogEvents.ERROR.TRANSACTION_EX_GET_CONTENT_REPOSITORIES,
                    portalName, re.getMessage());
            // The same exception is rethrown after logging, so the response status is still
            // decided by whatever handles it upstream.
            throw re;
        }
    }

    /**
     * Update a content repository.
     *
     * @param portalName            the portal name.
     * @param contentRepositoryName the name of the content repository
     * @param contentRepository     the content repository object
     *
     * @throws FoundationException in case the repository can not be found.
     */
    @RequestMapping(
            value = "/portals/{portalName}/contentrepositories/{contentRepository}",
            method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateContentRepository(
            @PathVariable("portalName") String portalName,
            @PathVariable("contentRepository") String contentRepositoryName,
            @RequestBody ContentRepository contentRepository)
                    throws FoundationException {
        // Runtime failures from the update are logged with repository and portal names, then
        // rethrown unchanged.
        try {
            getItemBusinessService().updateItem(portalName, contentRepositoryName, contentRepository);
        } catch (RuntimeException re) {
            // Arguments go in the order repository name, portal name, message, which the update
            // event codes expect.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_CONTENT_REPOSITORY,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_CONTENT_REPOSITORY,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_CONTENT_REPOSITORY,
                    contentRepositoryName, portalName, re.getMessage());
            // Rethrowing keeps the failure visible to the caller instead of returning 204 after a
            // failed update.
            throw re;
        }
    }

    /**
     * Delete a content repository.
     *
     * @param portalName            the portal name.
     * @param contentRepositoryName the name of the content repository.
     *
     * @throws FoundationException in case the repository can not be found.
     */
    @RequestMapping(
            value = "/portals/{portalName}/contentrepositories/{contentRepository}",
            method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteContentRepository(
            @PathVariable("portalName") String portalName,
            @PathVariable("contentRepository") String contentRepositoryName) throws FoundationException {
        // A missing repository surfaces as a checked FoundationException and is not logged here;
        // only runtime failures are.
        try {
            getItemBusinessService().deleteItem(portalName, contentRepositoryName);
        } catch (RuntimeException re) {
            // Arguments are repository name first, then portal, then message, matching the other
            // single-item handlers.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_DELETE_CONTENT_REPOSITORY,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_CONTENT_REPOSITORY,
                    LogEvents.ERROR.TRANSACTION_EX_DELETE_CONTENT_REPOSITORY,
                    contentRepositoryName, portalName, re.getMessage());
            // Rethrown so a failed delete never reports 204.
            throw re;
        }
    }

    /**
     * Get a content repository.
     *
     * @param portalName            the portal name.
     * @param contentRepositoryName the name of the content repository
     *
     * @return the content repository.
     *
     * @throws FoundationException in case the repository can not be found.
     */
    @RequestMapping(
            value = "/portals/{portalName}/contentrepositories/{contentRepository}",
            method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    public ContentRepository getContentRepository(
            @PathVariable("portalName") String portalName,
            @PathVariable("contentRepository") String contentRepositoryName) throws FoundationException {
        // The false flag is passed through unchanged to the business service.
        try {
            // The cast relies on the content repository business service returning
            // ContentRepository items.
            return getItemBusinessService().getItem(portalName, contentRepositoryName, false);
        } catch (RuntimeException re) {
            // Logged with repository and portal names before the exception leaves the controller.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_CONTENT_REPOSITORY,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_CONTENT_REPOSITORY,
                    LogEvents.ERROR.TRANSACTION_EX_GET_CONTENT_REPOSITORY,
                    contentRepositoryName, portalName, re.getMessage());
            throw re;
        }
    }

    /**
     * Get rights for a content repository.
     *
     * @param portalName            the portal name.
     * @param contentRepositoryName the name of the content repository.
     *
     * @return the rights for the requested repository.
     *
     * @throws ItemNotFoundException in case the repository can not be found.
     */
    @RequestMapping(
            value = "/portals/{portalName}/contentrepositories/{contentRepository}/rights",
            method = RequestMethod.GET)
    @ResponseBody
    public Rights getRightsForContent(
            @PathVariable("portalName") String portalName,
            @PathVariable("contentRepository") String contentRepositoryName) throws ItemNotFoundException {
        // The service result is wrapped in Rights so it serializes as one response body object.
        try {
            return new Rights(getItemBusinessService().getRightsForItem(portalName, contentRepositoryName));
        } catch (RuntimeException re) {
            // The transaction event code here differs in name pattern from the other two; it is
            // passed as given.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_RIGHTS_CONTENT_REPOSITORY,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_RIGHTS_CONTENT_REPOSITORY,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_GET_CONTENT_REPOSITORY,
                    contentRepositoryName, portalName, re.getMessage());
            throw re;
        }
    }

    /**
     * Update rights for a content repository.
     *
     * @param portalName            the portal name.
     * @param contentRepositoryName the name of the content repository.
     * @param rights                the new rights.
     *
     * @throws FoundationException in case the repository or role can not be found.
     */
    @RequestMapping(
            value = "/portals/{portalName}/contentrepositories/{contentRepository}/rights",
            method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRightsForContent(
            @PathVariable("portalName") String portalName,
            @PathVariable("contentRepository") String contentRepositoryName,
            @RequestBody Rights rights) throws FoundationException {
        try {
            // Only the rights list inside the request body reaches the service; a body without a
            // rights list is passed on as whatever getRights returns.
            getItemBusinessService().updateRightsForItem(portalName, contentRepositoryName, rights.getRights());
        } catch (RuntimeException re) {
            // Runtime failures while storing rights are logged with repository and portal names,
            // then rethrown.
            ControllerExceptionLogger.handle(re, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_RIGHTS_CONTENT_REPOSITORY,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_CONTENT_REPOSITORY,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_RIGHTS_CONTENT_REPOSITORY,
                    contentRepositoryName, portalName, re.getMessage());
            throw re;
        }
    }
}
