package com.galdalor.portal.ptc.context;

import com.galdalor.portal.ptc.ProxyService;
import com.galdalor.portal.ptc.cache.CacheKey;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * This is the common interface for working ProxyContext.
 * <p>
 * A ProxyContext instance contains a collection of key-value pairs that are
 * private to a single proxy request, and that can be used by
 * ResponseTransformer classes as a key-value inter-process communication
 * mechanism.
 * </p>
 * <p>
 * This class contains a key for de/serializing the proxy response, in the form
 * of CacheKey, but in general does not present any other information loosely
 * related to the response.
 * </p>
 * @see CacheKey
 * @see MutableProxyContext
 */
public interface ProxyContext {
    /**
     * @return the CacheKey
     */
    CacheKey getCacheKey();

    /**
     * Returns the request-parameters that we want to introduce.
     * @return the internal parameters
     * @see MutableProxyContext#setInternalParameterValue(java.lang.String, java.lang.String)
     * @see MutableProxyContext#setInternalParameterValues(java.lang.String, java.lang.String[])
     */
    Map<String, String[]> getInternalParameters();

    /**
     * Returns the value associated with the specified request-parameter name.
     * @param name the name of the request-parameter
     * @return the first value of the parameter, or <code>null</code> if the
     * parameter is not found.
     */
    String getInternalParameterValue(String name);

    /**
     * Returns the values associated with the specified request-parameter name.
     * @param name the name of the request-parameter
     * @return the parameter values
     */
    String[] getInternalParameterValues(String name);

    /**
     * Indicates whether responses are cached
     * @return <code>true</code> if responses are cached, <code>false</code> otherwise
     */
    boolean isCached();

    /**
     * Sets whether responses are cached
     * @param cached <code>true</code> if responses are cached, <code>false</code> otherwise
     */
    void setCached(boolean cached);

    /**
     * Returns the pipe name if was set.
     * @return the pipe name, or <code>null</code> if not set
     */
    String getPipeName();

    /**
     * Returns the ServletContext involved in the request.
     * @return the ServletContext
     */
    ServletContext getServletContext();

    /**
     * Returns the ProxyService involved in the request, so that we can move
     * from ProxyContext to ProxyService and vice versa.
     * @return the ProxyService
     */
    ProxyService getProxyService();
}
