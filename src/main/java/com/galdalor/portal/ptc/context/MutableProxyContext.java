package com.galdalor.portal.ptc.context;

import com.galdalor.portal.ptc.ProxyService;
import com.galdalor.portal.ptc.cache.CacheKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements the ProxyContext interface and is meant for use in
 * RequestTransformer implementations. ProxyService implementations make
 * instances of this class available for RequestTransformer implementations.
 * <p/>
 * @see RequestTransformer
 * @see ProxyContext
 */
public class MutableProxyContext implements ProxyContext {
    /**
     * Both keys are stored as ordinary internal parameters, so a request parameter with the same
     * name overwrites them, and they take part in whatever reads getInternalParameters.
     */
    private static final String REFRESH_KEY = "refresh"; //time to live
    private static final String PIPE_KEY = "pipe";
    /**
     * The cache key which is by default generated from the inbound request and
     * then mutated in the TransformRequest configuration block.
     */
    private CacheKey cacheKey;

    /**
     * Used for tracking, initialized empty, added to by the
     * TransformRequest configuration block. Contains request parameters
     * contributed from the ProxyRequest and contributions made from
     * TransformRequest.
     */
    private Map<String, String[]> internalParameters = new HashMap<String, String[]>();

    /**
     * By default true. Indicates that the request is considered cachable when
     * set to <code>true</code>. Typically set from TransformRequest, but also
     * honored when set from RequestTransformer implementations.
     */
    private boolean cached = true;

    /** The ProxyService to which this MutableProxyContext belongs. */
    private ProxyService proxyService;

    /** The ServletContext involved in the request processing. */
    private ServletContext servletContext;

    /* (non-Javadoc)
     * @see com.galdalor.portal.ptc.context.ProxyContext#getCacheKey()
     */
    public CacheKey getCacheKey() {
        return cacheKey;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.ptc.context.ProxyContext#getInternalParameters()
     */
    public Map<String, String[]> getInternalParameters() {
        return internalParameters;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.ptc.context.ProxyContext#getInternalParameterValue(java.lang.String)
     */
    public String getInternalParameterValue(final String name) {
        final String[] values = internalParameters.get(name);
        // Returns null both when the name is absent and when it maps to an empty array. A stored
        // null array also gives null.
        return (values != null && values.length > 0) ? values[0] : null;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.ptc.context.ProxyContext#getInternalParameterValues(java.lang.String)
     */
    public String[] getInternalParameterValues(final String name) {
        return internalParameters.get(name);
    }

    /**
     * Sets the CacheKey. An IllegalArgumentException is thrown when the key is
     * null.
     * @param cacheKey the CacheKey
     * @see ProxyContext#getCacheKey()
     */
    public void setCacheKey(CacheKey cacheKey) {
        if (cacheKey == null) {
            throw new IllegalArgumentException("cacheKey must not be null");
        } else {
            this.cacheKey = cacheKey;
        }
    }

    /**
     * Sets a request-parameter to a single value.
     * @param name the name
     * @param value the value
     * @see ProxyContext#getInternalParameters()
     */
    public void setInternalParameterValue(final String name, final String value) {
        // This replaces any earlier values for the name. A null value is stored as a one-element
        // array holding null.
        internalParameters.put(name, new String[] {value});
    }

    /**
     * Sets the values of a request-parameter.
     * @param name the name
     * @param values the values
     * @see ProxyContext#getInternalParameters()
     */
    public void setInternalParameterValues(final String name, final String[] values) {
        // The array is stored without copying, so later changes by the caller to the array are
        // visible here. A null array makes the single-value getter return null.
        internalParameters.put(name, values);
    }

    /**
     * Adds all specified request parameter names/values.
     * @param parameters a Map from names to values
     * @see ProxyContext#getInternalParameters()
     */
    public void putInternalParameterValues(final Map<String, String[]> parameters) {
        // Existing names are overwritten by the incoming map, while names not present in the
        // argument are kept.
        internalParameters.putAll(parameters);
    }

    /**
     * Removes this internal parameter, if found.
     * @param name the name of the parameter to remove
     * @see ProxyContext#getInternalParameterValues(java.lang.String)
     */
    public void removeInternalParameter(final String name) {
        internalParameters.remove(name);
    }

    /**
     * Removes all internal parameters.
     * @see ProxyContext#getInternalParameters()
     */
    public void removeAllInternalParameters() {
        internalParameters.clear();
    }

    /**
     * Sets the time-to-live for this request.
     * <p>
     * Simply updates the special request parameter "refresh" from the
     * getInternalParameters() map with the amount of seconds to live.
     * </p>
     * <p>
     * If the argument is <code>null</code>,
     * {@link #removeInternalParameter(java.lang.String)} is invoked for the
     * refresh parameter.
     * </p>
     * @param timeToLiveSeconds the number of seconds the Response is cached, or
     * <code>null</code> to remove the refresh parameter
     */
    public void setTimeToLiveSeconds(final Long timeToLiveSeconds) {
        if (timeToLiveSeconds != null) {
            // For example, 300L is stored as the single value "300" under the refresh key.
            setInternalParameterValue(REFRESH_KEY, timeToLiveSeconds.toString());
        } else {
            removeInternalParameter(REFRESH_KEY);
        }
    }

    public void setPipeName(final String pipeName) {
        // Both null and empty names remove the pipe entry, so an empty pipe name is never stored.
        if (StringUtils.isNotEmpty(pipeName)) {
            setInternalParameterValue(PIPE_KEY, pipeName);
        } else {
            removeInternalParameter(PIPE_KEY);
        }
    }

    @Override
    public String getPipeName() {
        final String pipeName = getInternalParameterValue(PIPE_KEY);
        // A pipe value set through the generic setters as an empty string is reported as not set.
        if (StringUtils.isNotEmpty(pipeName)) {
            return pipeName;
        } else {
            return null;
        }
    }

    /**
     * Indicates whether responses are cached
     * @return <code>true</code> if responses are cached, <code>false</code> otherwise
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * Sets whether responses are cached
     * @param cached <code>true</code> if responses are cached, <code>false</code> otherwise
     */
    public void setCached(final boolean cached) {
        this.cached = cached;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.ptc.context.ProxyContext#getServletContext()
     */
    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Sets the ServletContext
     * @param servletContext the servlet context
     */
    public void setServletContext(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * Sets the ProxyService involved in the request processing, so that we can
     * move from ProxyContext to ProxyService and vice versa.
     * @param proxyService the ProxyService
     */
    public void setProxyService(final ProxyService proxyService) {
        this.proxyService = proxyService;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.ptc.context.ProxyContext#getProxyService()
     */
    public ProxyService getProxyService() {
        return proxyService;
    }

}
