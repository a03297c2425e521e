package com.galdalor.portal.foundation.presentation.filter.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.utils.LinkUtils;
import com.galdalor.portal.foundation.business.utils.context.RequestContext;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.presentation.filter.helper.URLFilterHelper;
import com.galdalor.portal.foundation.presentation.util.MDCUtils;
import com.galdalor.portal.foundation.presentation.util.UrlResolverUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.UrlPathHelper;

/**
 * Reconciles friendly urls and state urls in spring request processing.
 * <p/>
 * Friendly URL's are forwarded to the matching page. The state url is taken
 * from the BB-Link header if present, otherwise from the request uri.
 *
 */
public class UrlFilter extends GenericFilterBean {
    private final UrlPathHelper urlPathHelper;

    /**
     * Link header value name.
     */
    public static final String LINK_HEADER = "BB-Link";

    private final URLFilterHelper urlFilterHelper;
    private final ApplicationConfiguration applicationConfiguration;
    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(UrlFilter.class);

    @Autowired
    public UrlFilter(UrlPathHelper pUrlPathHelper,
            URLFilterHelper pUrlFilterHelper,
            ApplicationConfiguration applicationConfiguration) {
        this.urlPathHelper = pUrlPathHelper;
        this.urlFilterHelper = pUrlFilterHelper;
        this.applicationConfiguration = applicationConfiguration;
    }

    /**
     * Reconciles friendly url and faceted urls in spring request processing
     * and clears the MDC afterwards.
     *
     * @param request  the request
     * @param response the response
     * @param filterChain  the filter chain
     *
     * @throws IOException
     *             the Signals that an I/O exception has occurred.
     * @throws ServletException
     *             the servlet exception
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        // Clearing the MDC in finally means logging context set while this request was handled
        // never leaks to the next request served by the same pooled thread, even when the chain
        // throws.
        try {
            doFilterInternal(request, response, filterChain);
        } finally {
            MDCUtils.clearMDC();
        }
    }

    /**
     * Does the actual filtering; only http requests are passed on.
     */
    private void doFilterInternal(ServletRequest request,
            ServletResponse response, FilterChain filterChain)
                    throws IOException, ServletException {
        // Requests that are not HTTP are never passed down the chain here, so the rest of the
        // filter chain and the servlet do not run for them.
        if (request instanceof HttpServletRequest) {
            HttpServletRequest servletRequest = (HttpServletRequest) request;
            HttpServletResponse servletResponse = (HttpServletResponse) response;
            // Content proxy requests skip the friendly url and state handling entirely and go
            // straight down the chain.
            if (UrlResolverUtil.isContentProxyRequest(servletRequest)) {
                filterChain.doFilter(servletRequest, response);
            } else {

                // Get the path to lookup the view by
                String lookUpPath = urlPathHelper.getLookupPathForRequest(servletRequest);

                // if it ends with .xml then we need to make sure all children are loaded into the presentation
                // engine
                if (lookUpPath.endsWith(".xml")) {
                    // This must be set before the chain runs, because the presentation engine
                    // reads the flag later in the same thread.
                    ThreadLocalRequestContext.getContext().setAlwaysFetchChildren(true);
                }


                // Add state info to request context for retrieval by
                // Renderer
                String requestState = servletRequest.getParameter("state");
                if (requestState != null) {
                    RequestContext requestContext = ThreadLocalRequestContext
                            .getContext();
                    // The state parameter is parsed into the thread-local request context
                    // regardless of whether the url is friendly.
                    requestContext.parseState(requestState);
                }

                boolean responseCommitted = false;

                // Is url a friendly url
                boolean isFriendlyUrl = LinkUtils
                        .isValidFriendlyUrl(lookUpPath);

                // A friendly url is forwarded to its page only when something remains after the
                // state section and the leading slash are removed; otherwise the request continues
                // down the chain unchanged.
                if (isFriendlyUrl) {
                    // Store state information in request attributes and
                    // strip off state section.
                    String path = storeAwayStateInfo(servletRequest, lookUpPath, isFriendlyUrl);

                    // if the path is empty, we just let is go through
                    String strippedPath = stripLeadingSlash(path);
                    if (!StringUtils.isEmpty(strippedPath)) {
                        responseCommitted = urlFilterHelper
                                .forwardRequestToPage(servletRequest, servletResponse,
                                        strippedPath);
                    }
                }
                // The chain is skipped once the forward has committed the response, since writing
                // to a committed response would fail.
                if (!responseCommitted) {
                    filterChain.doFilter(servletRequest, response);
                }
            }
        }
    }

    /**
     * Strip a leading slash
     *
     * @param path the path
     * @return the path without a leading slash
     */
    private String stripLeadingSlash(String path) {
        String stripped;
        if (path.startsWith("/")) {
            stripped = path.substring(1);
        } else {
            stripped = path;
        }
        return stripped;
    }

