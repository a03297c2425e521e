package com.galdalor.portal.ptc.context;

import com.galdalor.portal.ptc.ProxyService;
import com.galdalor.portal.ptc.cache.CacheKey;
import com.galdalor.portal.ptc.request.MutableProxyRequest;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.ContextLoader;

public class ProxyContextFactory {

    /**
     * Creates a new MutableProxyContext.
     * @param mutableProxyRequest the proxy request
     * @param proxyService the corresponding ProxyService
     * @return the newly created MutableProxyContext
     */
    public MutableProxyContext createMutableProxyContext(final MutableProxyRequest mutableProxyRequest,
                                                         final ProxyService proxyService) {
        final MutableProxyContext mutableProxyContext = new MutableProxyContext();
        // The context is filled in before the CacheKey is built, so servlet context and parameters
        // are already present when the key is created.
        mutableProxyContext.setProxyService(proxyService);
        final HttpServletRequest servletRequest = mutableProxyRequest.getRequest();
        if (servletRequest != null) {
            final ServletContext servletContext = getServletContext(servletRequest);
            mutableProxyContext.setServletContext(servletContext);
        }
        final HttpServletRequest request = mutableProxyRequest.getRequest();
        if (request != null) {
            // Every incoming request parameter is copied with all its values. Names that repeat
            // within one request arrive once with several values.
            final Enumeration<String> parametersNames = request.getParameterNames();
            while (parametersNames.hasMoreElements()) {
                final String parameterName = parametersNames.nextElement();
                final String[] parameterValues = request.getParameterValues(parameterName);
                mutableProxyContext.setInternalParameterValues(parameterName, parameterValues);
            }
        }

        final CacheKey cacheKey = new CacheKey(mutableProxyRequest);
        // The live parameter map is passed on, not a snapshot, so transformers that later change
        // internal parameters also change what the cache key sees.
        cacheKey.setInternalParameters(mutableProxyContext.getInternalParameters());
        mutableProxyContext.setCacheKey(cacheKey);
        return mutableProxyContext;
    }

    /**
     * Returns the ServletContext.
     * If there is a session, then the session's ServletContext is returned. If
     * there is no session, then the ServletContext is retrieved from the
     * current Spring WebApplicationContext. This way a proper ServletContext is
     * obtained in both cases, especially when there is no session.
     * @param httpServletRequest the HTTP servlet request
     * @return an appropriate servlet context
     */
    private ServletContext getServletContext(final HttpServletRequest httpServletRequest) {
        // Passing false means no session is created just to reach the servlet context.
        final HttpSession httpSession = httpServletRequest.getSession(false);
        final ServletContext servletContext;
        if (httpSession == null) {
            // This path needs a root web application context loaded through Spring's
            // ContextLoader. Without one, getCurrentWebApplicationContext returns null and this
            // line throws a NullPointerException.
            servletContext = ContextLoader.getCurrentWebApplicationContext().getServletContext();
        } else {
            servletContext = httpSession.getServletContext();
        }
        return servletContext;
    }
}
