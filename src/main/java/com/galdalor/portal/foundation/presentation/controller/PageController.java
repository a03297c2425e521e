package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.PageBusinessProcess;
import com.galdalor.portal.foundation.business.service.FoundationAclService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Pages;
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

/**
 * REST controller for pages within a portal. Every handler follows the same pattern: call the
 * business layer, and on a RuntimeException log it through ControllerExceptionLogger with three
 * event codes (Hibernate, ACL data access, transaction) and then rethrow it unchanged, so the
 * caller still sees the original failure.
 */
@Controller
public class PageController extends
	AbstractBaseItemController<Page> {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PageController.class);

    /**
     * Field-injected, unlike the constructor dependencies; it is used only to clear the ACL cache
     * after a failed rights update.
     */
    @Autowired
    @Qualifier("FoundationAclService")
    private FoundationAclService foundationAclService;

    protected PageBusinessProcess pageBusinessProcess;

    @Autowired
    public PageController(
	    @Qualifier("pageBusinessService") ItemBusinessService<Page> pPageBusinessService,
	    @Qualifier("pageBusinessProcess") PageBusinessProcess pPageBusinessProcess,
	    @Qualifier("jaxb2Marshaller") Marshaller pMarshaller, ApplicationConfiguration pApplicationContConfiguration) {

	// The generic page business service goes to the base class and is reached later through
	// getItemBusinessService(); the page business process is kept here for create, update and
	// delete.
	super(pPageBusinessService, pMarshaller, pApplicationContConfiguration);
	pageBusinessProcess = pPageBusinessProcess;
    }

    /**
     * Create a page
     * 
     * @param pPortalName the portal name
     * @param pPage the page to create
     * @return the item for the newly created page
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/pages", method = RequestMethod.POST)
    public ResponseEntity<Page> createPage(
	    @PathVariable("portalName") final String pPortalName,
	    @RequestBody final Page pPage) throws FoundationException {

	// The Location path is built from the raw portal name and the page name read before the create
	// call, so a name changed during creation does not appear in the redirect.
	final String redirectPath = "/portals/" + pPortalName + "/pages/";
	final String itemName = pPage.getName();

	try {

	    pageBusinessProcess.createPage(pPortalName, pPage);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_CREATE_PAGE,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_CREATE_PAGE,
		    LogEvents.ERROR.TRANSACTION_EX_CREATE_PAGE,
		    pPage.getName(), pPortalName, e.getMessage());
	    // Rethrown after logging so the request still fails; the logger only records the failure
	    // and does not map it to a response.
	    throw e;
	}

	// reduce payload
	pPage.getChildren().clear();

	// Returns 201 Created with the page body (children already emptied) and a location of
	// /portals/{portal}/pages/{name}.
	return super.buildResponseEntity(pPage, redirectPath + itemName, 
		HttpStatus.CREATED);
    }

    /**
     * Get a page
     * 
     * @param pModelMap Model map
     * @param pPortalName the portal name
     * @param pPageName the page name
     * @param processChildren whether or not to traverse all items in the
     *        hierarchy for children
     * @return the page with the given name
     * @throws ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/pages/{pageName}", method = RequestMethod.GET)
    public String getPage(ModelMap pModelMap,
	    @PathVariable("portalName") String pPortalName,
	    @PathVariable("pageName") String pPageName,
	    @RequestParam(value = "pc", required = false) Boolean processChildren)
	    throws ItemNotFoundException {

	// A missing "pc" parameter falls back to the configured default, so whether the children are
	// loaded can change with configuration and not only with the request.
	processChildren =
	    getDefaultProcessChildrenValue(processChildren,
		"foundation.pageController.getPage.processChildren.default");

	Page page;
	try {
	    // The cast is needed because the base class exposes the service through its generic item
	    // type.
	    page = super.getItemBusinessService()
		    .getItem(pPortalName, pPageName, processChildren);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_GET_PAGE,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_PAGE,
		    LogEvents.ERROR.TRANSACTION_EX_GET_PAGE,
		    pPageName, pPortalName, e.getMessage());
	    throw e;
	}

	pModelMap.addAttribute("item", page);

	// The view name depends on the loaded page, so the same URL can render through different
	// device-specific views.
	return getDeviceSpecificViewNameFromItem(page);
    }

    /**
     * Get a list of pages
     * 
     * @param pModelMap Model map
     * @param pPortalName the portal name
     * @param pSorterDefinitions the sorting definitions
     * @param pFilterDefinitions the filter definitions
     * @param pOffset the number of the first result to load
     * @param pPageSize the maximum number of results to return
     * @param pDepth the number of levels deep to load children
     * @return a list of pages
     * @throws ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/pages", method = RequestMethod.GET)
    public View getPages(ModelMap pModelMap,
	    @PathVariable("portalName") String pPortalName,
	    @RequestParam(value = "s", required = false) SorterDefinition[] pSorterDefinitions,
	    @RequestParam(value = "f", required = false) FilterDefinition[] pFilterDefinitions,
	    @RequestParam(value = "of", required = false) Integer pOffset,
	    @RequestParam(value = "ps", required = false) Integer pPageSize,
	    @RequestParam(value = "depth", required = false) Integer pDepth)
	    throws ItemNotFoundException {

	// Offset, page size and depth each fall back to their own configuration key when absent; only
	// the page size is then capped.
	final Integer offset =
	    getDefault(pOffset,
		"foundation.pageController.getPages.offset.default");

	Integer pageSize =
	    getDefault(pPageSize,
		"foundation.pageController.getPages.pageSize.default");
	// The page size is capped after the default is applied, so both a client value and the default
	// are limited by maxResultSize.
	pageSize =
	    determineMaxResultSize(
		    pageSize,
		    "foundation.pageController.getPages.pageSize.maxResultSize");

	final Integer depth =
	    getDefault(pDepth,
		"foundation.pageController.getPages.depth.default");

	List<Page> pages;
	try {
	    pages =
		    getItemsInternal(pPortalName, pSorterDefinitions,
			    pFilterDefinitions, offset,
			    pageSize, depth);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_GET_PAGES,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_PAGES,
		    LogEvents.ERROR.TRANSACTION_EX_GET_PAGES,
		    pPortalName, e.getMessage());
	    throw e;
	}
	Pages pageList = new Pages(pages);
	// A total size of -1 is sent instead of a real count, since only one page of results is loaded
	// here.
	pageList.setTotalSize(-1);
	pModelMap.addAttribute("pages", pageList);

	return createMarshallingView();
    }

    /**
     * Update an existing page
     * 
     * @param pPortalName the portal name
     * @param pPageName the page name
     * @param pPage the page to update
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/pages/{pageName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updatePage(@PathVariable("portalName") String pPortalName,
	    @PathVariable("pageName") String pPageName,
	    @RequestBody Page pPage) throws FoundationException {

	// The update goes through the page business process rather than the generic item service used
	// by updatePages, so single and bulk updates may follow different rules.
	try {
	    pageBusinessProcess.updatePageItem(pPortalName, pPageName, pPage);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_UPDATE_PAGE,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_PAGE,
		    LogEvents.ERROR.TRANSACTION_EX_UPDATE_PAGE,
		    pPageName, pPortalName, e.getMessage());
	    throw e;
	}

	// Logged only on success; a failed update leaves through the rethrow above.
	LOGGER.info("Page with name: {} Updated", pPageName);
    }

    /**
     * Update existing pages
     * 
     * @param pPortalName the portal name
     * @param pPages the pages to update
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/pages", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updatePages(@PathVariable("portalName") String pPortalName,
	    @RequestBody Pages pPages) throws FoundationException {

	try {
	    super.getItemBusinessService().updateItems(pPortalName, pPages);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_UPDATE_PAGES,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_PAGES,
		    LogEvents.ERROR.TRANSACTION_EX_UPDATE_PAGES,
		    pPortalName, e.getMessage());
	    throw e;
	}
    }

    /**
     * Delete a page
     * 
     * @param pPortalName the portal name
     * @param pPageName the page name
     * @param softDelete soft delete is not supported; true is rejected
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/pages/{pageName}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deletePage(@PathVariable("portalName") String pPortalName,
	    @PathVariable("pageName") String pPageName,
	    @RequestParam(value = "soft", required = false, 
		    defaultValue="false") Boolean softDelete)
	    throws FoundationException {

	// Soft delete is refused before anything is touched. Because of defaultValue="false" the
	// Boolean is never null here, so unboxing it cannot fail.
	if (softDelete) {

	    throw new FoundationIllegalArgumentException(
		    "Soft delete is no longer supported, see API changes.");
	}

	try {

	    // Only a hard delete is performed. The third argument is always true at this point, since
	    // the soft case has already been rejected.
	    pageBusinessProcess.deletePageItem(pPortalName, pPageName, true);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_DELETE_PAGE,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_DELETE_PAGE,
		    LogEvents.ERROR.TRANSACTION_EX_DELETE_PAGE,
		    pPageName, pPortalName, e.getMessage());
	    throw e;
	}
    }

    /**
     * Get the rights for a page
     * 
     * @param model Model map
     * @param portalName name of portal which the page belongs to
     * @param pageName name of page of which the rights should be retrieved
     * @return the rights for the page
     * @throws ItemNotFoundException
     */
    @RequestMapping(value = "/portals/{portalName}/pages/{pageName}/rights", method = RequestMethod.GET)
    public View getRightsForItem(ModelMap model, @PathVariable String portalName,
	    @PathVariable String pageName) throws ItemNotFoundException {

	List<Right<? extends Sid>> rights;
	try {

	    rights = super.getItemBusinessService().getRightsForItem(portalName, pageName);
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_GET_RIGHTS_PAGE,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_GET_RIGHTS_PAGE,
		    LogEvents.ERROR.TRANSACTION_EX_GET_RIGHTS_PAGE,
		    pageName, portalName, e.getMessage());
	    throw e;
	}

	// The list is wrapped in Rights so that the marshalling view has a single root object to
	// serialise.
	model.put("rights", new Rights(rights));
	return createMarshallingView();
    }

    /**
     * Update the rights for a page
     * 
     * @param portalName name of portal which the page belongs to
     * @param pageName name of page of which the rights should be updated
     * @param rights the rights to update
     * @throws FoundationException
     */
    @RequestMapping(value = "/portals/{portalName}/pages/{pageName}/rights", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateRightsForPortal(
	    @PathVariable("portalName") String portalName,
	    @PathVariable("pageName") String pageName, @RequestBody Rights rights)
	    throws FoundationException {

	// On any failure the ACL cache is cleared before rethrowing, so that a partly applied rights
	// change is not served from stale cached entries.
	try {
	    super.getItemBusinessService().updateRightsForItem(portalName, pageName, rights);
	} catch (FoundationException e) {
	    foundationAclService.clearCache();
	    throw e;
	} catch (RuntimeException e) {
	    ControllerExceptionLogger.handle(e, LOGGER,
		    LogEvents.ERROR.HIBERNATE_EX_UPDATE_RIGHTS_PAGE,
		    LogEvents.ERROR.ACL_DATA_ACCESS_EX_UPDATE_RIGHTS_PAGE,
		    LogEvents.ERROR.TRANSACTION_EX_UPDATE_RIGHTS_PAGE,
		    pageName, portalName, e.getMessage());
	    foundationAclService.clearCache();
	    throw e;
	}

    }
}
