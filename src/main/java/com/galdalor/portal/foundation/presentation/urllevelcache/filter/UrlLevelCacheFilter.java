/*
 * Servlet filter that answers cacheable GET requests from the URL-level cache and passes every
 * other request down the filter chain. For each HTTP request that is not a content-proxy request,
 * it fills the thread-local RequestContext with the design and dev flags, the context path and the
 * cacheable flag. For cacheable requests it also stores the complete URL, locale, authorities key
 * and referer state key, then asks UrlLevelCacheManager for an entry. On a hit it writes the
 * response itself and skips the chain: as HTML through RenderItemRenderer after a
 * BeforeURLCacheResponseEvent, or as stored XML.
 */
package com.galdalor.portal.foundation.presentation.urllevelcache.filter;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheManager;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.utils.LinkUtils;
import com.galdalor.portal.foundation.business.utils.context.RequestContext;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.caching.UrlLevelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.presentation.event.BeforeURLCacheResponseEvent;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.foundation.presentation.renderer.RenderItemRenderer;
import com.galdalor.portal.foundation.presentation.urllevelcache.entity.MarshalledResponseCacheEntity;
import com.galdalor.portal.foundation.presentation.urllevelcache.entity.RenderedResponseCacheEntity;
import com.galdalor.portal.foundation.presentation.util.UrlResolverUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.UrlPathHelper;
import org.springframework.web.util.WebUtils;

/**
 * Intercepts HTTP communication and enables processing a request before/after
 * the request is processed by a servlet.
 */
public class UrlLevelCacheFilter extends GenericFilterBean {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(UrlLevelCacheFilter.class);
    /**
     * These keywords are passed with the lookup path to
     * FoundationUrlUtils.checkUrlStartsWithExcludedKeywords, and that call's result decides
     * whether a non-resource GET request is cacheable.
     */
    private static final Set<String> EXCLUSION_PATTERNS = new HashSet<>(Arrays.asList("login", "logout", "error", "static", "import", "orchestrator",
            "content", "publishing", "users", "catalog", "proxy", "configuration", "templates", "groups", "auditevents", "auditmeta",
            "versions", "ps_statistics", "caches", "export", "dashboard", "cxp-manager"));
    private static final String CONFIGURATION_PREFIX = "foundation";
    /**
     * Resolves to foundation.cache.urllevel.enabled and is read only by isUrlLevelCacheEnabled.
     */
    private static final String ENABLE_URL_LEVEL_CACHE = CONFIGURATION_PREFIX + ".cache.urllevel.enabled";

    /**
     * All collaborators are injected once through the constructor and shared by all requests. The
     * filter keeps no per-request fields; per-request values go to the thread-local
     * RequestContext.
     */
    private final RenderItemRenderer renderItemRenderer;
    private final SecurityHelper securityHelper;
    private final UrlLevelCacheManager urlLevelCacheManager;
    private final UrlPathHelper urlPathHelper;
    private final ApplicationConfiguration applicationConfiguration;
    private final EventDispatcher eventDispatcher;

    /**
     * Constructor.
     *
     * @param pSecurityHelper     instance of SecurityHelper.
     * @param pRenderItemRenderer instance of RenderItemRenderer.
     */
    @Autowired
    public UrlLevelCacheFilter(@Qualifier("securityHelper") SecurityHelper pSecurityHelper,
                               @Qualifier("renderItemRenderer") RenderItemRenderer pRenderItemRenderer,
                               @Qualifier("urlLevelCacheManager") UrlLevelCacheManager pUrlLevelCacheManager,
                               UrlPathHelper pUrlPathHelper,
                               @Qualifier("eventDispatcher") EventDispatcher pEventDispatcher,
                               @Qualifier("applicationConfiguration") ApplicationConfiguration pApplicationConfiguration) {
        securityHelper = pSecurityHelper;
        renderItemRenderer = pRenderItemRenderer;
        urlLevelCacheManager = pUrlLevelCacheManager;
        urlPathHelper = pUrlPathHelper;
        eventDispatcher = pEventDispatcher;
        applicationConfiguration = pApplicationConfiguration;

        // The fields are assigned before this check because isUrlLevelCacheEnabled reads
        // applicationConfiguration. The enabled state is logged once per filter instance.
        if (isUrlLevelCacheEnabled()) {
            LOGGER.info("Url level cache is enabled");
        } else {
            LOGGER.info("Url level cache is disabled");
        }
    }

