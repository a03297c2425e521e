/*
 * Exposes the containers of a portal as REST resources: create, list, read, update one or many,
 * delete, and read or replace their access rights. Create, single update and delete go through
 * ContainerBusinessProcess, while reads, bulk update and rights go through the item business
 * service and helpers held by the generic base class. Each handler calls its service and, on a
 * RuntimeException, hands it to ControllerExceptionLogger with three error events for that
 * operation plus message arguments, then rethrows the same exception. Read handlers fill the
 * ModelMap and return a view or view name, while write handlers answer with 201 or 204.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.ContainerBusinessProcess;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.Containers;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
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

@Controller
public class ContainerController extends AbstractBaseItemController<Container> {

    /**
     * One static logger shared by all handlers; it is passed to ControllerExceptionLogger so
     * failures are logged against this class.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ContainerController.class);

    /**
     * Used for create, single update and delete; the item business service passed to the base
     * constructor serves reads, bulk updates and rights.
     */
    private final ContainerBusinessProcess containerBusinessProcess;

    /**
     * Field-injected, unlike the constructor-injected collaborators; it is only used to clear the
     * ACL cache when a rights update fails.
     */
    @Autowired
    @Qualifier("FoundationAclService")
    private FoundationAclService foundationAclService;

    @Autowired
    public ContainerController(@Qualifier("containerBusinessService") ItemBusinessService<Container> containerBusinessService,
            @Qualifier("containerBusinessProcess") ContainerBusinessProcess pContainerBusinessProcess,
            @Qualifier("jaxb2Marshaller") Marshaller marshaller,
            ApplicationConfiguration pApplicationConfiguration) {
        super(containerBusinessService, marshaller, pApplicationConfiguration);
        this.containerBusinessProcess = pContainerBusinessProcess;
    }

    @RequestMapping(value = "/portals/{portalName}/containers",
            method = RequestMethod.POST)
    public ResponseEntity<Container> createContainer(@PathVariable("portalName") String pPortalName,
            @RequestBody Container pContainer)
                    throws FoundationException {
        // Base path of the returned location; for portal "p1" and container "c1" it becomes
        // "/portals/p1/containers/c1" once the name is appended below.
        String redirectPath = "/portals/" + pPortalName + "/containers/";
        // The name is read before createItem runs, so the location uses the name as received in
        // the request body.
        String itemName = pContainer.getName();

        try {
            containerBusinessProcess.createItem(pPortalName, pContainer);
        } catch (RuntimeException e) {
            // The three LogEvents constants are the persistence, ACL data-access and transaction
            // error events for this operation; they are followed by the container name, portal
            // name and exception message as log arguments.
            ControllerExceptionLogger.handle(e, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_CREATE_CONTAINER, LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_CONTAINER,
                    LogEvents.ERROR.TRANSACTION_EX_CREATE_CONTAINER, pContainer.getName(), pPortalName,
                    e.getMessage());
            // Rethrown unchanged after logging, so the framework's error handling still sees the
            // original exception and no response entity is built.
            throw e;
        }
        redirectPath = redirectPath + itemName;
        // Only reached when createItem returned normally; the response carries the container as
        // body, the location path and status 201.
        return super.buildResponseEntity(pContainer, redirectPath, HttpStatus.CREATED);
    }

    @RequestMapping(value = {
            "/portals/{portalName}/containers"
            },
            method = RequestMethod.GET)
    public View getContainers(
            ModelMap pModelMap,
            @PathVariable("portalName") String pPortalName,
            @RequestParam(value = "s", required = false) SorterDefinition[] pSorterDefinitions,
            @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
            @RequestParam(value = "of", required = false) Integer pOffset,
            @RequestParam(value = "ps", required = false) Integer pPageSize,
            @RequestParam(value = "depth", required = false) Integer pDepth)
                    throws ItemNotFoundException {
        // Each missing optional parameter is replaced by a default read from the application
        // configuration under the given key, so a request with no query string still gets an
        // offset, page size and depth.
        Integer offset = getDefault(pOffset, "foundation.containerController.getContainers.offset.default");
        Integer pageSize = getDefault(pPageSize, "foundation.containerController.getContainers.pageSize.default");
        // The limit is applied after the default, so both a client-supplied ps and the configured
        // default page size go through the maxResultSize check.
        pageSize = determineMaxResultSize(pageSize,
                "foundation.containerController.getContainers.pageSize.maxResultSize");
        Integer depth = getDefault(pDepth, "foundation.containerController.getContainers.depth.default");

        List<Container> containerList;
        try {
            // Sorters and filters are passed through as given and are null when s or f are absent
            // from the query string.
            containerList = getItemsInternal(pPortalName, pSorterDefinitions, pFilterDefinitions,
                    offset,
                    pageSize, depth);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_CONTAINERS,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_CONTAINERS, LogEvents.ERROR.TRANSACTION_EX_GET_CONTAINERS,
                    pPortalName,
                    e.getMessage());
            throw e;
        }

        Containers containers = new Containers(containerList);
        // totalSize is set to -1, not to the number of entries in containerList, so clients cannot
        // read it as the size of this page.
        containers.setTotalSize(-1);
        pModelMap.addAttribute("containers", containers);

        return createMarshallingView();
    }

    @RequestMapping(value = {
            "/portals/{portalName}/containers/{containerName}"
            },
            method = RequestMethod.GET)
    public String getContainer(ModelMap pModel,
            @PathVariable("portalName") String pPortalName,
            @PathVariable("containerName") String pContainerName,
            @RequestParam(value = "pc", required = false) Boolean pProcessChildren)
                    throws ItemNotFoundException {

        // A missing pc flag falls back to the configured processChildren default, and the resolved
        // value is passed to getItem as its third argument.
        Boolean processChildren = getDefaultProcessChildrenValue(
                pProcessChildren, "foundation.containerController.getContainer.processChildren.default");

        Container container;
        try {
            container = super.getItemBusinessService().getItem(pPortalName, pContainerName, processChildren);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_CONTAINER,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_CONTAINER, LogEvents.ERROR.TRANSACTION_EX_GET_CONTAINER,
                    pContainerName, pPortalName,
                    e.getMessage());
            throw e;
        }

        // The container is exposed under the generic key "item", and the view name is chosen from
        // the container by the base class helper instead of being fixed here.
        pModel.addAttribute("item", container);
        return getDeviceSpecificViewNameFromItem(container);
    }

    @RequestMapping(value = {
            "/portals/{portalName}/containers"
            },
            method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateContainers(
            @PathVariable("portalName") String pPortalName,
            @RequestBody Containers pContainers) throws FoundationException {
        try {
            // Bulk update goes through the base class helper with the whole Containers body, not
            // through containerBusinessProcess as the single-item update does.
            updateItemsInternal(pPortalName, pContainers);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_CONTAINERS, LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_CONTAINERS, LogEvents.ERROR.TRANSACTION_EX_UPDATE_CONTAINERS,
                    pPortalName, e.getMessage());
            throw e;
        }

    }

    @RequestMapping(value = {
            "/portals/{portalName}/containers/{containerName}"
            },
            method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateContainer(@PathVariable("portalName") String pPortalName,
            @PathVariable("containerName") String pContainerName,
            @RequestBody Container pContainer) throws FoundationException {
        try {
            // The path name and the body are passed separately; this handler does not compare the
            // body's name with pContainerName.
            containerBusinessProcess.updateItem(pPortalName, pContainerName, pContainer);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                    LogEvents.ERROR.HIBERNATE_EX_UPDATE_CONTAINER, LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_CONTAINER,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_CONTAINER, pContainerName, pPortalName, e.getMessage());
            throw e;
        }
    }

    @RequestMapping(value = {
            "/portals/{portalName}/containers/{containerName}"
            },
            method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteContainer(
            @PathVariable("portalName") String pPortalName,
            @PathVariable("containerName") String pContainerName,
            @RequestParam(value = "overrule", required = false, defaultValue = "true") Boolean softDelete)
                    throws FoundationException {
        try {
            // Deletion is keyed only by the portal and container names from the path.
            containerBusinessProcess.deleteItem(pPortalName, pContainerName);
        } catch (RuntimeException e) {
            // A debug line naming the container and portal is written before the shared error
            // logging, so both appear when debug logging is enabled.
            LOGGER.debug("Error deleting container with name: {} from portal {}", pContainerName, pPortalName);

            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_DELETE_CONTAINER,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_CONTAINER, LogEvents.ERROR.TRANSACTION_EX_DELETE_CONTAINER,
                    pContainerName, pPortalName,
                    e.getMessage());
            throw e;
        }
    }

    @RequestMapping(value = "/portals/{portalName}/containers/{containerName}/rights",
            method = RequestMethod.GET)
    public View getRightsForItem(ModelMap model, @PathVariable String portalName, @PathVariable String containerName)
            throws ItemNotFoundException {
        List<Right<? extends Sid>> rights;
        try {
            // On success the list is wrapped in a Rights object before it goes into the model, so
            // the view receives a single object under "rights".
            rights = super.getItemBusinessService().getRightsForItem(portalName, containerName);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_GET_RIGHTS_CONTAINER,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_RIGHTS_CONTAINER, LogEvents.ERROR.TRANSACTION_EX_GET_RIGHTS_CONTAINER,
                    containerName, portalName, e.getMessage());
            throw e;
        }
        model.put("rights", new Rights(rights));
        return createMarshallingView();
    }

    @RequestMapping(value = "/portals/{portalName}/containers/{containerName}/rights",
            method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRightsForPortal(@PathVariable String portalName, @PathVariable String containerName, @RequestBody Rights rights)
            throws FoundationException {
        try {
            super.getItemBusinessService().updateRightsForItem(portalName, containerName, rights);
        } catch (FoundationException e) {
            // A checked FoundationException is not logged here, but the ACL cache is still cleared
            // before it is rethrown, as on the runtime-failure path.
            foundationAclService.clearCache();
            throw e;
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_UPDATE_RIGHTS_CONTAINER,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_CONTAINER,
                    LogEvents.ERROR.TRANSACTION_EX_UPDATE_RIGHTS_CONTAINER, containerName, portalName, e.getMessage());
            // The cache is cleared after logging on every runtime failure; a successful update
            // returns without clearing it in this method.
            foundationAclService.clearCache();
            throw e;
        }
    }
}
