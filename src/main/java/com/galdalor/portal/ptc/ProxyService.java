/*
 * Handles one proxy request from start to finish. A request whose URI asks for cache clearing is
 * answered at once. Any other request has its pipe configuration looked up, runs through the
 * request filter and transform chains, gets its cache key settled, and takes its response from the
 * cached response provider. The cache updater and response provider are fetched from
 * ProxyServiceLocator, so a locator must be constructed before process or the cache-clearing
 * methods run. The configuration provider and the two chain managers are per-instance state shared
 * by every request.
 */
package com.galdalor.portal.ptc;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.cache.CacheKey;
import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.ProxyConfigProvider;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyConfigurationException;
import com.galdalor.portal.ptc.exception.ProxyException;
import com.galdalor.portal.ptc.filter.request.RequestFilterManager;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.provider.ErrorResponseProvider;
import com.galdalor.portal.ptc.response.provider.processor.AsyncCacheUpdater;
import com.galdalor.portal.ptc.transform.request.RequestTransformerManager;
import com.galdalor.portal.ptc.utils.DebugUtils;
import com.galdalor.portal.ptc.utils.logging.PtcLoggingUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is called by the servlets that are implemented to serve PTC requests. The entry point of PTC is the process method in this class.
 * 
 * 
 */
public class ProxyService
{
    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    /** the logger - use the name of the class ProxyService */
    private static final StrictLogger log = LoggerFactory.MP.logger(ProxyService.class);

    /** The request parameter name for the url. */
    public static final String REQUEST_PARAM_URL = "url";

    /** The request parameter name for the time to live. */
    public static final String TIME_TO_LIVE_PARAM_URL = "refresh";

    /** Attribute name for pipe name */
    public static final String PIPE_NAME_PARAM_URL    = "pipe";
    
    // ------------------------------------------------------------------------
    // Instance fields
    // ------------------------------------------------------------------------

    /**
     * Allow the servlet to interact with the configuration
     */
    private ProxyConfigProvider proxyConfigProvider;

    /**
     * When true, tryProcess reloads the configuration on every request before looking up the pipe,
     * so configuration edits take effect without a call to reloadProxyConfiguration.
     */
    private boolean reloadConfigAtEachRequest = false;
    
    /**
     * Created once per service and shared by every request it processes;
     * applyRequestTransformations runs this filter chain before the transformer chain.
     */
    private RequestFilterManager requestFilterManager = new RequestFilterManager();
    private RequestTransformerManager requestTransformerManager = new RequestTransformerManager();

    public ProxyService(ProxyConfigProvider proxyConfigProvider, boolean reloadConfigAtEachRequest)
    {
        this.proxyConfigProvider = proxyConfigProvider;
        this.reloadConfigAtEachRequest = reloadConfigAtEachRequest;
    }

    /**
     * This method clears the caches of all pipes
     */
    public void clearCaches()
    {
        // The updater comes from the locator's static instance; when the locator holds null,
        // nothing is cleared and no error is raised.
        AsyncCacheUpdater asyncCacheUpdater = ProxyServiceLocator.getAsyncCacheUpdater();

        if (asyncCacheUpdater != null)
        {
            log.debug("clearing all caches");
            asyncCacheUpdater.clearCaches();

        }
    }
    
    /**
     * This method clears the cache with the given id and returns true if the cache is successfully cleared
     */
    public boolean clearCache(final String cacheId)
    {

        AsyncCacheUpdater asyncCacheUpdater = ProxyServiceLocator.getAsyncCacheUpdater();

        if (asyncCacheUpdater != null)
        {
            log.debug(String.format("clearing cache='%s'", cacheId));
            // Returns whatever the updater reports for this id; with no updater the answer is
            // false, which the request-driven clearCache logs as an invalid cache id.
            return asyncCacheUpdater.clearCache(cacheId);
        }
        return false;
    }
    
    /**
     * Entry point: wraps a checked IOException from tryProcess in the unchecked ProxyException,
     * while runtime exceptions not turned into an error response propagate unchanged.
     */
    public MutableProxyResponse process(MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest)
    {
        try
        {
            return tryProcess(mutableProxyContext, mutableProxyRequest);
        }
        catch (IOException e)
        {
            throw new ProxyException(e);
        }
    }