    /**
     * Handle HTTP request.
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param chain    FilterChain
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

        // The finally block also runs after the early return on a cache hit and after any
        // exception, so the thread-local context is cleared before the thread serves another
        // request.
        try {
            if (request instanceof HttpServletRequest) {
                final HttpServletRequest servletRequest = (HttpServletRequest) request;
                final HttpServletResponse servletResponse = (HttpServletResponse) response;

                // Non-HTTP requests and content-proxy requests skip all context setup, including
                // the cacheable flag, and go straight to the chain.
                if (!UrlResolverUtil.isContentProxyRequest(servletRequest)) {

                    final RequestContext requestContext = ThreadLocalRequestContext.getContext();
                    setDesignmode(servletRequest, requestContext);
                    requestContext.setContextPath(servletRequest.getContextPath());

                    // A cacheable request gets TRUE even when the lookup below then misses; a
                    // non-cacheable one gets FALSE.
                    if (isCacheableRequest(servletRequest)) {
                        //Request should be cached if enabled
                        requestContext.setUrlCacheable(Boolean.TRUE);

                        final UrlLevelCacheEntity urlLevelCacheEntity = getUrlLevelCacheEntity(servletRequest);

                        if (urlLevelCacheEntity != null) {
                            //Cache hit
                            sendResponseFromCache(servletRequest, servletResponse, urlLevelCacheEntity);
                            // Returning here skips chain.doFilter, so no downstream filter or
                            // servlet handles a cache hit.
                            return;
                        }
                    } else {
                        //Request is not cacheable, thus set the flag accordingly
                        requestContext.setUrlCacheable(Boolean.FALSE);
                    }
                }
            }

            //No cached response available
            chain.doFilter(request, response);
        } finally {
            ThreadLocalRequestContext.clearContext();
        }
    }

    /**
     * The flags are set only in editorial mode with the global model; otherwise the context keeps
     * what it held. A missing parameter parses as false, and devmode also needs debug
     * configuration, e.g. ?designmode=true&devmode=true with debug off gives design true and dev
     * false.
     */
    private void setDesignmode(HttpServletRequest servletRequest, RequestContext requestContext) {
        if (applicationConfiguration.isEditorial() && securityHelper.isUsingGlobalModel()) {
            final boolean designmode = Boolean.valueOf(servletRequest.getParameter("designmode"));
            final boolean devmode = Boolean.valueOf(servletRequest.getParameter("devmode"));
            requestContext.setDesignMode(designmode);
            requestContext.setDevMode(devmode && applicationConfiguration.isDebug());
        }
    }

    /**
     * Stores the lookup inputs on the request context, then generates the key and returns the
     * cached entry, or null on a miss.
     */
    private UrlLevelCacheEntity getUrlLevelCacheEntity(HttpServletRequest servletRequest) {
        final RequestContext requestContext = ThreadLocalRequestContext.getContext();

        final String completeUrl = generateCompleteUrl(servletRequest);
        requestContext.setOriginalRequestedUrl(completeUrl);
        requestContext.setLocale(RequestContextUtils.getLocale(servletRequest));

        final String authoritiesCacheKey = generateAuthoritiesCacheKey();
        requestContext.setAuthoritiesCacheKey(authoritiesCacheKey);

        final String url2State = generateUrlToStateCacheKey(servletRequest);
        requestContext.setUrlToStateCacheKey(url2State);

        // generateCacheKey takes no arguments, so the context values set above are the only
        // per-request inputs this method supplies.
        final UrlLevelCacheKey cacheKey = urlLevelCacheManager.generateCacheKey();
        final UrlLevelCacheEntity urlLevelCacheEntity = urlLevelCacheManager.getUrlLevelCacheEntity(cacheKey);

        if (LOGGER.isDebugEnabled()) {
            if (urlLevelCacheEntity == null) {
                LOGGER.debug("UrlLevelCacheEntity not found in cache. Authorities {} and url {}", authoritiesCacheKey, completeUrl);
            } else {
                LOGGER.debug("UrlLevelCacheEntity found in cache. Serving url {} content for authorities {} from cache", completeUrl, authoritiesCacheKey);
            }
        }

        return urlLevelCacheEntity;
    }

