/*
 * Serves two PUT endpoints for a portal's containers, and both answer 204 with no body. The reset
 * endpoint passes the portal and container names to the custom container service, and on a runtime
 * failure it logs an event before rethrowing. The update endpoint writes the path's portal and
 * container names onto the request body, lets the icon updater adjust it, and then passes it to
 * the container business process. The constructor hands generic item handling, the marshaller and
 * the configuration to the base controller.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.ContainerBusinessProcess;
import com.galdalor.portal.foundation.business.process.ItemIconUpdater;
import com.galdalor.portal.foundation.business.service.CustomContainerBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.manager.versioning.ControllerExceptionLogger;
import com.galdalor.portal.manager.versioning.ErrorLogEvents;
import com.galdalor.portal.manager.versioning.LoggerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class CustomContainerController extends AbstractBaseItemController<Container> {

    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(CustomContainerController.class);
    private final CustomContainerBusinessService customContainerBusinessService;
    private final ContainerBusinessProcess containerBusinessProcess;
    private final ItemIconUpdater itemIconUpdater;

    // CHECKSTYLE:OFF
    @Autowired
    public CustomContainerController(@Qualifier("pageBusinessService") ItemBusinessService<Container> containerBusinessService, @Qualifier("customContainerBusinessService") CustomContainerBusinessService pCustomContainerBusinessService, @Qualifier("jaxb2Marshaller") Marshaller marshaller, ApplicationConfiguration pApplicationContConfiguration, @Qualifier("containerBusinessProcess") ContainerBusinessProcess pContainerBusinessProcess, ItemIconUpdater itemIconUpdater) {
        // The base controller gets the item service injected under the "pageBusinessService"
        // qualifier, plus the JAXB marshaller and the application configuration; this class keeps
        // only the three collaborators it calls itself.
        super(containerBusinessService, marshaller, pApplicationContConfiguration);
        customContainerBusinessService = pCustomContainerBusinessService;
        containerBusinessProcess = pContainerBusinessProcess;
        this.itemIconUpdater = itemIconUpdater;
    }
    // CHECKSTYLE:ON

    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/portals/{portalName}/containers/{containerName}/reset", method = RequestMethod.PUT)
    public void resetRegularPageToDefault(@PathVariable("portalName") String pPortalName, @PathVariable("containerName") String pContainerName) throws FoundationException {
        try {
            customContainerBusinessService.resetRegularContainerToDefault(pPortalName, pContainerName);
        } catch (RuntimeException e) {
            // Only runtime exceptions are logged here, with the container name, portal name and
            // message as event arguments; a FoundationException passes through unlogged.
            ControllerExceptionLogger.handle(e, LOGGER, ErrorLogEvents.CTRL_EX_REGULAR_CONTAINER_RESET_TO_DEFAULT, pContainerName, pPortalName, e.getMessage());
            // Rethrowing the same exception stops the 204 status from being sent and leaves the
            // error response to Spring.
            throw e;
        }
    }

    @ResponseStatus(HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/bb-admin-api/portals/{portalName}/containers/{containerName}", method = RequestMethod.PUT) // update
    public void updateContainer(@PathVariable("portalName") String pPortalName, @PathVariable("containerName") String pContainerName, @RequestBody Container pContainer) throws FoundationException, DataException, ResourceWriteException {
        LOGGER.debug("updateContainer({},{})", pPortalName, pContainerName);
        // The path values overwrite any name or portal in the body, so a body that names another
        // container still updates the one in the URL.
        pContainer.setContextItemName(pPortalName);
        pContainer.setName(pContainerName);
        // The updater works on the same object that updateItem stores next, so any change it makes
        // is persisted. It runs after the names are set, so it sees the path's identity.
        itemIconUpdater.update(pContainer);
        containerBusinessProcess.updateItem(pPortalName, pContainerName, pContainer);
    }

}
