/*
 * Adds widget endpoints next to the base item controller. One resets a widget to its default
 * through CustomWidgetBusinessService. The other is an admin update that takes the widget's
 * identity from the URL, refreshes its icon and saves it through WidgetBusinessProcess. The reset
 * handler logs runtime failures and rethrows them; the update handler does no such logging.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.ItemIconUpdater;
import com.galdalor.portal.foundation.business.process.WidgetBusinessProcess;
import com.galdalor.portal.foundation.business.service.CustomWidgetBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Widget;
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
public class CustomWidgetController extends AbstractBaseItemController<Widget> {

	private static final StrictLogger LOG = LoggerFactory.PM.logger(CustomWidgetController.class);
    private final WidgetBusinessProcess widgetBusinessProcess;
    private final ItemIconUpdater itemIconUpdater;
	private final CustomWidgetBusinessService customWidgetBusinessService;

 	/**
 	 * The widget service, marshaller and configuration go to AbstractBaseItemController.
 	 * Qualifiers pick the named widget beans, while the configuration and ItemIconUpdater are
 	 * resolved by type.
 	 */
 	@Autowired
	public CustomWidgetController(
			@Qualifier("widgetBusinessService") ItemBusinessService<Widget> widgetBusinessService,
			@Qualifier("customWidgetBusinessService") CustomWidgetBusinessService pCustomWidgetBusinessService,
			@Qualifier("jaxb2Marshaller") Marshaller marshaller,
			@Qualifier("widgetBusinessProcess") WidgetBusinessProcess pWidgetBusinessProcess,
			ApplicationConfiguration pApplicationContConfiguration, ItemIconUpdater itemIconUpdater) {
		super(widgetBusinessService, marshaller, pApplicationContConfiguration);
		this.customWidgetBusinessService = pCustomWidgetBusinessService;
        this.widgetBusinessProcess = pWidgetBusinessProcess;
        this.itemIconUpdater = itemIconUpdater;
    }

	/**
	 * Resets the named widget in the portal to its default through the custom service, and answers
	 * 204 on success.
	 */
	@RequestMapping(value = "/portals/{portalName}/widgets/{widgetName}/reset", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void resetRegularPageToDefault(
			@PathVariable("portalName") final String pPortalName,
			@PathVariable("widgetName") final String pWidgetName)
	throws FoundationException {
        try {
            customWidgetBusinessService.resetRegularWidgetToDefault(
                    pPortalName, pWidgetName);
        } catch (final RuntimeException e) {
            // Only runtime exceptions are logged, with the widget and portal names. Rethrowing
            // keeps the failure visible to the client instead of a 204. A FoundationException
            // passes out unlogged.
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_EX_REGULAR_WIDGET_RESET_TO_DEFAULT,
                    pWidgetName, pPortalName, e.getMessage());
            throw e;
        }
	}


    /**
     * Updates the widget named in the URL with the body and answers 204. This mirrors the page
     * update in CustomPageController.
     */
    @RequestMapping(value = "/bb-admin-api/portals/{portalName}/widgets/{widgetName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateWidget(
            @PathVariable("portalName") String pPortalName,
            @PathVariable("widgetName") String pWidgetName,
            @RequestBody Widget pWidget
    ) throws FoundationException, ResourceWriteException, DataException {
        LOG.debug("updateWidget({},{})", pPortalName, pWidgetName);
        // The path values overwrite the body's name and context item name, so the URL, not the
        // body, decides which widget is stored.
        pWidget.setName(pWidgetName);
        pWidget.setContextItemName(pPortalName);
        // The icon update runs before the save, so any change it makes to pWidget is part of what
        // updateItem receives.
        itemIconUpdater.update(pWidget);
        widgetBusinessProcess.updateItem(pPortalName, pWidgetName, pWidget);
    }

}
