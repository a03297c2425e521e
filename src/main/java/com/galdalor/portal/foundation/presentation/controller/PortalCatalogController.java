/*
 * Serves a portal's catalog over HTTP: listing items and tags, fetching one item, creating items,
 * updating one item, and deleting one or many. Each handler resolves optional paging parameters
 * through the base class configuration lookups and delegates to the catalog business process. Read
 * handlers put the result in the model under a fixed key and return a marshalling view. Any
 * RuntimeException from the business process goes to ControllerExceptionLogger with three
 * handler-specific event codes plus the request identifiers, and is then rethrown unchanged so the
 * caller still sees the failure. The only instance state is the business process reference,
 * assigned once in the constructor.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.PortalCatalogBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Catalog;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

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
 * A class to manage portal based catalogs
 * 
 */

@Controller("portalCatalogController")
public class PortalCatalogController extends AbstractBaseController {

    private static final StrictLogger LOGGER = 
	    LoggerFactory.PS.logger(PortalCatalogController.class);
    
    /**
     * Final and set only in the constructor, so every request thread shares the same collaborator
     * and the controller keeps no per-request state.
     */
    private final PortalCatalogBusinessProcess portalCatalogBusinessProcess;

    @Autowired
    public PortalCatalogController(
	    @Qualifier("portalCatalogBusinessProcess") final PortalCatalogBusinessProcess pPortalCatalogBusinessProcess,
	    @Qualifier("jaxb2Marshaller") Marshaller pMarshaller,
	    ApplicationConfiguration pApplicationConfiguration) {

	// The base class keeps the marshaller and configuration; createMarshallingView, getDefault,
	// determineMaxResultSize and buildResponseEntity below depend on them.
	super(pMarshaller, pApplicationConfiguration);
	portalCatalogBusinessProcess = pPortalCatalogBusinessProcess;
    }

    /**
     * Get a list of items for a given portal
     */
    @RequestMapping(value = "/portals/{portalName}/catalog", method = RequestMethod.GET)
    public View getCatalogItems(ModelMap pModelMap,
	    @PathVariable("portalName") String pPortalName,
	    @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
	    @RequestParam(value = "s", required = false) SorterDefinition[] pSorterDefinitions,
	    @RequestParam(value = "of", required = false) Integer pOffset,
	    @RequestParam(value = "ps", required = false) Integer pPageSize)
	    throws FoundationException, UnsupportedEncodingException {

	// An absent "of" parameter arrives as null and is replaced by the value configured under this
	// key.
	final Integer offset =
	    getDefault(pOffset,
		"foundation.serverCatalog.offset.default");

	Integer pageSize =
	    getDefault(pPageSize,
		"foundation.serverCatalog.pageSize.default");
	// The already defaulted size is passed here rather than the raw parameter, so a request
	// without "ps" still goes through the configured maximum-size check.
	pageSize =
	    determineMaxResultSize(pageSize,
		    "foundation.serverCatalog.pageSize.maxResultSize");

	// Paging travels inside the Filter together with the filter definitions. Null definition
	// arrays from absent "f" or "s" parameters are handed on as they are.
	final Filter filter = new Filter(pFilterDefinitions, offset, pageSize);
	final Sorter sorter = new Sorter(pSorterDefinitions);

	final Catalog catalog = new Catalog();
	List<Item> items;
	try {
	    // Only this handler URL-decodes the portal name as UTF-8 before the lookup, which is why
	    // the method declares UnsupportedEncodingException. The other handlers pass the path
	    // variable as received.
	    items =
		portalCatalogBusinessProcess.getPortalCatalogItems(
		    URLDecoder.decode(pPortalName, "UTF-8"), filter, sorter);
	} catch (RuntimeException e) {
	    // The log entry records the portal name as received, not the decoded form used in the
	    // lookup.
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_GET_PORTALCATALOG_ITEMS,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_PORTALCATALOG_ITEMS,
		    LogEvents.ERROR.TRANSACTION_EX_GET_PORTALCATALOG_ITEMS,
		    pPortalName, e.getMessage());
	    throw e;
	}

	// The returned items are copied into a fresh Catalog so the marshaller has a single root
	// object. An empty result yields an empty catalog rather than an error.
	catalog.addAll(items);
	pModelMap.addAttribute("catalog", catalog);