    private boolean isClearCache(MutableProxyRequest mutableProxyRequest)
    {
        HttpServletRequest request = mutableProxyRequest.getRequest();
        if (request != null)
        {
            String servletPath = request.getRequestURI();
            // Matches anywhere in the URI, so "/portal/clear_ptc_cache/x" selects cache clearing;
            // a proxy request without a servlet request never does.
            return (servletPath != null && servletPath.contains("clear_ptc_cache"));
        }
        else
        {
            return false;
        }
    }
    
    private MutableProxyResponse clearCache(MutableProxyRequest mutableProxyRequest)
    {
    	MutableProxyResponse mutableProxyResponse = new MutableProxyResponse();
    	
    	// Called only after isClearCache returned true, which guarantees the servlet request is
    	// non-null here.
    	HttpServletRequest request = mutableProxyRequest.getRequest();
    	String cacheId = request.getParameter("cacheId");
    	
    	// A missing or empty cacheId parameter clears every cache; any other value clears just
    	// that cache.
    	if (cacheId == null || cacheId.equals(""))
    	{
    		clearCaches();
    		log.debug("All PTC caches are cleared");
    	}
    	else if(clearCache(cacheId))
    	{
    		log.debug("PTC cache: \"" + cacheId + "\" is cleared");
    	}
    	else
    	{
    		log.warn(LogEvents.WARN.CACHE_ID_INVALID, cacheId);
    	}
    	
        // Status 200 is returned in all three branches, including an unrecognised id, which is
        // only logged as a warning.
        mutableProxyResponse.setStatusCode(200);
        return mutableProxyResponse;
    }

	/**
	 * reload the proxy configuration
	 */
	public void reloadProxyConfiguration()
	{
		proxyConfigProvider.reloadProxyConfiguration();
	}

