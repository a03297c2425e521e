/*
 * Blocks requests to friendly URLs whose redirect target fails a white-list check, sending them to
 * the error page instead of down the chain. Each request's lookup path is cut to its static part.
 * That part and the configured white-list location go to the URL filter helper, which makes the
 * decision. A rejection message reaches the special page handler as the errorMessage parameter.
 * With no white-list location configured, or a path that is not a friendly URL, the request
 * continues unchanged.
 */
package com.galdalor.portal.foundation.presentation.filter.impl;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.business.utils.LinkUtils;
import com.galdalor.portal.foundation.commons.security.CustomSpecialPageHandler;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.SpecialPageType;
import com.galdalor.portal.foundation.presentation.filter.helper.URLFilterHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

/**
 * <p/>
 * If the request url is a friendly url and a white list location is configured,
 * the url is validated against the white list; disallowed redirects are sent to the error page
 * <p/>
 */
public class RedirectFilter extends OncePerRequestFilter {

    private final UrlPathHelper urlPathHelper;
    private final CustomSpecialPageHandler specialPageHandler;
    private final URLFilterHelper urlFilterHelper;
    private final BackbaseConfiguration backbaseConfiguration;
    private final ApplicationConfiguration applicationConfiguration;

    /**
     * Configuration key for the white-list location; an empty or absent value turns the check off
     * for every request.
     */
    public static final String URL_WHITE_LIST_LOCATION = "foundation.url.white.list.location";

    public RedirectFilter(UrlPathHelper pUrlPathHelper, CustomSpecialPageHandler pCustomSpecialPageHandler, URLFilterHelper pUrlFilterHelper,
                          BackbaseConfiguration pBackbaseConfiguration, ApplicationConfiguration pApplicationConfiguration) {
        this.urlPathHelper = pUrlPathHelper;
        this.specialPageHandler = pCustomSpecialPageHandler;
        this.urlFilterHelper = pUrlFilterHelper;
        this.backbaseConfiguration = pBackbaseConfiguration;
        this.applicationConfiguration = pApplicationConfiguration;

    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        // The static part is derived from the lookup path, but the friendly-URL test below uses
        // the full lookup path, including any dynamic state part.
        String requestUrl = urlPathHelper.getLookupPathForRequest(request);
        String url = extractStaticUrl(requestUrl);
        boolean isFriendlyUrl = LinkUtils.isValidFriendlyUrl(requestUrl);
        String pathToWhiteListUrls = backbaseConfiguration.getString(URL_WHITE_LIST_LOCATION);

        // Short-circuit order means the helper, which also receives the response, is only
        // consulted for friendly URLs when a white list is configured.
        if (isFriendlyUrl && StringUtils.isNotEmpty(pathToWhiteListUrls) && !isValidRedirect(request, response, url, pathToWhiteListUrls)) {
            // The path is URL-encoded before it is placed in the message shown on the error page.
            String message = "Redirect to external url from [" + FoundationUrlUtils.urlEncodePath(url) + "] is not allowed.";
            forwardToErrorPage(request, response, message);
        } else {
            filterChain.doFilter(request, response);
        }
    }

    private boolean isValidRedirect(HttpServletRequest request, HttpServletResponse response, String url, String path)
            throws IOException, ServletException {
        return urlFilterHelper.isValidRedirectLink(request, response, url, path);
    }

    private void forwardToErrorPage(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("errorMessage", message);
        specialPageHandler.redirectToSpecialPage(request, response, SpecialPageType.ErrorPage, null, parameters);
    }

    //extracts the static part of the url (part before the dynamic state link identifier), without leading slashes
    private String extractStaticUrl(final String requestUri) {
        // Default result, kept when the split below yields zero or more than two parts; stripStart
        // returns null for a null path.
        String staticPart = StringUtils.stripStart(requestUri, "/");
        if (requestUri != null) {
            String separator = applicationConfiguration.getDynamicStateLinkIdentifier();
            // split treats the identifier as a regular expression and drops trailing empty
            // strings. Example with identifier "-": "/home-x" gives ["/home","x"] and the result
            // "home", while "/a-b-c" gives three parts, so the default "a-b-c" is kept.
            String[] parts = requestUri.split(separator);
            if (parts.length == 2) {
                staticPart = StringUtils.stripStart(parts[0], "/");
            } else if (parts.length == 1) {
                // stripEnd removes any trailing characters that occur in the identifier, treating
                // it as a character set rather than a suffix.
                staticPart = StringUtils.stripEnd(StringUtils.stripStart(parts[0], "/"), separator);
            }
        }
        return staticPart;
    }
}
