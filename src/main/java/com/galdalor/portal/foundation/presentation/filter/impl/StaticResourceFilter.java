/*
 * Adds browser caching headers to HTTP responses and, when enabled, answers conditional requests
 * with 304 Not Modified without calling the rest of the chain. The setter reads the four settings
 * once from the application configuration, using defaults when a key is missing or unreadable, and
 * doFilter only reads them. Last-Modified and the 304 decision are based on the current time and
 * the time to live, not on any actual resource date.
 */
package com.galdalor.portal.foundation.presentation.filter.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.io.IOException;
import java.util.Date;
import java.util.NoSuchElementException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConversionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter to cache all static resource and ensure that some caching headers are
 * added to the request;
 */
public class StaticResourceFilter extends GenericFilterBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(StaticResourceFilter.class);

    /**
     * Time to live in seconds: sent as max-age and multiplied by 1000 for millisecond arithmetic,
     * which is done in long and so does not overflow int.
     */
    private long time2live;
    private boolean expires;
    private boolean fakeLastModified;
    private boolean fakeNotModifiedSince;

    public static final int DEFAULT_TTL = 15778463;

    /**
     * Sets the {@link ApplicationConfiguration}
     * 
     * @param pApplicationConfiguration
     *            {@link ApplicationConfiguration} instance
     */
    @Autowired
    public void setApplicationConfiguration(final ApplicationConfiguration pApplicationConfiguration) {
        time2live = getConfiguredIntValue(pApplicationConfiguration, "static.resources.cache.time2live", DEFAULT_TTL);

        final String sExpires = getConfiguredStringValue(pApplicationConfiguration, "static.resources.cache.expires", "false");
        // Only the exact lowercase string "true" enables a flag; "TRUE" or "yes" yields false.
        expires = "true".equals(sExpires);

        final String sFakeLastModified = getConfiguredStringValue(pApplicationConfiguration, "static.resources.cache.fakeLastModified", "true");
        fakeLastModified = "true".equals(sFakeLastModified);

        final String sFakeNotModifiedSince = getConfiguredStringValue(pApplicationConfiguration, "static.resources.cache.fakeNotModifiedSince", "true");
        fakeNotModifiedSince = "true".equals(sFakeNotModifiedSince);
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain) throws IOException,
            ServletException {

        HttpServletResponse servletResponse = null;
        // The response is cast to HttpServletResponse whenever the request is an
        // HttpServletRequest; other requests pass through with no headers added.
        if (request instanceof HttpServletRequest) {

            HttpServletRequest servletRequest = (HttpServletRequest)request;
            servletResponse = (HttpServletResponse)response;

            long now = new Date().getTime();
            if (this.fakeLastModified) {
                // getDateHeader returns -1 when the header is absent, a case the check below
                // excludes.
                long ifModSince = servletRequest.getDateHeader("If-Modified-Since");

                // Example: with time2live 100, a header 30 seconds old gives 30000 < 100000, so
                // 304 is sent; at 150 seconds old a fresh Last-Modified is set instead. The 304
                // path returns before Cache-Control or Expires is set.
                if (this.fakeNotModifiedSince && ifModSince > -1 && (now - ifModSince) < (time2live * 1000)) {
                    // this static resource is already in the cache
                    servletResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                } else {
                    servletResponse.setDateHeader("Last-Modified", now);
                }
            }

            if (this.expires) {
                servletResponse.setDateHeader("Expires", now + time2live * 1000);
            }

            // Set on every HTTP response that is not answered with 304, whatever the expires flag.
            servletResponse.setHeader("Cache-Control", "max-age=" + time2live + ", public");
        }

        LOGGER.debug("StaticResourceFilter completed, continuing on the filterChain");

        filterChain.doFilter(request, response);
    }

    private String getConfiguredStringValue(final ApplicationConfiguration applicationConfiguration, final String key, final String defaultValue) {
        String result = defaultValue;
        try {
            result = applicationConfiguration.getString(key);
            // A null value is treated like a missing key; other exceptions from the configuration
            // propagate to the setter.
            if (result == null) {
                LOGGER.info("No value configured for '{}', defaulting to '{}'", key, defaultValue);
                result = defaultValue;
            }
        } catch (NoSuchElementException e) {
            LOGGER.info("No value configured for '{}', defaulting to '{}'", key, defaultValue);
        }
        return result;
    }

    private int getConfiguredIntValue(final ApplicationConfiguration applicationConfiguration, final String key, final int defaultValue) {
        int result = defaultValue;
        try {
            result = applicationConfiguration.getInt(key);
        } catch (NoSuchElementException e) {
            LOGGER.info("No value configured for '{}', defaulting to '{}'", key, defaultValue);
        } catch (ConversionException e) {
            // A present but non-numeric value keeps the default and is logged as a warning rather
            // than info.
            LOGGER.warn(LogEvents.WARN.STATIC_RESOURCE_FILTER_CONVERSION_EXCEPTION, key, defaultValue);
        }
        return result;
    }

}
