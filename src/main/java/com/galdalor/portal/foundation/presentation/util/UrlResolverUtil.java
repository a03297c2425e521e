package com.galdalor.portal.foundation.presentation.util;

import com.galdalor.portal.foundation.commons.utils.ItemUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UrlPathHelper;

/**
 * Helpers to classify incoming requests by their path and to turn the URLs stored in items (which may use the
 * {@code $(contextRoot)} placeholder) into URLs that can be fetched.
 */
public final class UrlResolverUtil {

    /**
     * Path prefix of the content proxy ({@code ContentController}).
     */
    private static final String CONTENT_PROXY_PATH = "/content/";

    /**
     * Configured only in the static block and only read afterwards.
     */
    private static final UrlPathHelper URL_PATH_HELPER = new UrlPathHelper();

    static {
        // the callers decode the path themselves
        URL_PATH_HELPER.setUrlDecode(false);
    }

    private UrlResolverUtil() {
    }

    /**
     * Returns the path of the request within the web application, without the context path and still URL encoded,
     * e.g. "/portals/p1/pages/home" for "/portalserver/portals/p1/pages/home".
     *
     * @param request the request
     * @return the path within the application
     */
    public static String extractRequestPath(final HttpServletRequest request) {
        // Includes the servlet path and path info; only the context path is removed.
        return URL_PATH_HELPER.getPathWithinApplication(request);
    }

    /**
     * A request for the content proxy, which is passed on to content services untouched.
     *
     * @param request the request
     * @return true if the path starts with /content/
     */
    public static boolean isContentProxyRequest(final HttpServletRequest request) {
        return extractRequestPath(request).startsWith(CONTENT_PROXY_PATH);
    }

    /**
     * A REST request asks for data instead of a rendered page: its path ends with .xml or .json, its method is not
     * GET, or it does not accept HTML (as a browser loading a page does).
     *
     * @param request the request
     * @return true for a REST request
     */
    public static boolean isRestRequest(final HttpServletRequest request) {
        String path = extractRequestPath(request);
        // The suffix checks are case-sensitive, so ".XML" does not match; any method other than
        // GET counts as REST, including form posts.
        if (path.endsWith(".xml") || path.endsWith(".json") || !"GET".equalsIgnoreCase(request.getMethod())) {
            return true;
        }
        String accept = request.getHeader("Accept");
        return accept == null || !accept.contains("text/html");
    }

    /**
     * A URL is local when it points into this server: it has text and is not absolute.
     *
     * @param url the URL, possibly with the context root placeholder
     * @return true if the URL is local
     */
    public static boolean isLocalRequest(final String url) {
        // Both "$(contextRoot)/x" and "x" are local; null and blank URLs are not.
        return StringUtils.hasText(url) && !UrlUtils.isAbsoluteUrl(url);
    }

    /**
     * Replaces a leading {@code $(contextRoot)} placeholder with the context path of the request.
     *
     * @param url the URL
     * @param request the request
     * @return the URL with the placeholder replaced, or the URL unchanged
     */
    public static String resolveContextRootVar(final String url, final HttpServletRequest request) {
        if (url != null && url.startsWith(ItemUtils.CONTEXT_ROOT)) {
            // E.g. with context path "/portalserver", CONTEXT_ROOT + "/static/a.js" becomes
            // "/portalserver/static/a.js"; the root context gives "/static/a.js".
            return request.getContextPath() + url.substring(ItemUtils.CONTEXT_ROOT.length());
        }
        return url;
    }

    /**
     * Turns a URL into an absolute one: absolute URLs stay as they are, {@code $(contextRoot)} becomes the context path
     * and paths starting with a slash get the scheme, host and port of the current request.
     *
     * @param url the URL
     * @return the absolute URL, or null if the URL is empty or a relative path
     */
    public static String resolveUrl(final String url) {
        if (!StringUtils.hasText(url)) {
            return null;
        }
        if (UrlUtils.isAbsoluteUrl(url)) {
            return url;
        }
        // Only URLs that are not absolute need a request bound to the thread; without one this
        // throws IllegalStateException.
        HttpServletRequest request = ContextUtils.getCurrentRequest();
        String path = resolveContextRootVar(url, request);
        // A relative path such as "img/a.png" cannot be resolved, so null is returned.
        if (!path.startsWith("/")) {
            return null;
        }
        // The query of the current request is dropped, so the result carries only the resolved
        // path.
        return ServletUriComponentsBuilder.fromContextPath(request).replacePath(path).replaceQuery(null).build()
                .toUriString();
    }
}