    /**
     * Store state info taken from the BB-Link header or the request uri
     *
     * @param servletRequest request to store the state info on
     * @param requestUri the path to remove the state values from
     * @param isFriendlyUrl is this a friendly url
     * @return the path without state values
     */
    private String storeAwayStateInfo(HttpServletRequest servletRequest,
                                      String requestUri, boolean isFriendlyUrl) throws UnsupportedEncodingException {

        String bbStateHeaderValue = servletRequest.getHeader(LINK_HEADER);

        boolean stateFound = false;
        // A header that decodes to a valid url takes priority over the request uri as the state
        // source.
        if (StringUtils.isNotEmpty(bbStateHeaderValue)) {
            stateFound = setStateUrlFromHeader(servletRequest, bbStateHeaderValue);
        }

        // The request uri is the fallback state source; it is used only when no usable header was
        // found.
        if (isFriendlyUrl && !stateFound) {
            setStateUrlFromRequestUri(servletRequest);
        }

        // Remove state info from page path
        String path = removeStateValuesFromUrl(requestUri);

        // Keep the original request uri available for later processing
        servletRequest.setAttribute(
                "originalRequestUri", servletRequest.getRequestURI());

        // This runs after originalRequestUri is stored and reads the BB-Link header again on its
        // own.
        setCurrentLink(servletRequest);

        return path;
    }

    /**
     * Sets the state url based on the request uri
     */
    private void setStateUrlFromRequestUri(HttpServletRequest servletRequest) {
        String requestURI = servletRequest.getRequestURI();
        servletRequest.setAttribute("dynamicCacheKey", requestURI);
        servletRequest.setAttribute("url2StateUri", requestURI);
    }

    /**
     * Set the state url based on the bb-link header.
     *
     * @param request        request to set the state on
     * @param bbStateHeaderValue the full coded state url
     * @return true if the header held a valid url
     */
    private boolean setStateUrlFromHeader(ServletRequest request,
                                               String bbStateHeaderValue) throws UnsupportedEncodingException {
        // The header is base64 of a UTF-8 string. Decoding it as ISO-8859-1 first maps each
        // character to one byte for the base64 decoder.
        String decoded = new String(Base64.decodeBase64(bbStateHeaderValue
                .getBytes("ISO-8859-1")), "UTF-8");

        try {
            // Only an absolute url with a known protocol parses here; anything else returns false
            // so the caller falls back to the request uri.
            URL stateUrl = new URL(decoded);

            StringBuilder sb = new StringBuilder(stateUrl.getPath());

            if (StringUtils.isNotEmpty(stateUrl.getQuery())) {
                sb.append("?").append(stateUrl.getQuery());
            }
            request.setAttribute("url2StateUri",
                    sb.toString());
            request.setAttribute("dynamicCacheKey",
                    decoded);
            return true;

        } catch (MalformedURLException e) {
            return false;
        }

    }

    /**
     * Set the path part of the current url
     *
     * @param request the request, we use either the BB-Link header (if set) or
     *                the request url to get the current link
     */
    private void setCurrentLink(HttpServletRequest request) {
        String url,
                bblinkvalue = request.getHeader(LINK_HEADER);
        // Unlike storeAwayStateInfo, an empty but present header is still decoded here rather than
        // falling back to the request url.
        if (bblinkvalue == null) {
            url = request.getRequestURL().toString();
        } else {
            try {
                url = new String(Base64.decodeBase64(bblinkvalue
                        .getBytes("ISO-8859-1")),
                        "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                //Should normally never thrown
                LOGGER.debug("UTF-8 or ISO-8859-1 is not supported");
                throw new RuntimeException("UTF-8 or ISO-8859-1 is not supported");

            }
        }

        try {
            URL currentUrl = new URL(url);
            String path = currentUrl.getPath();
            path = removeStateValuesFromUrl(path);
            path = removeContextRootFromUrl(request, path);
            urlFilterHelper.storeCurrentLink(path);
        } catch (MalformedURLException e) {
            // A malformed url is only logged at debug level, so no current link is stored for this
            // request.
            LOGGER.debug("MalformedUrl {}, {}", url, e.getMessage());
        }
    }

    /**
     * Split request url up into valid path and state url parts
     *
     * @param requestUri the request uri that contains the state
     *
     * @return the request uri without state info
     */
    private String removeStateValuesFromUrl(String requestUri) {
        // With no separator match, this is the result: the uri with its leading slashes removed.
        String updatedRequestUri =
                StringUtils.stripStart(requestUri, "/");

        if (requestUri != null) {
            String separator = applicationConfiguration.getDynamicStateLinkIdentifier();
            // The separator is used as a regular expression by split, so regex metacharacters in
            // the configured identifier change how the uri is cut.
            String[] parts = requestUri.split(separator);

            // With exactly one separator, for example "/page<sep>state", only "page" is kept. When
            // the split yields more than two parts, the default value stands.
            if (parts.length == 2) {
                // dynamic url, drop the state part of the url
                updatedRequestUri = StringUtils.stripStart(parts[0], "/");
            } else if (parts.length == 1) {
                // /state/ with no state info at all?
                updatedRequestUri = StringUtils
                        .stripEnd(StringUtils.stripStart(parts[0], "/"), separator);

            }
        }
        return updatedRequestUri;
    }

    /**
     * Removes the context path from the url
     */
    private String removeContextRootFromUrl(HttpServletRequest request, String url) {
        // For the root context "" this gives "/", which paths that already had their leading
        // slashes stripped never start with, so nothing is removed. For "/app" it gives "app/".
        String context = new StringBuilder().append(stripLeadingSlash(request.getContextPath())).append("/").toString();
        String strippedPath;
        if (StringUtils.isNotBlank(context) && url.startsWith(context)) {
            strippedPath = url.substring(context.length(), url.length());
        } else {
            strippedPath = url;
        }
        return strippedPath;
    }
}
