package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.LinkBusinessProcess;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.LinkRequest;
import com.galdalor.portal.foundation.domain.model.Links;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.Rights;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;

/**
 * REST controller for the links of a portal; every endpoint logs a RuntimeException through
 * ControllerExceptionLogger and then rethrows it unchanged, so the caller still sees the original
 * failure.
 */
@Controller
public class LinkController extends
        AbstractBaseItemController<Link> {

    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(LinkController.class);

    private final LinkBusinessProcess linkBusinessProcess;

    private final LinkBusinessService linkBusinessService;

    /**
     * Field-injected rather than passed to the constructor; it is used only in
     * updateRightsForLink, to clear the ACL cache when a rights update fails.
     */
    @Autowired
    @Qualifier(value = "FoundationAclService")
    private FoundationAclService foundationAclService;

    @Autowired
    public LinkController(
            @Qualifier(value = "linkBusinessService") LinkBusinessService pWidgetLinkBusinessService,
            @Qualifier(value = "linkBusinessProcess") LinkBusinessProcess pWidgetLinkBusinessProcess,
            @Qualifier(value = "jaxb2Marshaller") Marshaller pMarshaller,
            ApplicationConfiguration pApplicationConfiguration) {
        // The base class gets the same business service instance that is kept here, so super calls
        // and direct calls on linkBusinessService hit one object.
        super(pWidgetLinkBusinessService, pMarshaller,
                pApplicationConfiguration);
        this.linkBusinessService = pWidgetLinkBusinessService;
        this.linkBusinessProcess = pWidgetLinkBusinessProcess;
    }

    /**
     * Method to create a Link for a portal
     * 
     * @param pPortalName
     *            The name of the parent portal for this link
     * @param pLink
     *            the {@link com.galdalor.portal.foundation.domain.model.Link}
     * @return a {@link org.springframework.http.ResponseEntity} containing an
     *         {@link com.galdalor.portal.foundation.domain.model.Link}
     * @throws com.galdalor.portal.foundation.commons.exceptions.FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/links", method = RequestMethod.POST)
    public ResponseEntity<Link> createLink(
            @PathVariable(value = "portalName") String pPortalName,
            @RequestBody Link pLink) throws FoundationException {
        try {
            return super.createItemInternal(pPortalName, pLink,
                    HttpStatus.CREATED);
        } catch (final RuntimeException e) {
            // The three event codes cover Hibernate, ACL data access and transaction failures; the
            // trailing arguments fill the message, with the link name first and then the portal
            // name.
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_CREATE_LINK,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_LINK,
                    LogEvents.ERROR.TRANSACTION_EX_CREATE_LINK,
                    pLink.getName(), pPortalName, e.getMessage());
            // Rethrowing after logging leaves the HTTP status up to whatever handles the exception
            // further out; this method does not turn it into a response.
            throw e;
        }
    }

    /**
     * Method to get a Link of a portal by name
     * 
     * @param pPortalName
     *            The name of the parent portal for this link
     * @param pLinkName
     *            The name of the desired link
     * @param pProcessChildren
     *            The flag to process children
     * @param pDepth
     *            The depth to process
     * @return the view name for the
     *         {@link com.galdalor.portal.foundation.domain.model.Link}
     * @throws com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/links/{linkName}", method = RequestMethod.GET)
    public String getLink(
            ModelMap pModelMap,
            @PathVariable(value = "portalName") String pPortalName,
            @PathVariable(value = "linkName") String pLinkName,
            @RequestParam(value = "pc", required = false) Boolean pProcessChildren,
            @RequestParam(value = "depth", required = false) Integer pDepth)
            throws ItemNotFoundException {
        // A null pc or depth falls back to a configured default, so the business call never
        // receives null for these.
        pProcessChildren = getDefaultProcessChildrenValue(pProcessChildren,
                "foundation.linkController.getLink.processChildren.default");
        // This reads the getLinks depth key, not a getLink one, so both endpoints share one
        // configured default depth.
        pDepth = getDefaultDepth(pDepth,
                "foundation.linkController.getLinks.depth.default");
        Link link;
        try {
            link = linkBusinessService.getLink(pPortalName, pLinkName,
                    pProcessChildren, pDepth);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_LINK,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_LINK,
                    LogEvents.ERROR.TRANSACTION_EX_GET_LINK, pLinkName,
                    pPortalName, e.getMessage());
            throw e;
        }

        pModelMap.addAttribute("item", link);
        // The view is chosen from the fetched link, so the page rendered depends on the item and
        // not on the request path.
        return getDeviceSpecificViewNameFromItem(link);
    }

    /**
     * Method to get all links for a portal
     * 
     * @param pPortalName
     *            The name of the parent portal for the links
     * @param pSorterDefinitions
     *            The sorting criteria
     * @param pFilterDefinitions
     *            The filtering criteria
     * @param pOffset
     *            The offset of the first item
     * @param pLinkSize
     *            The max number of items to return
     * @param pDepth
     *            The depth to process
     * @return a {@link View} marshalling the
     *         {@link com.galdalor.portal.foundation.domain.model.Links}
     * @throws com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/links", method = RequestMethod.GET)
    public View getLinks(
            ModelMap pModelMap,
            @PathVariable(value = "portalName") String pPortalName,
            @RequestParam(value = "s", required = false) SorterDefinition[] pSorterDefinitions,
            @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false) Integer pLinkSize,
            @RequestParam(value = "depth", required = false) Integer pDepth)
            throws ItemNotFoundException {
        // Offset, page size and depth each default from configuration when absent; sorter and
        // filter arrays may stay null and are passed as is.
        pOffset = getDefault(pOffset,
                "foundation.linkController.getLinks.offset.default");
        pLinkSize = getDefault(pLinkSize,
                "foundation.linkController.getLinks.linkSize.default");
        pDepth = getDefaultDepth(pDepth,
                "foundation.linkController.getLinks.depth.default");
        final Filter filter = new Filter(pFilterDefinitions, pOffset, pLinkSize);
        final Sorter sorter = new Sorter(pSorterDefinitions);
        List<Link> linkList;
        try {
            linkList = linkBusinessService.getItems(pPortalName, sorter,
                    filter, pDepth);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_LINKS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_LINKS,
                    LogEvents.ERROR.TRANSACTION_EX_GET_LINKS, pPortalName,
                    e.getMessage());
            throw e;
        }
        final Links links = new Links(linkList);
        // The total size is set to -1 rather than counted, so clients cannot rely on it as the
        // full number of matching links.
        links.setTotalSize(-1);
        pModelMap.addAttribute("links", links);
        return createMarshallingView();
    }

    /**
     * Method to update a single link
     * 
     * @param pPortalName
     *            The name of the parent portal for this link
     * @param pLinkName
     *            The name of the updating link
     * @param pLink
     *            The updated link
     * @throws com.galdalor.portal.foundation.commons.exceptions.FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/links/{linkName}", method = RequestMethod.PUT)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void updateLink(
            @PathVariable(value = "portalName") String pPortalName,
            @PathVariable(value = "linkName") String pLinkName,
            @RequestBody Link pLink) throws FoundationException {
        try {
            super.updateItemInternal(pPortalName, pLinkName, pLink);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_LINK,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_LINK,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_LINK, pLinkName,
                    pPortalName, e.getMessage());
            throw e;
        }
    }

    /**
     * Method to update links
     * 
     * @param pPortalName
     *            The name of the parent portal for this link
     * @param pLinks
     *            The link items
     * @throws com.galdalor.portal.foundation.commons.exceptions.FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/links", method = RequestMethod.PUT)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void updateLinks(
            @PathVariable(value = "portalName") String pPortalName,
            @RequestBody Links pLinks) throws FoundationException {
        try {
            super.updateItemsInternal(pPortalName, pLinks);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_LINKS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_LINKS,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_LINKS,
                    pPortalName, e.getMessage());
            throw e;
        }
    }

    /**
     * Method to delete a link
     * 
     * @param pPortalName
     *            The name of the parent portal for this link
     * @param pLinkName
     *            The link to delete
     * @param pOverrule
     *            The flag to overrule
     * @throws com.galdalor.portal.foundation.commons.exceptions.FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/links/{linkName}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteLink(
            @PathVariable(value = "portalName") String pPortalName,
            @PathVariable(value = "linkName") String pLinkName,
            @RequestParam(value = "overrule", required = false, defaultValue = "true") Boolean pOverrule)
            throws FoundationException {
        try {
            // Unlike the other writes, delete goes through the business process instead of the
            // base class; overrule is true unless the request says otherwise.
            linkBusinessProcess.deleteLinkItem(pPortalName, pLinkName, pOverrule);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_DELETE_LINK,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_LINK,
                    LogEvents.ERROR.TRANSACTION_EX_DELETE_LINK, pLinkName,
                    pPortalName, e.getMessage());
            throw e;
        }
    }

    /**
     * Method to delete link items
     * 
     * @param pPortalName
     *            The name of the portal for the link
     * @param pLinks
     *            the link items to delete
     * @throws com.galdalor.portal.foundation.commons.exceptions.FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/delete/links.xml", method = RequestMethod.POST)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteLinks(
            @PathVariable(value = "portalName") String pPortalName,
            @RequestBody Links pLinks) throws FoundationException {
        try {
            // Bulk delete is a POST to a separate path because the payload travels as a request
            // body, which this mapping reads as Links.
            super.deleteItemsInternal(pPortalName, pLinks);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_DELETE_LINKS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_LINKS,
                    LogEvents.ERROR.TRANSACTION_EX_DELETE_LINKS, pPortalName,
                    e.getMessage());
            throw e;
        }
    }

    /**
     * Method to get the rights for the link
     * 
     * @param pModel
     *            The model map
     * @param pPortalName
     *            The name of the parent portal for the link
     * @param pLinkName
     *            The name of the chosen link
     * @return a {@link View} marshalling the list of
     *         {@link com.galdalor.portal.foundation.security.Right}
     * @throws com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/links/{linkName}/rights", method = RequestMethod.GET)
    public View getRightsForLink(
            ModelMap pModel,
            @PathVariable(value = "portalName") String pPortalName,
            @PathVariable(value = "linkName") String pLinkName)
            throws ItemNotFoundException {
        List<Right<? extends Sid>> rights;
        try {
            // Uses the service held by the base class, which is the same linkBusinessService
            // passed in the constructor.
            rights = super.getItemBusinessService().getRightsForItem(
                    pPortalName, pLinkName);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_RIGHTS_LINK,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_RIGHTS_LINK,
                    LogEvents.ERROR.TRANSACTION_EX_GET_RIGHTS_LINK,
                    pLinkName, pPortalName, e.getMessage());
            throw e;
        }
        pModel.put("rights", new Rights(rights));
        return createMarshallingView();

    }

    /**
     * Method to update the rights for the link
     * 
     * @param pPortalName
     *            The name of the parent portal for link
     * @param pLinkName
     *            The link to update
     * @param rights
     *            The list of {@link com.galdalor.portal.foundation.security.Right}
     * @throws com.galdalor.portal.foundation.commons.exceptions.FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/links/{linkName}/rights", method = RequestMethod.PUT)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void updateRightsForLink(
            @PathVariable(value = "portalName") String pPortalName,
            @PathVariable(value = "linkName") String pLinkName,
            @RequestBody Rights rights) throws FoundationException {
        try {
            linkBusinessService.updateRightsForItem(pPortalName, pLinkName,
                    rights);
        } catch (final FoundationException e) {
            // A FoundationException skips the logger but still clears the ACL cache, so no cached
            // rights linger from a partial update.
            foundationAclService.clearCache();
            throw e;
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_RIGHTS_LINK,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_LINK,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_RIGHTS_LINK,
                    pLinkName, pPortalName, e.getMessage());
            // The cache is cleared on every failure path; on success it is left alone here.
            foundationAclService.clearCache();
            throw e;
        }
    }

    /**
     * Method to get the links for the uuids of a link request
     * 
     * @param pLinkRequest
     *            The uuids, the flag to process children and the depth
     * @return the found {@link com.galdalor.portal.foundation.domain.model.Links}
     * @throws com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/links/request", method = RequestMethod.POST)
    @ResponseBody
    public Links getLinksForUuids(@RequestBody LinkRequest pLinkRequest)
            throws ItemNotFoundException {
        List<Link> linkList;
        try {
            // The portalName in the mapping is not bound, so links are looked up by uuid alone,
            // across any portal.
            linkList = linkBusinessService.getLinksForUuids(
                    pLinkRequest.getUuids(), pLinkRequest.isProcessChildren(),
                    pLinkRequest.getDepth());
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(
                    e,
                    LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_GET_LINKS_FOR_UUIDS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_LINKS_FOR_UUIDS,
                    LogEvents.ERROR.TRANSACTION_EX_GET_LINKS_FOR_UUIDS,
                    e.getMessage());
            throw e;
        }
        final Links links = new Links(linkList);
        // As in getLinks, -1 marks the total size as not computed.
        links.setTotalSize(-1);
        return links;
    }

}
