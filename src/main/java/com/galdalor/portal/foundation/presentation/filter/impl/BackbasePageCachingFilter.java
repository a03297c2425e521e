package com.galdalor.portal.foundation.presentation.filter.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.configuration.CacheConfiguration;
import com.galdalor.portal.foundation.presentation.util.BidiUtils;
import com.galdalor.portal.foundation.presentation.util.HeaderUtils;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.constructs.blocking.LockTimeoutException;
import net.sf.ehcache.constructs.web.AlreadyCommittedException;
import net.sf.ehcache.constructs.web.AlreadyGzippedException;
import net.sf.ehcache.constructs.web.filter.FilterNonReentrantException;
import net.sf.ehcache.constructs.web.filter.SimplePageCachingFilter;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UrlPathHelper;

/**
 * Implementation of Specific Page Caching Filter which extends
 * SimplePageCachingFilter and provides extra logic to properly functional with
 * Backbase Life Cycle
 * 
 */
public class BackbasePageCachingFilter extends SimplePageCachingFilter {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(BackbasePageCachingFilter.class);

    private static final String GET_REQUEST_METHOD = "GET";

    private UrlPathHelper urlPathHelper = null;

    private CacheManager cacheManager = null;

    /**
     * Zero and an empty page list are used when no configuration is given, so nothing is cached
     * until both are configured.
     */
    private int defaultExpiryTimeInSeconds = 0;

    private boolean isCachingFilterEnabled = false;

    private String[] pagesToCacheArray = new String[] {};



    /**
     * Constructor that passes CacheConfiguration Information
     * 
     * @param pUrlPathHelper
     *            Injected UrlPathHelper
     * 
     * @param cacheConfiguration
     *            Injected CacheConfiguration
     * 
     * @param pCacheManager
     *            Injected CacheManager
     */
    public BackbasePageCachingFilter(
            final UrlPathHelper pUrlPathHelper,
            final CacheConfiguration cacheConfiguration,
            final CacheManager pCacheManager) {

        this.urlPathHelper = pUrlPathHelper;

        // The configuration may be null; in that case caching stays disabled.
        this.setFieldsFromCacheConfiguration(cacheConfiguration);
        this.cacheManager = pCacheManager;

    }


    /**
     * Sets the name of the cache used by this filter.
     * @param cacheName
     */
    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }


    /**
     * This method extracts relevant field values from Cache Configuration
     * object, and initializes the fields of this form in this Filter
     * 
     * @param cacheConfiguration
     *            CacheConfiguration object with relevant configurations
     */
    public void setFieldsFromCacheConfiguration(
            final CacheConfiguration cacheConfiguration) {

        if (cacheConfiguration != null) {

            LOGGER.debug("Cache configuration passed, using configured values");

            this.defaultExpiryTimeInSeconds = cacheConfiguration
                    .getDefaultExpiryTimeInSeconds();
            this.isCachingFilterEnabled = cacheConfiguration
                    .isWebCacheEnabled();
            this.pagesToCacheArray = cacheConfiguration
                    .getPagesToCacheArray();

            if (LOGGER.isDebugEnabled()) {

                LOGGER.debug("Number of pages to be cached: " + pagesToCacheArray.length);

                for (String uriToCache : pagesToCacheArray) {
                    LOGGER.debug("Caching page with URI: " + uriToCache);
                }

            }

        }
        else {

            LOGGER.debug("Cache configuration empty, using defaults");

        }

    }



    @Override
    protected void doFilter(final HttpServletRequest request,
            final HttpServletResponse response, final FilterChain chain)
            throws AlreadyGzippedException, AlreadyCommittedException,
            FilterNonReentrantException, LockTimeoutException, Exception {

        String requestUri = urlPathHelper.getLookupPathForRequest(request);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("requestUri = {}", requestUri);
        }

        if (isCachingFilterEnabled) {

            // Only GET goes through the cache; an empty or missing method falls through to the
            // chain like any other method.
            if (StringUtils.hasText(request.getMethod())
                    && request.getMethod().equalsIgnoreCase(
                            GET_REQUEST_METHOD)) {

                LOGGER.debug("Request method is GET");

                if (shouldCacheGivenUri(requestUri)) {
                    LOGGER.debug("URI is in list of pages to be cached");
                    // Simply do Filter using cached version
                    this.doFilterWithCaching(request, response, chain);

                }
                else {
                    LOGGER.debug("URI is not in list of pages to be cached");
                    chain.doFilter(request, response);
                }

            }
            else {
                LOGGER.debug("Request method other than GET, not caching");
                chain.doFilter(request, response);
            }

        }
        else {

            LOGGER.debug("Cache is not enabled");
            chain.doFilter(request, response);

        }



    }

    private void doFilterWithCaching(final HttpServletRequest pRequest,
            final HttpServletResponse pResponse, final FilterChain pFilterChain)
            throws Exception {

        // Cache headers are set before the superclass serves a cached or fresh page, so both carry
        // the same expiry.
        HeaderUtils.setCacheHeaders(pResponse, true, defaultExpiryTimeInSeconds);
        LOGGER.debug("Going through cache");
        super.doFilter(pRequest, pResponse, pFilterChain);

    }

    @Override
    protected String calculateKey(final HttpServletRequest httpRequest) {

        // The text direction value is appended to the key, so pages rendered left-to-right and
        // right-to-left are cached separately.
        return super.calculateKey(httpRequest) + BidiUtils.getDirValue(httpRequest);

    }

    /**
     * This method validates whether specified URI should be cached: caching
     * must be enabled and the URI must be in the list of pages to be cached
     * 
     * @param currentUri
     *            Request URI
     * 
     * @return boolean value('true' for cache and 'false' for no cache)
     * 
     */
    private boolean shouldCacheGivenUri(final String currentUri) {

        // Repeats the enabled check so the method gives a correct answer even when called outside
        // doFilter.
        return isCachingFilterEnabled && isCurrentUriInProvidedPageList(currentUri);

    }

    /**
     * This method checks to see if the provided page is in the list of pages to
     * be cached
     * 
     * @param uri
     *            uri to be compared with pages whose caching is enabled
     * @return true if pagesToCacheArray contains a page of this name, false
     *         otherwise
     */
    public boolean isCurrentUriInProvidedPageList(String uri) {
        // Leading slashes are removed because configured pages are compared without them; the
        // match is exact and case-sensitive, so "/home" matches "home" only.
        if (uri.startsWith("/")) {
            uri = FoundationUrlUtils.stripLeadingSlashes(uri);
        }
        // A null page list means nothing is cached.
        return (pagesToCacheArray != null && ArrayUtils.contains(pagesToCacheArray, uri));
    }

    @Override
    protected CacheManager getCacheManager() {

        return cacheManager;

    }

}