    private String generateUrlToStateCacheKey(HttpServletRequest request) {
        try {
            String referer = request.getHeader("Referer");
            if (referer == null) {
                return "";
            }
            final URI refererUri = new URI(referer);
            final String requestUri = refererUri.getPath();
            if (containsState(requestUri)) {
                return requestUri;
            } else {
                LOGGER.debug("The request referer does not have state");
                return "";
            }
        } catch (URISyntaxException e) {
            LOGGER.debug("The request referer uri syntax is wrong");
            return "";
        }
    }

    /**
     * A double slash anywhere in the path counts as state.
     */
    private boolean containsState(String requestUri) {
        return requestUri.contains("//");
    }

    private void sendResponseFromCache(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                       UrlLevelCacheEntity urlLevelCacheEntity) throws ServletException {

        // RenderedResponseCacheEntity extends UrlLevelCacheEntity directly, not
        // MarshalledResponseCacheEntity, so at most one branch matches. Any other subclass ends in
        // a ServletException.
        if (urlLevelCacheEntity instanceof RenderedResponseCacheEntity) {
            sendRenderedResponseFromCache(servletRequest, servletResponse, (RenderedResponseCacheEntity) urlLevelCacheEntity);
        } else if (urlLevelCacheEntity instanceof MarshalledResponseCacheEntity) {
            sendMarshalledResponseFromCache(servletResponse, (MarshalledResponseCacheEntity) urlLevelCacheEntity);
        } else {
            throw new ServletException("UrlLevelCacheEntity instance should be of a known subclasses. Cache instance:" + urlLevelCacheEntity);
        }
    }

