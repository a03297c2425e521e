/*
 * Resolves a friendly URL to a stored Link and acts on its type: redirect links get the link's
 * status code and a Location header, state links restore their state into the thread-local
 * RequestContext and forward to the portal page, and external links go through sendRedirect.
 * Unknown URLs get a 404 status and the error special page. isValidRedirectLink separately matches
 * the host of an external redirect target against a whitelist file.
 */
package com.galdalor.portal.foundation.presentation.filter.helper.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.utils.context.RequestContext;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.security.CustomSpecialPageHandler;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.SpecialPageType;
import com.galdalor.portal.foundation.presentation.filter.helper.URLFilterHelper;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.MDCUtils;
import com.galdalor.portal.foundation.presentation.util.RequestAttributes;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class URLFilterHelperImpl implements URLFilterHelper {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(URLFilterHelperImpl.class);


    /**
     * Prepended to URLs that start with neither this nor HTTPS_PREFIX, for external links and for
     * whitelist checks, so URI parsing can find a host.
     */
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX= "https://";
    /**
     * Http location header "Location"
     * {@value}
     */
    public static final String HTTP_LOCATION_HEADER = "Location";
	/**
     * Link Business Service
     */
    private final LinkBusinessService linkBusinessService;

    private final ItemBusinessService itemBusinessService;

    /**
     * Custom Special page handler 
     */
    private final CustomSpecialPageHandler specialPageHandler;
    
    /**
     * Set by field injection rather than the constructor, so getLinkedPageName only works on a
     * container-managed instance.
     */
    @Autowired
    private GlobalModelCacheManager globalModelCacheManager;

    /**
     * constructior
     * @param pCustomSpecialPageHandler
     * @param pLinkBusinessService
     * @param pItemBusinessService
     */
    public URLFilterHelperImpl(final CustomSpecialPageHandler pCustomSpecialPageHandler,
    		final LinkBusinessService pLinkBusinessService,
    		final ItemBusinessService pItemBusinessService) {
        this.specialPageHandler = pCustomSpecialPageHandler;
        this.linkBusinessService = pLinkBusinessService;
        this.itemBusinessService = pItemBusinessService;
    }

    /**
     * Runs in a read-only transaction that no exception marks for rollback, including errors
     * raised from the forward.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = {Exception.class})
    public boolean forwardRequestToPage(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse, final String url) throws IOException, ServletException {
        // Stays false only when the link is none of redirect, state or external, so nothing was
        // written to the response.
        boolean responseCommitted = false;
        try{
	        Link pageLink = getLinkAsPerUrl(url);
	
	        // Done before branching so log lines written during redirect, forward or error
	        // handling carry the portal name.
	        insertPortalNameIntoMDC(pageLink);
	
	        // Checked in this order, so a link flagged as more than one type takes the first
	        // matching branch.
	        if (pageLink.isRedirect()) {
	        	// Only status and Location header are set here; sendRedirect is not called.
	        	handleRedirectLink(servletRequest, servletResponse, pageLink);
	            responseCommitted = true;
	        } else if (pageLink.isStateLink()) {
	        	handleStateLink(servletRequest, servletResponse, pageLink);
	            responseCommitted = true;
	        } else if (pageLink.isExternalLink()) {
	          servletResponse.sendRedirect(getExternalLink(pageLink));
	          responseCommitted = true;
	        }
        }catch(ItemNotFoundException e){
        	// Also reached when a redirect target or a state link's page is missing, since those
        	// lookups throw the same exception.
        	final String message = "Page doesn't exist for this friendly url, generated url or UUID : " + FoundationUrlUtils.urlEncodePath(url);
        	responseCommitted = true;
        	// Status is set before the error page handler runs; true is returned because the
        	// response has been handled.
        	servletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            forwardErrorPage(servletRequest, servletResponse, null, message);
        }
        return responseCommitted;
    }
    
    @Override
    @Transactional(readOnly = true, noRollbackFor = {Exception.class})
    public void storeCurrentLink(final String path) {
        try {
            // A missing link leaves the request context's current link unchanged and is only
            // logged at debug level.
            Link link = linkBusinessService.getLinkByUrl(path);
            ThreadLocalRequestContext.getContext().setCurrentLink(link);
        } catch (ItemNotFoundException e) {
            LOGGER.debug("Could not find referenced link {} ", path);
        }

    }
    
    /**
     * Unlike the other methods this runs in a read-write transaction that rolls back on any
     * exception.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
    public boolean isValidRedirectLink(final HttpServletRequest request, final HttpServletResponse response, final String url, final String path) throws IOException {
    	// Defaults to true: only a redirect link whose target is external is checked, so every
    	// other link passes.
    	boolean isValid = true; 
    	try{
    		Link pageLink = getLinkAsPerUrl(url);
    		if(pageLink.isRedirect()){
    			String targetUuid = pageLink.getRedirectTargetUuid();
    			Link targetLink= linkBusinessService.getItemByUuid(targetUuid, false);
    			if(targetLink.isExternalLink()){
    				isValid = validateExternalUrl(targetLink.getUrl(),path);
    			}
    			
    		}
    	}catch(ItemNotFoundException e){
    		// After the 404 error page is sent, isValid is still true, so the return value alone
    		// does not show that the response was handled.
    		final String message = "Page doesn't exist for this friendly url, generated url or UUID : " + FoundationUrlUtils.urlEncodePath(url);
        	response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            forwardErrorPage(request, response, null, message);
    	}
    	return isValid;
    }
    
    private boolean validateExternalUrl(String urlToValidate, String path) throws IOException {
      boolean isValid = false;
      try {
        // The file at path is read again on every call, one entry per line; a read failure is
        // logged and rethrown to the caller.
        List<String> whiteListUrls = FileUtils.readLines(new File(path));
        // Without a scheme the URI would parse as a bare path and getHost would return null.
        if (!urlToValidate.startsWith(HTTP_PREFIX) && !urlToValidate.startsWith(HTTPS_PREFIX)) {
          urlToValidate = HTTP_PREFIX + urlToValidate;
        }

        URI uri = new URI(urlToValidate);

        // Null when the URL has no parseable host; a null host never matches, so the result is
        // false.
        String hostToValidate = uri.getHost();

        for (String allowedUrl : whiteListUrls) {
          // The host of the entry must equal the host to validate.
          if (hostToValidate != null && hostToValidate.equalsIgnoreCase(hostOf(allowedUrl))) {
            isValid = true;
            break;
          }
        }
        if (!isValid) {
          LOGGER.warn(LogEvents.WARN.REDIRECT_TO_EXTERNAL_URL_NOT_ALLOWED, urlToValidate);
        }
      } catch (IOException io) {
        LOGGER.error(LogEvents.ERROR.READING_FILE_ERROR, path);
        throw io;
      } catch (URISyntaxException e) {
        // A malformed URL is logged and yields false instead of an exception.
        LOGGER.error(LogEvents.ERROR.EXTERNAL_URL_IS_NOT_VALID, urlToValidate);
      }
      return isValid;
    }

    /**
     * Normalises one whitelist line like the URL under test; an unparseable line gives null and
     * matches nothing.
     */
    private static String hostOf(String entry) {
      String value = entry.trim();
      if (!value.startsWith(HTTP_PREFIX) && !value.startsWith(HTTPS_PREFIX)) {
        value = HTTP_PREFIX + value;
      }
      try {
        return new URI(value).getHost();
      } catch (URISyntaxException e) {
        return null;
      }
    }

    /**
     * handle the link of type redirect
     * @param servletRequest
     * @param servletResponse
     * @param pPageLink
     * @throws ItemNotFoundException
     * @throws IOException
     */
    private void handleRedirectLink(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse, final Link pPageLink) throws ItemNotFoundException, IOException {
        LOGGER.debug("Handling redirect for link {}", pPageLink.getName());
        String targetUuid = pPageLink.getRedirectTargetUuid();
        LOGGER.debug("Retrieving target link with uuid {}", targetUuid);
        Link targetLink = linkBusinessService.getItemByUuid(targetUuid, false);
        String targetUrl = targetLink.getUrl();
        int statusCode = pPageLink.getRedirectStatusCode();
        LOGGER.debug("Redirecting to url {} with status code ", Integer.valueOf(statusCode));
        servletResponse.setStatus(statusCode);
        if (!targetLink.isExternalLink()) {
            targetUrl = servletRequest.getContextPath() + "/" + targetUrl;
        }
        // Setting the header and status directly, instead of sendRedirect, keeps the link's own
        // status code.
        servletResponse.setHeader(HTTP_LOCATION_HEADER, targetUrl);
    }
    
    
    
    /**
     * Insert application name to the MDC context
     */
    private void insertPortalNameIntoMDC(final Link pPageLink) {
        String portalName = pPageLink.getContextItemName();
        if (!StringUtils.isEmpty(portalName)) {
            MDCUtils.insertIntoMDC(portalName);
        }
    }

    
    /**
     * handle the link of type state link by forwarding to the linked page
     * @param servletRequest
     * @param servletResponse
     * @param pPageLink
     * @throws ServletException
     * @throws IOException
     * @throws ItemNotFoundException
     */
    private void handleStateLink(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse, final Link pPageLink) throws ServletException, IOException, ItemNotFoundException {
        String linkState = pPageLink.getItemRefState();
        // Stored state is parsed only when no selected child is set yet, so selections already
        // made for this request take precedence.
        if ( linkState != null) {
            RequestContext requestContext = ThreadLocalRequestContext.getContext();
            if ( requestContext.getSelectedChildMap().size() == 0) {
                // this will ensure that the right selected child is set
                requestContext.parseState(linkState);
            }
        }
        String pageName = getLinkedPageName(pPageLink);

        // E.g. context item main and page home give the path /portals/main/pages/home.
        RequestDispatcher requestDispatcher = servletRequest.getRequestDispatcher("/portals/" + pPageLink.getContextItemName() + "/pages/" + pageName);

        // Set before forwarding so the target page can read the link from the request.
        servletRequest.setAttribute(RequestAttributes.LINK_INSTANCE.getAttributeName(), pPageLink);

        requestDispatcher.forward(servletRequest, servletResponse);
    }
    
    /**
     * get the link using the url
     * @param pUrl
     * @return
     * @throws ItemNotFoundException
     */
    private Link getLinkAsPerUrl(String pUrl) throws ItemNotFoundException {
        LOGGER.debug("Getting link for url {}", pUrl);
        // Throws ItemNotFoundException when no link has this URL; callers catch that instead of
        // checking for null.
        return linkBusinessService.getLinkByUrl(pUrl);
    }
    
    /**
     * get linked item by item uuid
     * @param pageLink
     * @return
     * @throws ItemNotFoundException
     */
    private String getLinkedPageName(final Link pageLink) throws ItemNotFoundException {
        //This is all state dependent so we need to query domain tables within the portal and page context
        String linkState = pageLink.getItemRefState();
        if ( linkState != null) {
            RequestContext requestContext = ThreadLocalRequestContext.getContext();
            if ( requestContext.getSelectedChildMap().size() == 0) {
                // this will ensure that the right selected child is set
                requestContext.parseState(linkState);
            }
        }

        Item referencedPage = null;
        // A Page holding only the referenced UUID serves as the cache lookup key.
        Page page = new Page();
        page.setUuid(pageLink.getItemRef());
        GlobalModelCacheEntity globalModelCacheEntity = globalModelCacheManager.getGlobalModelCacheEntity(page,-1);
        if(globalModelCacheEntity != null){
            referencedPage = globalModelCacheEntity.getCachedItem();
        }
        // Falls back to the item service on a cache miss; an unknown UUID throws
        // ItemNotFoundException.
        if(referencedPage == null){
            referencedPage = itemBusinessService.getItemByUuid(pageLink.getItemRef(), Boolean.FALSE.booleanValue());
        }
        return referencedPage.getName();
    }
    
    /**
     * get extenal link if not already containing http/s
     * @param page
     * @return
     */
    private String getExternalLink(final Link page) {
        String externalUrl = page.getUrl();
        if (!StringUtils.isEmpty(externalUrl) && !StringUtils.startsWith(externalUrl, HTTP_PREFIX) && !StringUtils.startsWith(externalUrl, HTTPS_PREFIX)) {
            externalUrl = HTTP_PREFIX + externalUrl;
        }
        return externalUrl;
    }

    /**
     * forward to error page
     * @param request
     * @param response
     * @param portalName
     * @param message
     * @throws IOException
     */
    private void forwardErrorPage(final HttpServletRequest request, final HttpServletResponse response, final String portalName, final String message) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{}. Redirecting to error page.", message);
        }
        // The handler receives the message under the key errorMessage; both callers pass a null
        // portal name.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("errorMessage", message);
        specialPageHandler.redirectToSpecialPage(request, response, SpecialPageType.ErrorPage, portalName, parameters);
     
    }

}
