package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.WidgetBusinessProcess;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.domain.model.Widgets;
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

/**
 * REST controller for widgets within a portal. Reads and rights lookups go through the item
 * business service inherited from AbstractBaseItemController. Create, update and delete go through
 * WidgetBusinessProcess.
 */
@Controller
public class WidgetController extends AbstractBaseItemController<Widget> {

    /**
     * Shared by every request; the logger is obtained once for the class.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS
        .logger(WidgetController.class);
    private final WidgetBusinessProcess widgetBusinessProcess;

    /**
     * Field-injected, unlike the constructor dependencies. It is used only to clear the ACL cache
     * after a failed rights update.
     */
    @Autowired
    @Qualifier("FoundationAclService")
    private FoundationAclService foundationAclService;

    @Autowired
    public WidgetController(
            @Qualifier("widgetBusinessService")
            ItemBusinessService < Widget > widgetBusinessService,
            @Qualifier("widgetBusinessProcess")
            WidgetBusinessProcess pWidgetBusinessProcess,
            @Qualifier("jaxb2Marshaller") Marshaller marshaller,
            ApplicationConfiguration pApplicationConfiguration) {

        // The base class keeps the widget service, which getItemBusinessService and the *Internal
        // helpers use.
        super(widgetBusinessService, marshaller, pApplicationConfiguration);
        widgetBusinessProcess = pWidgetBusinessProcess;
    }

    /**
     * Will be used for creating a new widget and assigning it to the
     * <code>Portal</code>.
     *
     * @param pPortalName Portal Name
     * @param pWidget   the new Widget that has to be created
     * @return Holds the HTTP status code and the created widget datastructure.
     * @throws FoundationException          when the widget cannot be created
     */
    @RequestMapping(value = "/portals/{portalName}/widgets", method = RequestMethod.POST)
    public ResponseEntity<Widget> createWidget(
            @PathVariable(value = "portalName") final String pPortalName,
            @RequestBody final Widget pWidget) throws FoundationException {

        // The path prefix and name are captured before creation, so the location uses the name as
        // submitted.
        String redirectPath = "/portals/" + pPortalName + "/widgets/";
        String itemName = pWidget.getName();

        try {
            widgetBusinessProcess.createItem(pPortalName, pWidget);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_CREATE_WIDGET,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_WIDGET,
                LogEvents.ERROR.TRANSACTION_EX_CREATE_WIDGET,
                pWidget.getName(), pPortalName, e.getMessage());
            throw e;
        }

        // For example, portal "p1" and widget "w1" give "/portals/p1/widgets/w1".
        redirectPath += itemName;

