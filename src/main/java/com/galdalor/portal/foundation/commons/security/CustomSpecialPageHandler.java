/*
 * Spring Security handler that answers access denial, authentication failure and logout by sending
 * the browser to a portal-specific special page. Each entry point first works out a portal name,
 * from a request parameter, the "redirectPortal" cookie or the request URI. The typed
 * redirectToSpecialPage then asks the portal service for that portal's page of the given
 * SpecialPageType. If the portal is missing, access to it is denied, or it defines no page, the
 * server-wide URL in defaultUrlMap, keyed by the enum constant's name, is used instead. ErrorPage
 * is rendered into the current response by include, and every other type is sent as an HTTP
 * redirect. setDefaultUrlMap must be called before any fallback lookup happens.
 */
package com.galdalor.portal.foundation.commons.security;

import com.galdalor.commons.utils.CookieUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.LinkBusinessProcess;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.business.service.PortalBusinessService;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Role;
import com.galdalor.portal.foundation.domain.model.SpecialPageType;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.UrlResolverUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.security.web.util.UrlUtils;

public class CustomSpecialPageHandler implements AccessDeniedHandler, AuthenticationFailureHandler,
        LogoutSuccessHandler {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CustomSpecialPageHandler.class);
    /**
     * Used both to find the portal segment in a URI and to build the
     * "/portals/<portal>/pages/<page>" landing path.
     */
    private static final String PORTAL_REST_TOKEN = "/portals/";
    private static final String EXTENSION_IDENTIFIER = ".";
    private static final String REQUEST_PARAM_PORTAL_NAME = "portalName";
    private static final String ERROR_XML = "<errorMessage><message>Access Denied</message></errorMessage>";
    private final PortalBusinessService portalBusinessService;
    private final LinkBusinessService linkBusinessService;
    private final LinkBusinessProcess linkBusinessProcess;
    private final SecurityHelper securityHelper;
    /**
     * Keys are SpecialPageType names such as "LoginPage". The map is set through a setter rather
     * than the constructor, so it stays null until setDefaultUrlMap runs.
     */
    private Map<String, String> defaultUrlMap;

    @Autowired
    public CustomSpecialPageHandler(PortalBusinessService pPortalBusinessService,
            @Qualifier("securityHelper") SecurityHelper pSecurityHelper, LinkBusinessService pLinkBusinessService,
            @Qualifier("linkBusinessProcess") LinkBusinessProcess pLinkBusinessProcess) {
        this.portalBusinessService = pPortalBusinessService;
        this.securityHelper = pSecurityHelper;
        this.linkBusinessService = pLinkBusinessService;
        this.linkBusinessProcess = pLinkBusinessProcess;
    }

    /**
     * Removes the context path, strips leading slashes, and asks the link service which portal the
     * remaining path belongs to. For example, "/ctx/portals/portal-a/pages/home" with context
     * "/ctx" is looked up as "portals/portal-a/pages/home". If that lookup throws anything, the
     * name is parsed out of the raw URI instead, and the result may be null.
     */
    public String getPortalNameFromRequest(String requestUri, String contextPath) {
        // replaceFirst treats contextPath as a regular expression and removes its first match,
        // wherever in the URI that match occurs.
        String url = requestUri.replaceFirst(contextPath, "");
        if (url.contains("/")) {
            url = FoundationUrlUtils.stripLeadingSlashes(url);
        }
        String portalName;
        try {
            // the URL could be page-in-portal path. Get context from given URL.
            portalName = linkBusinessService.getContextAsPerUrl(url);
        } catch (Exception e) {
            // exception thrown if context does not exist as per given URL
            portalName = getBarePortalName(requestUri);
            // A URI such as "/ctx/portals/portal-a.html" yields "portal-a.html" here, which
            // becomes "portal-a".
            if (portalName != null && portalName.contains(EXTENSION_IDENTIFIER)) {
                portalName = removeExtensionFromName(portalName);
            }
        }

        return portalName;
    }

    /**
     * Strips the extension from the given text. For example, if the given text is <code>portal-a.html</code>, this
     * method returns <code>portal-a</code>.
     * 
     * @param requestUri
     *            The given text.
     * @return The given text minus its extension.
     */
    private String removeExtensionFromName(String requestUri) {
        // The cut is made at the first dot, so "a.b.html" gives "a". The caller must make sure a
        // dot is present, because indexOf returns -1 otherwise and substring would throw.
        int firstIndex = requestUri.indexOf(EXTENSION_IDENTIFIER);
        return requestUri.substring(0, firstIndex);
    }

    /**
     * Retrieves only the portal name from the <code>requestUri</code>. For example, take the following cat page URI:
     * <code>portals/portal-a/pages/catPage</code> Calling this method on the above URI returns <code>portal-a</code>.
     * 
     * @param requestUri
     *            The URI to parse.
     * @return The portal name.
     */
    private String getBarePortalName(String requestUri) {
        if (requestUri.contains(PORTAL_REST_TOKEN)) {
            // The last occurrence is used, so "/x/portals/p/portals/q/pages" yields "q". A URI
            // that ends with "/portals/" yields an empty string.
            int lastIndex = requestUri.lastIndexOf(PORTAL_REST_TOKEN);
            String strippedUri = requestUri.substring(lastIndex + PORTAL_REST_TOKEN.length());
            if (strippedUri.contains("/")) {
                int firstForwardSlash = strippedUri.indexOf('/');
                return strippedUri.substring(0, firstForwardSlash);
            }
            return strippedUri;
        }
        return null;
    }

    /**
     * A portal-specific lookup is attempted only when portalName is non-null. The unbraced if
     * covers the whole try statement. Only ItemNotFoundException and AccessDeniedException fall
     * back to the default; any other exception propagates to the caller.
     */
    public void redirectToSpecialPage(HttpServletRequest request, HttpServletResponse response,
            SpecialPageType specialPageType, String portalName, Map<String, Object> parameters) throws IOException {
        String specialPageName = null;
        if (portalName != null)
            try {
                // Get the special page from the specific portal
                specialPageName = getSpecialPageUri(portalName, specialPageType);
            } catch (ItemNotFoundException e) {
                // Portal does not exist
                LOGGER.debug("Portal {} not found", portalName);
                // Use server-scoped default URL
                specialPageName = getDefaultUrl(specialPageType);
            } catch (AccessDeniedException ade) {
                // Access denied to Portal
                LOGGER.debug("Access denied to resource on portal {}, redirecting to server-scoped default URL for {}",portalName,specialPageType);
                // use server-scoped default URL
                specialPageName = getDefaultUrl(specialPageType);
            }
        // If specific portal doesn't exist or doesn't define the special page
        if (StringUtils.isEmpty(specialPageName)) {
            // Use server-scoped default URL
            specialPageName = getDefaultUrl(specialPageType);
        }

        // With include, the error page renders inside the current response at the requested URL.
        // No portal cookie is set on this path.
        if (SpecialPageType.ErrorPage.equals(specialPageType)) {
            includeSpecialPage(request, response, specialPageName, parameters);
        }
        else {
            redirectToSpecialPage(request, response, portalName, specialPageName, parameters);
        }
    }

    public void redirectToSpecialPage(HttpServletRequest request, HttpServletResponse response,
            SpecialPageType specialPageType, String portalName) throws IOException {
        // Passes a fresh empty map, so callers of this overload add no query parameters.
        redirectToSpecialPage(request,response,specialPageType,portalName,new HashMap<String, Object>());
    }
    
    public void includeSpecialPage(HttpServletRequest request, HttpServletResponse response, String specialPageName,
            Map<String, Object> parameters) throws IOException {
        // A null page name does nothing and leaves the response untouched.
        if (specialPageName != null) {
            String redirectUrl = specialPageName;
            String redirectUrlWithParams = FoundationUrlUtils.appendParametersToUrl(redirectUrl, parameters);
            // The headers are set here because a resource pulled in by include cannot change the
            // response headers itself.
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            try {
                request.getRequestDispatcher(redirectUrlWithParams).include(request, response);
            } catch (ServletException e) {
                // Wraps ServletException because this method declares only IOException.
                throw new FoundationRuntimeException(e);
            }
        }

    }

    public void redirectToSpecialPage(HttpServletRequest request, HttpServletResponse response, String portalName,
            String specialPageName, Map<String, Object> parameters) throws IOException {
        if (portalName != null) {
            // The cookie remembers which portal sent the user, so a later onAuthenticationFailure
            // can recover it without parsing the URI.
            CookieUtils.addCookie(response, "redirectPortal", portalName);
        }
        if (specialPageName != null) {

            String redirectUrl;
            // Spring's isAbsoluteUrl checks for a scheme. Relative pages are prefixed with the
            // context path, so "/login" under "/ctx" becomes "/ctx/login".
            if (UrlUtils.isAbsoluteUrl(specialPageName)) {
                redirectUrl = specialPageName;
            } else {
                redirectUrl = request.getContextPath() + specialPageName;
            }
            redirect(response, redirectUrl, parameters);
        }
    }

    public void redirectToSpecialPage(HttpServletRequest request, HttpServletResponse response, String portalName,
            String specialPageName) throws IOException {
        redirectToSpecialPage(request, response, portalName, specialPageName, new HashMap<String, Object>());        
    }
    
    /**
     * For DefaultLandingPage, the first configured default landing link takes precedence over the
     * page name stored on the portal. Every other type returns the portal service's value
     * unchanged, which may be null or empty. Throws ItemNotFoundException when the portal service
     * does.
     */
    public String getSpecialPageUri(String portalName, SpecialPageType specialPageType) throws ItemNotFoundException {
        String specialPageUri = portalBusinessService.getSpecialPageUri(portalName, specialPageType);
        if (SpecialPageType.DefaultLandingPage.equals(specialPageType)) {
            List<Link> defaultLandingLinks = linkBusinessProcess.getDefaultLandingLinks(portalName);
            if (defaultLandingLinks != null && defaultLandingLinks.size() > 0) {
                // override default landing page selected at the portal with configured indicator.
                specialPageUri = defaultLandingLinks.get(0).getUrl();
                if (!StringUtils.isEmpty(specialPageUri) && !StringUtils.contains(specialPageUri, "://")
                        && !StringUtils.startsWith(specialPageUri, "/")) {
                    // prepend with slash
                    specialPageUri = "/" + specialPageUri;
                }
            } else if (specialPageUri != null) {
                // Turns the stored page name into a path. For example, portal "portal-a" and page
                // "home" give "/portals/portal-a/pages/home". Both segments are path-encoded.
                specialPageUri = PORTAL_REST_TOKEN
                        + FoundationUrlUtils.urlEncodePath(portalName)
                        + "/pages/"
                        + FoundationUrlUtils.urlEncodePath(specialPageUri);
            }
        }
        return specialPageUri;
    }

    private void redirect(HttpServletResponse response, String redirectUrl, Map<String, Object> parameters)
            throws IOException {
        String redirectUrlWithParams = FoundationUrlUtils.appendParametersToUrl(redirectUrl, parameters);
        // Parameters go into the query string because a redirect carries no request body.
        response.sendRedirect(redirectUrlWithParams);
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
            AccessDeniedException accessDeniedException) throws IOException {
        // The attempt is logged before the response is chosen, for both REST and browser requests.
        logUnauthorized(request);
        // redirect if not REST request else return 403 header
        if (UrlResolverUtil.isRestRequest(request)) {
            // REST clients receive a 403 status with a fixed XML body instead of a redirect to an
            // HTML page.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().write(ERROR_XML);
        } else {
            redirectForAccessDenied(request, response);
        }
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException, ServletException {
        // The cookie set by an earlier redirect takes priority over URI parsing.
        String portalName = CookieUtils.getCookieValue(request, "redirectPortal");
        if (portalName == null) {
            String requestUri = getRequestUriFromSessionOrRequest(request);
            portalName = getPortalNameFromRequest(requestUri, request.getContextPath());
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        // Carries the "redirect" parameter through to the failure page, so the user's destination
        // survives the failed attempt.
        if (request.getParameter("redirect") != null) {
            parameters.put("redirect", request.getParameter("redirect"));
        }
        redirectToSpecialPage(request, response, SpecialPageType.AuthenticationFailurePage, portalName, parameters);
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {
        // Once a response is committed, a redirect on it would throw IllegalStateException, so
        // nothing is done in that case.
        if (!response.isCommitted()) {
            String portalName = request.getParameter(REQUEST_PARAM_PORTAL_NAME);
            if (portalName != null) {
                CookieUtils.addCookie(response, "redirectPortal", portalName);
            }
            redirectToSpecialPage(request, response, SpecialPageType.LogoutPage, portalName);
        }
    }

    String getDefaultUrl(SpecialPageType specialPageType) {
        // Returns null when no URL is configured for the type. Throws NullPointerException if
        // setDefaultUrlMap has not been called.
        return defaultUrlMap.get(specialPageType.name());
    }

    public void setDefaultUrlMap(Map<String, String> pDefaultUrlMap) {
        this.defaultUrlMap = pDefaultUrlMap;
    }

    private String getRequestUriFromSessionOrRequest(HttpServletRequest request) {
        // Passing false avoids creating a session just to look for a saved request.
        HttpSession httpSession = request.getSession(false);
        SavedRequest savedRequest = null;
        if(httpSession != null) {
            // This attribute holds the request that Spring Security saved before sending the user
            // to log in. The original target is therefore preferred over the login URI itself.
            savedRequest = (SavedRequest) httpSession.getAttribute("SPRING_SECURITY_SAVED_REQUEST");
        }
        String requestUri;
        if (savedRequest == null) {
            requestUri = request.getRequestURI();
        } else {
            // getRedirectUrl returns a full URL with scheme and host. getPortalNameFromRequest
            // then handles it through the "/portals/" fallback when the link lookup fails.
            requestUri = savedRequest.getRedirectUrl();
        }
        return requestUri;
    }

    public void logUnauthorized(HttpServletRequest request) {
        // Anonymous users are not logged. The isWarnEnabled check comes first so the security
        // lookups are skipped entirely when warnings are off.
        if (LOGGER.isWarnEnabled() && !securityHelper.checkRoleInAuthorities(Role.ANONYMOUS)) {
            UserDetails user = securityHelper.getCurrentUser();
            LOGGER.warn(LogEvents.WARN.UNAUTHORIZED_ACCESS, user.getUsername(), request.getRemoteAddr(), request.getServletPath());
        }
    }
    
    /**
     * Anonymous users are sent to the login page, and the URI they asked for is stored in a
     * "redirectUrl" cookie, but only when a portal could be resolved. Authenticated users are sent
     * to the access-denied page instead.
     */
    public void redirectForAccessDenied(HttpServletRequest request, HttpServletResponse response) {
        String requestUri = request.getRequestURI();
        String portalName = getPortalNameFromRequest(requestUri, request.getContextPath());
        SpecialPageType specialPageType;
        if (securityHelper.checkRoleInAuthorities(Role.ANONYMOUS)) {
            specialPageType = SpecialPageType.LoginPage;
            if (portalName != null) {
                CookieUtils.addCookie(response, "redirectUrl", requestUri);
            }
        } else {
            specialPageType = SpecialPageType.AccessDeniedPage;
        }
        try {
            redirectToSpecialPage(request, response, specialPageType, portalName);
        } catch (IOException e) {
            // IOException is rethrown unchecked because this method declares no checked
            // exceptions. Only the message is kept, not the cause.
            throw new FoundationRuntimeException("IOException: " + e.getMessage());
        }   
    }
}