	return createMarshallingView();
    }

    /**
     * Get a specific item from a portal's catalog
     */
    @RequestMapping(value = "/portals/{portalName}/catalog/{itemName}", method = RequestMethod.GET)
    public View getCatalogItem(ModelMap pModelMap,
	    @PathVariable("portalName") String pPortalName,
	    @PathVariable("itemName") String pItemName)
	    throws FoundationException {

	Item item;
	try {
	    // Portal and item name are passed straight through; this handler uses no paging or
	    // decoding.
	    item = portalCatalogBusinessProcess.get(pPortalName, pItemName);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_GET_PORTALCATALOG_ITEM,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_PORTALCATALOG_ITEM,
		    LogEvents.ERROR.TRANSACTION_EX_GET_PORTALCATALOG_ITEM,
		    pItemName, pPortalName, e.getMessage());
	    throw e;
	}

	// Not under "item": PortalDispatcherServlet renders a model "item" with a template as a page, and a catalog
	// item is answered as XML.
	pModelMap.addAttribute("catalogItem", item);

	return createMarshallingView();
    }

    /**
     * Get a list of tags in a portal's catalog
     * 
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/tags/catalog", method = RequestMethod.GET)
    public View getCatalogTags(ModelMap pModelMap,
	    @PathVariable("portalName") String pPortalName,
	    @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
	    @RequestParam(value = "of", required = false) Integer pOffset,
	    @RequestParam(value = "ps", required = false) Integer pPageSize)
	    throws FoundationException {

	final Integer offset =
	    getDefault(pOffset,
		"foundation.catalogTags.offset.default");

	Integer pageSize =
	    getDefault(pPageSize,
		"foundation.catalogTags.pageSize.default");
	pageSize =
	    determineMaxResultSize(pageSize,
		    "foundation.catalogTags.pageSize.maxResultSize");

	// Tags take filtering and paging only; unlike the item listing, no Sorter is built.
	final Filter filter = new Filter(pFilterDefinitions, offset, pageSize);

	Tags tags;
	try {
	    // The third argument is passed as null, so the business process receives no value for it
	    // from this endpoint.
	    tags =
		portalCatalogBusinessProcess.getPortalCatalogTags(
			pPortalName,
			filter, null);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_GET_PORTALCATALOG_TAGS,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_PORTALCATALOG_TAGS,
		    LogEvents.ERROR.TRANSACTION_EX_GET_PORTALCATALOG_TAGS,
		    pPortalName, e.getMessage());
	    throw e;
	}

	pModelMap.addAttribute("tags", tags);

	return createMarshallingView();
    }

    /**
     * Create items in a catalog
     * 
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/catalog", method = RequestMethod.POST)
    public ResponseEntity<Catalog> createCatalogItems(
	    @PathVariable("portalName") String pPortalName,
	    @RequestBody Catalog pCatalog) 
		    throws FoundationException {

	try {
	    // The whole posted catalog is handed to the business process in one call.
	    portalCatalogBusinessProcess.save(pPortalName, pCatalog);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_CREATE_PORTALCATALOG_ITEMS,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_PORTALCATALOG_ITEMS,
		    LogEvents.ERROR.TRANSACTION_EX_CREATE_PORTALCATALOG_ITEMS,
		    pPortalName, e.getMessage());
	    throw e;
	}

	// On success the posted catalog itself is returned, with status NO_CONTENT and a location
	// built as "catalog/" followed by the portal name.
	return buildResponseEntity(pCatalog, "catalog/" + pPortalName, HttpStatus.NO_CONTENT);
    }

    /**
     * Update an item in a catalog
     * 
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/catalog/{itemName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateCatalog(@PathVariable("portalName") String pPortalName,
	    @PathVariable("itemName") String pItemName,
	    @RequestBody Catalog catalog)
	    throws FoundationException {

	// Only the first body item is used, and the target is named by the path. The item list is
	// checked first: a null list and any count other than one, for example 0 or 2 items, are
	// rejected.
	final List<Item> itemList = catalog.getItems();

	if (itemList == null) {
	    throw new FoundationDataException(
		    "List of catalog items not to be expected empty");
	}

	if (itemList.size() != 1) {
	    throw new FoundationDataException(
		    "Only one item in the catalog can be updated");
	}

	// The validation exceptions above are thrown before this try block, so they bypass
	// ControllerExceptionLogger and reach the caller directly.
	try {
	    portalCatalogBusinessProcess.update(pPortalName, pItemName,
		itemList.get(0));
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_UPDATE_PORTALCATALOG_ITEM,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_PORTALCATALOG_ITEM,
		    LogEvents.ERROR.TRANSACTION_EX_UPDATE_PORTALCATALOG_ITEM,
		    pItemName, pPortalName, e.getMessage());
	    throw e;
	}
    }

    /**
     * Delete an item from the catalog
     * 
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/catalog/{itemName}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteCatalogItem(
	    @PathVariable("portalName") String pPortalName,
	    @PathVariable("itemName") String pItemName,
	    @RequestParam(value = "soft", required = false, 
		    defaultValue="false") Boolean softDelete)
	    throws FoundationException {

	// The parameter defaults to false when "soft" is absent. An explicit true is rejected before
	// the business process is called, so nothing is deleted.
	if (softDelete) {

	    throw new FoundationIllegalArgumentException(
		    "Soft delete is no longer supported, see API changes.");
	}

	try {
	    // A hard delete by portal and item name; the "soft" flag has no other effect.
	    portalCatalogBusinessProcess.delete(pPortalName, pItemName);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_DELETE_PORTALCATALOG_ITEM,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_PORTALCATALOG_ITEM,
		    LogEvents.ERROR.TRANSACTION_EX_DELETE_PORTALCATALOG_ITEM,
		    pItemName, pPortalName, e.getMessage());
	    throw e;
	}
    }
    
    /**
     * Delete items from a catalog
     * @param portalName the portal name for the catalog
     * @param catalog the catalog holding the items to delete
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/catalog/delete", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteItems(
	    @PathVariable("portalName") String portalName,
	    @RequestBody Catalog catalog)
	    throws FoundationException {
	
	try {
	    
	    // All items in the posted catalog are deleted in one business call rather than one request
	    // per item.
	    portalCatalogBusinessProcess.delete(portalName, catalog.getItems());
	} catch (RuntimeException e) {
	    // The item names are collected only on the failure path, so the log entry can show which
	    // items the failed batch held.
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_DELETE_PORTALCATALOG_ITEMS,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_PORTALCATALOG_ITEMS,
		    LogEvents.ERROR.TRANSACTION_EX_DELETE_PORTALCATALOG_ITEMS,
		    getItemNames(catalog.getItems()), portalName, e.getMessage());
	    throw e;
	}
    }
    
    /**
     * Maps each item to its name, keeping the input order and any duplicates. An empty list gives
     * an empty list, for example items A, B, A give names A, B, A.
     */
    private List<String> getItemNames(final List<Item> items) {
	
	final List<String> itemNames = new ArrayList<>();
	
	for (Item item : items) {
	    
	    itemNames.add(item.getName());
	}
	
	return itemNames;
    }
}