        return super.buildResponseEntity(pWidget, redirectPath, HttpStatus.CREATED);
    }

    /**
     * Will be used to retrieve all the <code>Widget</code> assigned to a <code>Portal</code>.
     *
     * @param pModelMap   the data model map
     * @param pPortalName Name of the portal.
     * @return This will return all the widgets assigned to the portal.
     * @throws ItemNotFoundException No item exist for specified id exception
     */
    @RequestMapping(value = "/portals/{portalName}/widgets", method = RequestMethod.GET)
    public View getWidgets(ModelMap pModelMap,
                           @PathVariable(value = "portalName") final String pPortalName,
                           @RequestParam(value = "s", required = false) final SorterDefinition[] pSorterDefinitions,
                           @RequestParam(value = "f", required = false) final FilterDefinition[] pFilterDefinitions,
                           @RequestParam(value = "of", required = false) Integer pOffset,
                           @RequestParam(value = "ps", required = false) final Integer pPageSizeParam,
                           @RequestParam(value = "depth", required = false) final Integer pDepth)
        throws ItemNotFoundException {
        // Each missing paging value takes its configured default. Only the page size is then
        // limited by a configured maximum.
        pOffset = getDefault(pOffset,
            "foundation.widgetController.getWidgets.offset.default");
        Integer pageSize = getDefault(pPageSizeParam,
            "foundation.widgetController.getWidgets.pageSize.default");
        // The page size is checked against the configured maximum only after the default is
        // applied, so the default is also subject to the cap.
        pageSize = determineMaxResultSize(pageSize,
            "foundation.widgetController.getWidgets.pageSize.maxResultSize");
        // The depth is passed to getItemsInternal and controls how much of each widget's structure
        // is loaded.
        Integer depth = getDefault(pDepth,
            "foundation.widgetController.getWidgets.depth.default");

        List<Widget> widgetList = null;
        try {
            widgetList = getItemsInternal(pPortalName,
                pSorterDefinitions, pFilterDefinitions, pOffset, pageSize,
                depth);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_GET_WIDGETS,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_WIDGETS,
                LogEvents.ERROR.TRANSACTION_EX_GET_WIDGETS,
                pPortalName,
                e.getMessage());
            throw e;
        }

        /*
         * The total count is not computed; <tt>-1</tt> marks it as unknown.
         */
        final Widgets widgets = new Widgets(widgetList);
        // Set after construction, which replaces whatever total the Widgets constructor may have
        // derived from the list.
        widgets.setTotalSize(-1);
        // Rendered by the marshalling view under the key "widgets".
        pModelMap.addAttribute("widgets", widgets);
        return createMarshallingView();
    }

    /**
     * Will be used for retrieving the <code>Widget</code> attributes.
     *
     * @param pModelMap    model map
     * @param pPortalName  portal name
     * @param pWidgetName  widget name
     * @return the device specific view name for the widget.
     * @throws ItemNotFoundException No item exist for specified id exception
     */
    @RequestMapping(value = "/portals/{portalName}/widgets/{widgetName}", method = RequestMethod.GET)
    public String getWidget(final ModelMap pModelMap,
                            @PathVariable(value = "portalName") final String pPortalName,
                            @PathVariable(value = "widgetName") final String pWidgetName)
        throws ItemNotFoundException {
        Widget widget = null;
        try {
            // The false argument is passed to getItem as given. It is the same call the rights
            // methods reach through getItemBusinessService.
            widget = super.getItemBusinessService().getItem(
                pPortalName, pWidgetName, false);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_GET_WIDGET,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_WIDGET,
                LogEvents.ERROR.TRANSACTION_EX_GET_WIDGET, pWidgetName,
                pPortalName, e.getMessage());
            throw e;
        }

        // The widget is stored under the generic key "item", which the device-specific view reads.
        pModelMap.addAttribute("item", widget);
        // Returns a view name rather than a View, so Spring resolves the template chosen for the
        // widget.
        return getDeviceSpecificViewNameFromItem(widget);

    }

    /**
     * Will be used for updating a <code>Widget</code> attributes.
     *
     * @param pPortalName the portal name
     * @param pWidgetName the widget name
     * @param pWidget     {@link Widget}
     * @throws FoundationException   the {@link FoundationException}
     */
    @RequestMapping(value = "/portals/{portalName}/widgets/{widgetName}", method = RequestMethod.PUT)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void updateWidget(
            @PathVariable(value = "portalName") final String pPortalName,
            @PathVariable(value = "widgetName") final String pWidgetName,
            @RequestBody final Widget pWidget) throws FoundationException {
        try {
            widgetBusinessProcess.updateItem(pPortalName, pWidgetName, pWidget);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_UPDATE_WIDGET,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_WIDGET,
                LogEvents.ERROR.TRANSACTION_EX_UPDATE_WIDGET,
                pWidgetName, pPortalName, e.getMessage());
            throw e;
        }

    }

    /**
     * Will be used for updating several <code>Widget</code>s at once.
     *
     * @param pPortalName the portal name
     * @param pWidgets    {@link Widgets}
     * @throws FoundationException   the {@link FoundationException}
     * @see com.galdalor.portal.foundation.domain.model.Widgets
     */
    @RequestMapping(value = "/portals/{portalName}/widgets", method = RequestMethod.PUT)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void updateWidgets(
            @PathVariable(value = "portalName") final String pPortalName,
            @RequestBody final Widgets pWidgets) throws FoundationException {
        try {
            // Every widget in the batch is updated through the base-class helper. Only a
            // RuntimeException gets the batch-update log events.
            updateItemsInternal(pPortalName, pWidgets);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_UPDATE_WIDGETS,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_WIDGETS,
                LogEvents.ERROR.TRANSACTION_EX_UPDATE_WIDGETS, pPortalName,
                e.getMessage());
            throw e;
        }
    }

    /**
     * Will be used for deleting the <code>Widget</code> from a <code>Portal</code>.
     *
     * @param pPortalName portal name
     * @param pWidgetName widget name
     * @param softDelete  soft delete is no longer supported; <code>true</code>
     *                    is rejected
     * @exception FoundationException when soft delete is requested or the
     *                                widget cannot be deleted
     */
    @RequestMapping(value = "/portals/{portalName}/widgets/{widgetName}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteWidget(
            @PathVariable(value = "portalName") final String pPortalName,
            @PathVariable(value = "widgetName") final String pWidgetName,
            @RequestParam(value = "soft", required = false, defaultValue = "false") Boolean softDelete)
        throws FoundationException {

        // The Boolean unboxes safely because defaultValue makes Spring supply false when "soft" is
        // absent. True is rejected before anything is deleted.
        if (softDelete) {
            throw new FoundationIllegalArgumentException(
                "Soft delete is no longer supported, see API changes.");
        }

        try {
            widgetBusinessProcess.deleteItem(pPortalName, pWidgetName);
        } catch (RuntimeException e) {
            // A debug line naming the widget and portal is written in addition to the structured
            // error event.
            LOGGER.debug(
                "Error deleting widget with name: {} from portal {}",
                pWidgetName, pPortalName);
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_DELETE_WIDGET,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_WIDGET,
                LogEvents.ERROR.TRANSACTION_EX_DELETE_WIDGET, pWidgetName,
                pPortalName, e.getMessage());
            throw e;
        }
    }

    /**
     * Get the rights of a widget
     *
     * @param model
     * @param portalName
     * @param itemName
     * @return the view rendering the rights
     * @throws ItemNotFoundException No item exist for specified id exception
     */
    @RequestMapping(value = "/portals/{portalName}/widgets/{itemName}/rights", method = RequestMethod.GET)
    public View getRightsForItem(ModelMap model,
                                 @PathVariable String portalName,
                                 @PathVariable String itemName)
        throws ItemNotFoundException {

        List<Right<? extends Sid>> rights = null;
        try {
            // The service result is wrapped without a null check.
            rights = super.getItemBusinessService().getRightsForItem(portalName,
                itemName);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_GET_RIGHTS_WIDGET,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_RIGHTS_WIDGET,
                LogEvents.ERROR.TRANSACTION_EX_GET_RIGHTS_WIDGET, itemName,
                portalName, e.getMessage());
            throw e;
        }

        // Rendered by the marshalling view under the key "rights".
        model.put("rights", new Rights(rights));
        return createMarshallingView();
    }

    /**
     * Assign rights to a widget
     *
     * @param portalName
     * @param itemName
     * @param rights
     * @throws FoundationException   the {@link FoundationException}
     */
    @RequestMapping(value = "/portals/{portalName}/widgets/{itemName}/rights", method = RequestMethod.PUT)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void updateRightsForPortal(@PathVariable String portalName,
                                      @PathVariable String itemName, @RequestBody Rights rights)
        throws FoundationException {
        try {
            // Both failure paths clear the ACL cache before rethrowing, so that permissions cached
            // before the failed update are not served afterwards.
            super.getItemBusinessService()
                .updateRightsForItem(portalName, itemName, rights);
        } catch (FoundationException e) {
            // Checked exceptions skip the structured logging but still clear the cache.
            foundationAclService.clearCache();
            throw e;
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER,
                LogEvents.ERROR.HIBERNATE_EX_UPDATE_RIGHTS_WIDGET,
                LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_WIDGET,
                LogEvents.ERROR.TRANSACTION_EX_UPDATE_RIGHTS_WIDGET,
                itemName, portalName, e.getMessage());
            // The cache is cleared only after logging, and the original exception is then
            // rethrown.
            foundationAclService.clearCache();
            throw e;
        }
    }
}
