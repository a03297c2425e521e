/*
 * Exposes REST endpoints for page work that goes beyond the base item controller: swapping the
 * master page a page extends, resetting a page, converting between targeting and regular pages,
 * and creating, updating and deleting master pages. Most handlers take the portal and page names
 * from the URL and hand the work to CustomPageBusinessProcess. updatePage instead runs
 * ItemIconUpdater and then PageBusinessProcess. Handlers wrapped in try/catch log runtime failures
 * with an error event and the request names, then rethrow the same exception. Create handlers put
 * the resulting link into the model and return the inherited marshalling view.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.CustomPageBusinessProcess;
import com.galdalor.portal.foundation.business.process.ItemIconUpdater;
import com.galdalor.portal.foundation.business.process.PageBusinessProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.manager.versioning.ControllerExceptionLogger;
import com.galdalor.portal.manager.versioning.ErrorLogEvents;
import com.galdalor.portal.manager.versioning.LoggerFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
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

@Controller
public class CustomPageController extends AbstractBaseItemController<Page> {

	/**
	 * One logger shared by all handlers; it is passed to ControllerExceptionLogger so that
	 * failures are recorded under this class.
	 */
	private static final StrictLogger LOG = LoggerFactory.PM
			.logger(CustomPageController.class);
	private final CustomPageBusinessProcess customPageBusinessProcess;
	private final PageBusinessProcess pageBusinessProcess;
    private final ItemIconUpdater itemIconUpdater;

    /**
     * Qualifiers select the named beans for the page service, the custom process, the JAXB2
     * marshaller and the page process. The configuration and ItemIconUpdater are resolved by type.
     */
    @Autowired
	public CustomPageController(
			@Qualifier("pageBusinessService") ItemBusinessService<Page> pageBusinessService,
			@Qualifier("customPageBusinessProcess") CustomPageBusinessProcess pCustomPageBusinessProcess,
			@Qualifier("jaxb2Marshaller") Marshaller marshaller,
			@Qualifier("pageBusinessProcess") PageBusinessProcess pPageBusinessProcess,
			ApplicationConfiguration pApplicationContConfiguration, ItemIconUpdater itemIconUpdater) {
		// The base class receives the page service, the marshaller and the configuration. This
		// class keeps only the three collaborators it calls directly.
		super(pageBusinessService, marshaller, pApplicationContConfiguration);
		this.customPageBusinessProcess = pCustomPageBusinessProcess;
		this.pageBusinessProcess = pPageBusinessProcess;
		this.itemIconUpdater = itemIconUpdater;
	}

	/**
	 * Replaces the item that the page extends with the page sent in the body, and answers 204 with
	 * no body on success.
	 */
	@RequestMapping(value = "/portals/{portalName}/pages/{pageName}/swapextensions", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void swapMasterPage(@PathVariable("portalName") String pPortalName,
			@PathVariable("pageName") String pPageName,
			@RequestBody Page pNewExtendedItem) throws FoundationException {
        try {
            customPageBusinessProcess.swapExtensions(
                    pPortalName, pPageName, pNewExtendedItem);
        } catch (final RuntimeException e) {
            // Only runtime exceptions reach this block; a FoundationException from the process
            // passes out without this log. The log call reads pNewExtendedItem.getName(), so it
            // relies on a body having been bound.
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_SWAPPING_MASTERPAGE,
                    pPageName, pPortalName, pNewExtendedItem.getName(),
                    e.getMessage());
            // Rethrowing the same exception lets the failure reach the client. Swallowing it would
            // make the request answer 204 even though the swap failed.
            throw e;
        }
	}

	/**
	 * Resets the named page in the portal through the custom process, and answers 204 on success.
	 */
	@RequestMapping(value = "/portals/{portalName}/pages/{pageName}/reset", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void resetRegularPageToDefault(
			@PathVariable("portalName") String pPortalName,
			@PathVariable("pageName") String pPageName)
			throws FoundationException {
        try {
            customPageBusinessProcess.resetRegularPageToDefault(pPortalName,
                    pPageName);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_EX_REGULAR_PAGE_RESET_TO_DEFAULT,
                    pPageName, pPortalName, e.getMessage());
            throw e;
        }
	}

	/**
	 * targetingchild is a required request parameter by default, so a request without it is
	 * rejected before this method runs. Its value is passed to the process as the container name.
	 */
	@RequestMapping(value = "/portals/{portalName}/converttotargeting/{pageName}", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void convertToTargeting(
			@PathVariable("portalName") String pPortalName,
			@PathVariable("pageName") String pPageName,
			@RequestParam("targetingchild") String pContainerName)
			throws FoundationException {
        try {
            customPageBusinessProcess.convertToTargetingPage(pPortalName,
                    pPageName, pContainerName);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_CONVERTING_TO_TARGETING,
                    pPageName, pPortalName, e.getMessage());
            throw e;
        }
	}

	/**
	 * This is the reverse of convertToTargeting: it takes the same required targetingchild
	 * parameter and passes it as the container name.
	 */
	@RequestMapping(value = "/portals/{portalName}/converttoregular/{pageName}", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void convertToRegularPage(
			@PathVariable("portalName") String pPortalName,
			@PathVariable("pageName") String pPageName,
			@RequestParam("targetingchild") String pContainerName)
			throws FoundationException {
        try {
            customPageBusinessProcess.convertToRegularPage(pPortalName, pPageName, pContainerName);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_CONVERTING_TO_REGULAR,
                    pPageName, pPortalName, e.getMessage());
            throw e;
        }
	}

	/**
	 * This route has no portal segment, so the literal "[BBHOST]" is passed as the portal name.
	 * The same literal is logged as the portal if the delete fails.
	 */
	@RequestMapping(value = "/masterpages/{pageName}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteMasterPage(
			@PathVariable("pageName") String pageName) throws FoundationException {
        try {
            customPageBusinessProcess.deleteMasterPage("[BBHOST]", pageName);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_DELETE_MASTER_PAGE, pageName,
                    "[BBHOST]", e.getMessage());
            throw e;
        }
	}

	/**
	 * Deletes the master page from the portal given in the path, instead of using the fixed
	 * "[BBHOST]" context of the overload above.
	 */
	@RequestMapping(value = "/portals/{portalName}/masterpages/{pageName}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)	
	public void deleteMasterPage(
			@PathVariable("portalName") String portalName,
			@PathVariable("pageName") String pageName) throws FoundationException {
        try {
            customPageBusinessProcess.deleteMasterPage(portalName, pageName);
        } catch (final RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOG, ErrorLogEvents.CTRL_DB_EX_DELETE_MASTER_PAGE, pageName, portalName,
                    e.getMessage());
            throw e;
        }			
	}
	
	/**
	 * The process is never called when extendedItemName is null, empty or whitespace only; for
	 * example "  " fails isBlank. On success the link is stored under "link" and rendered by the
	 * marshalling view with status 201.
	 */
	@RequestMapping(value = "/portals/{portalName}/masterpages", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)	
	public View createMasterPage(ModelMap modelMap,
			@PathVariable("portalName") String pPortalName,
			@RequestBody Page masterPage) throws FoundationException {		
        if (StringUtils.isBlank(masterPage.getExtendedItemName())) {
            throw new FoundationDataException(
                    "extendedItemName must not be missing");
        }
	    final Link link = customPageBusinessProcess.createMasterPage(
				pPortalName, masterPage);				    		
		
	    modelMap.addAttribute("link", link);
	    
	    return createMarshallingView();
	}

	/**
	 * Accepts a catalog wrapper instead of a bare page. Exactly one item is allowed, so both zero
	 * and two items give FoundationDataException. Only PAGE items are created; any other type
	 * raises IllegalArgumentException. Unlike createMasterPage, this route does not check
	 * extendedItemName.
	 */
	@RequestMapping(value = "/portals/{portalName}/masterpages/extend", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	public View createCatalogItems(ModelMap modelMap,
			@PathVariable("portalName") String pPortalName,
			@RequestBody Catalog pCatalog) throws FoundationException {

		List<Item> items = pCatalog.getItems();
		if (items.size() != 1) {
			throw new FoundationDataException(
					"Only 1 master page can be extended at a time");
		}
		Item page = items.get(0);
		ItemType itemType = page.getItemType();
		if (ItemType.PAGE == itemType) {
			Link link = customPageBusinessProcess.createMasterPage(
					pPortalName, (Page)page);
			modelMap.addAttribute("link", link);
		} else {
			throw new IllegalArgumentException("Item of type: " + itemType + " cannot use this endpoint");
		}
		return createMarshallingView();
	}

	/**
	 * Applies the same blank extendedItemName check as createMasterPage, then updates the page
	 * named in the URL. This handler has no runtime failure logging.
	 */
	@RequestMapping(value = "/portals/{portalName}/masterpages/{pageName}", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateMasterPage(@PathVariable("portalName") String pPortalName,
			@PathVariable("pageName") String pPageName,
			@RequestBody Page masterPage) throws FoundationException {
        if (StringUtils.isBlank(masterPage.getExtendedItemName())) {
            throw new FoundationDataException(
                    "extendedItemName must not be missing");
        }
		customPageBusinessProcess.updateMasterPage(pPortalName, pPageName, masterPage);
	}

	/**
	 * Logs the call at debug level, then acts on the body page for the portal and page named in
	 * the URL.
	 */
	@RequestMapping(value="/bb-admin-api/portals/{portalName}/pages/{pageName}", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updatePage(@PathVariable("portalName") String pPortalName,
			@PathVariable("pageName") String pPageName,
			@RequestBody Page pPage) throws FoundationException, ResourceWriteException, DataException {
		LOG.debug("updatePage({}/{})",pPortalName,pPageName);
		// The URL values overwrite the body's context item name and name, so the path, not the
		// body, decides which page is stored.
		pPage.setContextItemName(pPortalName);
        pPage.setName(pPageName);
        // The icon update runs before the save, so any change it makes to pPage is part of what
        // PageBusinessProcess receives.
        itemIconUpdater.update(pPage);
        pageBusinessProcess.updatePageItem(pPortalName, pPageName, pPage);
	}

}