    private MutableProxyResponse tryProcess(MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest) throws IOException
    {
        // Cache-clearing requests bypass configuration reload, filters, transformers and the
        // response provider entirely.
        if (isClearCache(mutableProxyRequest))
        {
        	return clearCache(mutableProxyRequest);
        }
    	
        if (log.isDebugEnabled())
        {
            log.debug("========== REQUEST RECEIVED ====================================================");

            HttpServletRequest servletRequest = mutableProxyRequest.getRequest();
            // Trace is nested inside the debug check, so the original HTTP request is dumped only
            // when both levels are enabled.
            if (log.isTraceEnabled())
            {
                log.trace("---------- Original HTTP request -----------------------------------------------");

                StringBuffer logMessage = new StringBuffer();
                DebugUtils.addDebugInfoFromRequest(logMessage, servletRequest);

                log.trace(logMessage.toString());
            }

            StringBuilder logMessage = new StringBuilder();
            logMessage.append("---------- PTC request before request transformers -----------------------------");
            logMessage.append(PtcLoggingUtils.getLoggableRequest(mutableProxyRequest));
            logMessage.append(PtcLoggingUtils.getLoggableContext(mutableProxyContext));

            log.debug(logMessage.toString());
        }

        // Read the configuration file to get the appropriate proxy settings
        if (reloadConfigAtEachRequest)
        {
            // Reloading before getRequestPipeConfig lets the pipe lookup see the fresh
            // configuration.
            proxyConfigProvider.reloadProxyConfiguration();
        }

        // Kept outside the try block: a missing pipe throws ProxyConfigurationException straight
        // to the caller, since there is no pipe config to ask for an error response.
        PipeConfig pipeConfig = getRequestPipeConfig(mutableProxyContext, mutableProxyRequest);

        MutableProxyResponse mutableProxyResponse = null;

        try
        {
            setPipeIdToCacheKey(pipeConfig, mutableProxyContext);
            // The copy is taken after the pipe id is set, so the later comparison detects only
            // changes made by filters and transformers, not the pipe id itself.
            CacheKey initialCacheKey = new CacheKey(mutableProxyContext.getCacheKey());
            
            applyRequestTransformations(mutableProxyContext, mutableProxyRequest, pipeConfig);
            // Must follow the transformations, because a recomputed key is built from the
            // transformed request.
            recomputeCacheKeyIfNeeded(initialCacheKey, mutableProxyContext, mutableProxyRequest);

            if (log.isDebugEnabled())
            {
                StringBuilder logMessage = new StringBuilder();
                logMessage.append("---------- PTC request after request transformers ------------------------------");
                logMessage.append(PtcLoggingUtils.getLoggableRequest(mutableProxyRequest));
                logMessage.append(PtcLoggingUtils.getLoggableContext(mutableProxyContext));

                log.debug(logMessage.toString());
            }

            // Retrieve the response through the cached response provider
            mutableProxyResponse = ProxyServiceLocator.getCachedResponseProvider().getProxyResponse(pipeConfig, mutableProxyContext, mutableProxyRequest);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure during transformation or response retrieval becomes an error
            // response when the pipe configures one; otherwise the same exception is rethrown.
            ErrorResponseProvider errorResponseProvider = new ErrorResponseProvider();
            if (errorResponseProvider.isErrorResponseConfigured(pipeConfig))
            {
                // mutableProxyResponse is still null at this point, since it is assigned only by
                // the last statement of the try block.
                mutableProxyResponse = errorResponseProvider.getErrorResponse(e, pipeConfig, mutableProxyContext, mutableProxyRequest, mutableProxyResponse);
            }
            else
            {
                throw e;
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("---------- Final PTC response --------------------------------------------------");
            log.debug(PtcLoggingUtils.getLoggableResponseWithoutBody(mutableProxyResponse).toString());
            if (log.isDebugEnabled())
            {
                log.debug("PTC Response Body: [" + mutableProxyResponse.getBody() + "]");
            }
            log.debug("========== RETURNING RESPONSE ==================================================");
        }

        return mutableProxyResponse;
    }

    private void setPipeIdToCacheKey(PipeConfig requestedPipeConfig, MutableProxyContext mutableProxyContext)
    {
        CacheKey cacheKey = mutableProxyContext.getCacheKey();
        // Mutates the context's existing key in place so it carries the id of the pipe that serves
        // the request.
        cacheKey.setPipeId(requestedPipeConfig.computeId());
    }

    private PipeConfig getRequestPipeConfig(MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest)
    {
        String pipeName = mutableProxyContext.getPipeName();
        String requestUrl = mutableProxyRequest.getURL();
        
        ProxyConfig proxyConfig = proxyConfigProvider.getProxyConfiguration();
        
        // The pipe is chosen from both the context's pipe name and the request URL; a null result
        // means no pipe matches.
        PipeConfig requestedPipeConfig = proxyConfig.getPipeConfig(pipeName, requestUrl);

        if (requestedPipeConfig == null) {
            throw new ProxyConfigurationException("No PTC pipe configuration found for the requested resource!");
        }
        
        return requestedPipeConfig;

    }

    private void recomputeCacheKeyIfNeeded(CacheKey initialCacheKey, MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest)
    {
        CacheKey cacheKey = mutableProxyContext.getCacheKey();

        // A key that a filter or transformer replaced or altered is kept as is; only an untouched
        // key is rebuilt.
        if (cacheKeyWasModifiedByTransformers(initialCacheKey, cacheKey))
        {
            return;
        }

        // The rebuilt key is derived from the transformed request, keeps the pipe id set earlier,
        // adds the context's internal parameters, and then replaces the key in the context.
        CacheKey newCacheKey = new CacheKey(mutableProxyRequest);
        newCacheKey.setPipeId(initialCacheKey.getPipeId());
        newCacheKey.setInternalParameters(mutableProxyContext.getInternalParameters());
        mutableProxyContext.setCacheKey(newCacheKey);
    }

    private boolean cacheKeyWasModifiedByTransformers(CacheKey initialCacheKey, CacheKey cacheKey)
    {
        // Depends on CacheKey.equals comparing content: the snapshot is a separate object, so
        // identity equality would report every key as modified and no key would ever be
        // recomputed.
        return ! initialCacheKey.equals(cacheKey);
    }
    
    private void applyRequestTransformations(MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest, PipeConfig requestedPipeConfig)
    {
        requestFilterManager.executeRequestFilterChain(requestedPipeConfig.getRequestFiltersConfig(), mutableProxyContext, mutableProxyRequest);
        requestTransformerManager.executeRequestTransformChain(requestedPipeConfig.getRequestTransformsConfig(), mutableProxyContext, mutableProxyRequest);
    }

}
