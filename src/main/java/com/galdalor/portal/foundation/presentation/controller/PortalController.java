package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.PortalBusinessProcess;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Portals;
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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * REST Service Controller for all CRUD operations on portal.
 *
 */
@Controller("portalController")
public class PortalController extends AbstractBaseController<Portal> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalController.class);

    /**
     * The portal service.
     */
    private final PortalBusinessService portalBusinessService;
    private final PortalBusinessProcess portalBusinessProcess;

    /**
     * Field-injected, unlike the constructor-injected collaborators; used only to clear the ACL
     * cache after a failed rights update.
     */
    @Autowired
    @Qualifier("FoundationAclService")
    private FoundationAclService foundationAclService;

    /**
     * Constructor setting the portal service.
     *
     * @param pPortalBusinessService the portal service
     */
    @Autowired
    public PortalController(PortalBusinessService pPortalBusinessService,
            @Qualifier("portalBusinessProcess") PortalBusinessProcess pPortalBusinessProcess,
            @Qualifier("jaxb2Marshaller") Marshaller pMarshaller,
            ApplicationConfiguration pApplicationConfiguration) {
        // The marshaller and configuration go to the base class, which supplies defaults, size
        // limits and marshalling views.
        super(pMarshaller, pApplicationConfiguration);
        portalBusinessService = pPortalBusinessService;
        portalBusinessProcess = pPortalBusinessProcess;
    }

    /**
     * Create a new portal.
     *
     * @param pPortal the portal to be created
     * @return the created portal with a location pointing to the new portal
     */
    @RequestMapping(value = "/portals", method = RequestMethod.POST)
    public ResponseEntity<Portal> createPortal(@RequestBody Portal pPortal) throws FoundationException {
        Portal result;
        try {
            result = portalBusinessService.createPortal(pPortal);
        } catch (RuntimeException pEx) {
            // Each handler passes three event codes so the logger can pick the one matching the
            // exception kind; the exception is always rethrown afterwards, so logging never
            // swallows the failure.
            ControllerExceptionLogger.handle(pEx, LOGGER, LogEvents.ERROR.HIBERNATE_EX_CREATE_PORTAL,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_PORTAL, LogEvents.ERROR.TRANSACTION_EX_CREATE_PORTAL,
                    pPortal.getName(), pEx.getMessage());
            // Rethrowing keeps the original runtime exception for the framework's own error
            // mapping.
            throw pEx;
        }
        // The Location path is built from the submitted portal's name, not from the returned
        // result, so it assumes creation keeps that name unchanged.
        String redirectPath = "/portals/" + pPortal.getName();
        return buildResponseEntity(result, redirectPath, HttpStatus.CREATED);
    }

    /**
     * Retrieve a list of portals.
     *
     * @param pSorterDefinitions the sort definitions
     * @param pFilterDefinitions the filter definitions
     * @param pOffset The offset (start index) of the collection
     * @param pPageSize The page size of the collection
     * @return the portals
     */
    @RequestMapping(value = "/portals", method = RequestMethod.GET)
    public View getPortals(ModelMap pModelMap,
            @RequestParam(value = "s", required = false) SorterDefinition[] pSorterDefinitions,
            @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false) Integer pPageSize) throws ItemNotFoundException {

        LOGGER.debug("offset {}", pOffset);
        // A missing offset or page size falls back to the configured default under the given key
        // rather than failing the request.
        Integer offset = getDefault(pOffset, "foundation.portalController.getPortals.offset.default");
        Integer pageSize = getDefault(pPageSize, "foundation.portalController.getPortals.pageSize.default");
        // The page size is bounded after the default is applied, so both a client value and the
        // configured default pass through the same maximum.
        pageSize = determineMaxResultSize(pageSize, "foundation.portalController.getPortals.pageSize.maxResultSize");
        LOGGER.debug("input pageSize = {} and calculated pageSize = {}", pPageSize, pageSize);
        Filter filter = new Filter(pFilterDefinitions, offset, pageSize);
        Sorter sorter = new Sorter(pSorterDefinitions);

        List<Portal> portalList;

        try {
            portalList = portalBusinessService.getPortals(sorter, filter);
        } catch (RuntimeException pEx) {
            ControllerExceptionLogger.handle(pEx, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_PORTALS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_PORTALS, LogEvents.ERROR.TRANSACTION_EX_GET_PORTALS,
                    pEx.getMessage());
            throw pEx;
        }

        // Wrapping the list gives the XML marshaller a single root element.
        Portals portals = new Portals(portalList);
        // the total size is not computed; -1 marks it as unknown
        portals.setTotalSize(-1);
        pModelMap.addAttribute("portals", portals);
        return createMarshallingView();
    }

    /**
     * Get the URL with context path of a portal based on its unique name. The context path URL is returned as a HTTP
     * Redirect.
     *
     * @param pPortalName the name to be found in the portal root URL
     * @return The HTTP Redirect to the URL with the context path
     */
    @RequestMapping(value = "/portals/{portalName}", method = RequestMethod.GET, produces = "text/html;charset=UTF-8")
    public String getPortalHtml(@PathVariable("portalName") String pPortalName) throws ItemNotFoundException {
        final String redirectUrl;

        try {
            redirectUrl = portalBusinessProcess.getRedirectUrl(pPortalName);
        } catch (RuntimeException pEx) {
            ControllerExceptionLogger.handle(pEx, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_PORTAL_HTML,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_PORTAL_HTML, LogEvents.ERROR.TRANSACTION_EX_GET_PORTAL_HTML,
                    pPortalName, pEx.getMessage());
            throw pEx;
        }

        // The redirect target is URI-encoded before use, so characters such as spaces in the
        // portal path are escaped in the Location header; a name containing "/" still only forms a
        // path, never a scheme or host, because fromPath treats the whole value as path. Only an
        // absolute landing page address keeps its scheme and host.
        UriComponents redirectUri = (redirectUrl.contains("://") ? UriComponentsBuilder.fromUriString(redirectUrl)
                : UriComponentsBuilder.fromPath(redirectUrl)).build().encode();

        // Logged after encoding, so the debug output shows exactly the value sent to the client.
        LOGGER.debug("Redirect url [" + redirectUri.toString() + "]");

        // The "redirect:" prefix makes Spring MVC answer with an HTTP redirect instead of
        // resolving a view by name.
        return "redirect:" + redirectUri.toString();
    }

    /**
     * Get a portal based on its unique name as XML and an extra parameter
     * indicating if the portal children should be included.
     *
     * @param pPortalName the name to be found
     * @param processChildren an optional parameter indicating if the children
     * of the portal should also be included.
     * @return the portal that was found based on its name
     */
    @RequestMapping(value = "/portals/{portalName}.xml", method = RequestMethod.GET, produces = "application/xml;charset=UTF-8")
    public View getPortalXml(ModelMap pModelMap,
            @PathVariable("portalName") String pPortalName,
            @RequestParam(value = "pc", required = false) Boolean processChildren) throws ItemNotFoundException {
        // When the "pc" parameter is absent, whether children are included comes from the
        // configured default under this key.
        processChildren = getDefaultProcessChildrenValue(processChildren,
                "foundation.portalController.getPortal.processChildren.default");
        final Portal portal;

        try {
            // An unknown portal name surfaces as ItemNotFoundException from the service, which is
            // declared rather than caught here.
            portal = portalBusinessService.getPortal(pPortalName, processChildren);
        } catch (RuntimeException pEx) {
            ControllerExceptionLogger.handle(pEx, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_PORTAL_XML,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_PORTAL_XML, LogEvents.ERROR.TRANSACTION_EX_GET_PORTAL_XML,
                    pPortalName, pEx.getMessage());
            throw pEx;
        }

        pModelMap.addAttribute("portal", portal);

        return createMarshallingView();
    }

    /**
     * Update a portal at the portal URL.
     *
     * @param pPortalName the name of the portal to be updated
     * @param pPortal the portal to be replaced.
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updatePortal(@PathVariable("portalName") String pPortalName,
            @RequestBody Portal pPortal) throws FoundationException {
        try {
            // Updates by name go through the business process, not the service, so the name in the
            // path identifies the portal being replaced even if the body carries another name.
            portalBusinessProcess.updatePortal(pPortalName, pPortal);
        } catch (RuntimeException pEx) {
            ControllerExceptionLogger.handle(pEx, LOGGER, LogEvents.ERROR.HIBERNATE_EX_UPDATE_PORTAL,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_PORTAL, LogEvents.ERROR.TRANSACTION_EX_UPDATE_PORTAL,
                    pPortalName, pEx.getMessage());
            throw pEx;
        }
    }

    /**
     * Update the given portals.
     */
    @RequestMapping(value = "/portals", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updatePortals(@RequestBody Portals pPortals) throws FoundationException {
        try {
            // The whole collection is handed over in one call; any runtime failure is logged once
            // for the batch, not per portal.
            portalBusinessService.updatePortals(pPortals);
        } catch (RuntimeException pEx) {
            ControllerExceptionLogger.handle(pEx, LOGGER, LogEvents.ERROR.HIBERNATE_EX_UPDATE_PORTALS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_PORTALS, LogEvents.ERROR.TRANSACTION_EX_UPDATE_PORTALS,
                    pEx.getMessage());
            throw pEx;
        }
    }

    /**
     * Delete a portal based on its unique name. The query parameter "soft" is no longer supported; requesting a
     * soft delete is rejected.
     *
     * @param pPortalName the name to to be deleted
     * @param pSoftDelete must be "false"; "true" is rejected
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deletePortal(@PathVariable("portalName") String pPortalName,
            @RequestParam(value = "soft", required = false, defaultValue = "false") Boolean pSoftDelete)
            throws FoundationException {
        // The parameter defaults to "false", so a request without "soft" proceeds; any explicit
        // "true" is refused before the business service is touched, and nothing is deleted.
        if (pSoftDelete) {
            throw new FoundationIllegalArgumentException("Soft delete is no longer supported, see API changes.");
        }
        try {
            portalBusinessService.deletePortal(pPortalName);
        }
        catch (RuntimeException pEx) {
            ControllerExceptionLogger.handle(pEx, LOGGER, LogEvents.ERROR.HIBERNATE_EX_DELETE_PORTAL,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_PORTAL, LogEvents.ERROR.TRANSACTION_EX_DELETE_PORTAL,
                    pPortalName, pEx.getMessage());
            throw pEx;
        }

    }

    /**
     * Returns all rights entries of the named portal, wrapped in a Rights container for
     * marshalling.
     */
    @RequestMapping(value = "/portals/{portalName}/rights", method = RequestMethod.GET)
    public View getRightsForPortal(ModelMap model, @PathVariable String portalName) throws ItemNotFoundException {
        final List<Right<? extends Sid>> rights;
        try {
            rights = portalBusinessService.getRightsForItem(portalName);
        } catch (RuntimeException pEx) {
            ControllerExceptionLogger.handle(pEx, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_RIGHTS_PORTAL,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_RIGHTS_PORTAL,
                    LogEvents.ERROR.TRANSACTION_EX_GET_RIGHTS_PORTAL,
                    portalName, pEx.getMessage());

            throw pEx;
        }
        // Rights wraps the list so the marshaller has a single root element to serialise.
        model.put("rights", new Rights(rights));
        return createMarshallingView();
    }

    /**
     * Replaces the rights of the named portal; responds 204 with no body on success.
     */
    @RequestMapping(value = "/portals/{portalName}/rights", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRightsForPortal(@PathVariable String portalName, @RequestBody Rights rights) throws
            FoundationException {
        try {
            portalBusinessProcess.updateRightsForPortal(portalName, rights);
        } catch (FoundationException pEx) {
            // A checked FoundationException skips the error-event logging below but still clears
            // the ACL cache before being rethrown, so a partly applied rights change cannot linger
            // in cached permissions.
            foundationAclService.clearCache();
            throw pEx;
        } catch (RuntimeException pEx) {
            ControllerExceptionLogger.handle(pEx, LOGGER, LogEvents.ERROR.HIBERNATE_EX_UPDATE_RIGHTS_PORTAL,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_PORTAL,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_RIGHTS_PORTAL,
                    portalName, pEx.getMessage());
            // The ACL cache is cleared on both failure paths so entries possibly changed before
            // the failure are reloaded from storage rather than served stale; a successful update
            // leaves the cache as it is.
            foundationAclService.clearCache();
            throw pEx;
        }
    }
}