    private void sendRenderedResponseFromCache(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                               RenderedResponseCacheEntity cacheEntity) throws ServletException {
        try {
            // The event is dispatched before any attribute or output is written, so a failing
            // handler aborts the hit with nothing sent. Every exception in this block is rethrown
            // as a ServletException.
            dispatchRenderedResponseEvent(cacheEntity.getRootItem());

            // The render map and the cache entity are placed on the request and the context before
            // the renderer writes from the entity.
            servletRequest.setAttribute("com.galdalor.portal.foundation.presentation.renderMap", cacheEntity.getChildRenderItems());
            ThreadLocalRequestContext.getContext().setUrlLevelCacheEntity(cacheEntity);

            servletResponse.setContentType("text/html;charset=UTF-8");
            renderItemRenderer.setCanonicalHeader(servletResponse, cacheEntity.getRootItem());
            renderItemRenderer.writeResponseFromRenderItemHolder(servletResponse.getWriter(), cacheEntity);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private void sendMarshalledResponseFromCache(ServletResponse response, MarshalledResponseCacheEntity cacheEntity) throws ServletException {
        try {
            // The stored XML string is written as it is. Setting the content type before getWriter
            // makes the UTF-8 charset apply to the writer.
            response.setContentType("application/xml;charset=UTF-8");
            response.getWriter().write(cacheEntity.getMarshalledResponse());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private String generateCompleteUrl(HttpServletRequest servletRequest) {
        StringBuffer requestURL = servletRequest.getRequestURL();
        if (servletRequest.getQueryString() != null) {
            requestURL.append("?").append(servletRequest.getQueryString());
        }
        return requestURL.toString();
    }

    /**
     * Builds a key that does not depend on authority order: the TreeSet sorts and deduplicates the
     * authorities' toString values, which are then joined by hyphens. E.g. ROLE_B, ROLE_A, ROLE_A
     * gives ROLE_A-ROLE_B, and no authorities give an empty string.
     */
    private String generateAuthoritiesCacheKey() {
        final Collection<? extends GrantedAuthority> grantedAuthorities = securityHelper.getAuthoritiesForUser();
        final Set<String> grantedAuthoritiesAsString = new TreeSet<>();

        for (GrantedAuthority grantedAuthority : grantedAuthorities) {
            grantedAuthoritiesAsString.add(grantedAuthority.toString());
        }

        StringBuilder authoritiesCacheKey = new StringBuilder();

        for (String grantedAuthorityAsString : grantedAuthoritiesAsString) {
            authoritiesCacheKey.append(grantedAuthorityAsString).append("-");
        }

        //We only truncate when we have at least one authority.
        if (authoritiesCacheKey.length() > 0) {
            // Drops the trailing hyphen that the loop appends after the last authority.
            authoritiesCacheKey.setLength(authoritiesCacheKey.length() - 1);
        }

        LOGGER.debug("AuthoritiesCacheKey {}", authoritiesCacheKey);
        return authoritiesCacheKey.toString();
    }

    /**
     * A request is cacheable only when the cache is enabled, the method is exactly GET, the file
     * name does not end with any LinkUtils.RESOURCES entry, and the exclusion check returns true.
     * If any step fails, the result stays false.
     */
    private boolean isCacheableRequest(HttpServletRequest request) {
        boolean isCacheableRequest = false;

        if (isUrlLevelCacheEnabled() && "GET".equals(request.getMethod())) {
            //We are only dealing with GET HTTP methods
            String requestUri = urlPathHelper.getLookupPathForRequest(request);

            //this might give abc.png, xyz.css etc.
            String fileName = WebUtils.extractFullFilenameFromUrlPath(requestUri);

            //Resource files are not cached
            if (!endsWith(LinkUtils.RESOURCES, fileName)) {
                isCacheableRequest = FoundationUrlUtils.checkUrlStartsWithExcludedKeywords(EXCLUSION_PATTERNS, requestUri);
            }
        }

        return isCacheableRequest;
    }

    /**
     * Defaults to true when the configuration is null or lacks the key; otherwise the configured
     * boolean decides. Being final, it cannot be overridden, so the constructor's call always runs
     * this code.
     */
    public final boolean isUrlLevelCacheEnabled() {
        //Default is true.
        boolean isEnabled = true;

        if (applicationConfiguration != null && applicationConfiguration.containsKey(ENABLE_URL_LEVEL_CACHE)) {
            isEnabled = applicationConfiguration.getBoolean(ENABLE_URL_LEVEL_CACHE);
        }

        return isEnabled;
    }

    /**
     * Returns true as soon as objectToBeFound ends with an entry of the array. A null array, or
     * one with fewer than two entries, gives false without any check.
     */
    private boolean endsWith(String[] array, String objectToBeFound) {

        if (array != null && array.length > 1) {
            for (String object : array) {
                if (objectToBeFound.endsWith(object)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Announces an HTML response served from cache for the root item. A handler's
     * EventHandlerException is rethrown as a ServletException, which sendRenderedResponseFromCache
     * wraps again.
     */
    private void dispatchRenderedResponseEvent(Item rootItem) throws ServletException {
        try {
            BeforeURLCacheResponseEvent event = new BeforeURLCacheResponseEvent(rootItem, BeforeURLCacheResponseEvent.ResponseType.HTML);

            eventDispatcher.dispatchEvent(event);
        } catch (EventHandlerException ehe) {
            throw new ServletException(ehe);
        }
    }

}
