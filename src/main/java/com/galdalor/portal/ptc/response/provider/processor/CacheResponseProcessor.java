package com.galdalor.portal.ptc.response.provider.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.cache.adapter.CacheAdapter;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

/**
 * This class is used to try to load a response from the simple cache, whatever that means in the control flow in
 * which the processor is used.
 *
 */
public class CacheResponseProcessor extends ResponseProcessor {

    private static final StrictLogger log = LoggerFactory.MP.logger(CacheResponseProcessor.class);

    private CacheAdapter cacheAdapter;

    public CacheResponseProcessor(CacheAdapter cacheAdapter) {
        this.cacheAdapter = cacheAdapter;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galdalor.portal.ptc.response.provider.processor.ResponseProcessor#getProxyResponse
     * (com.galdalor.portal.ptc.config.element.PipeConfig, com.galdalor.portal.ptc.context.MutableProxyContext,
     * com.galdalor.portal.ptc.request.MutableProxyRequest)
     */
    @Override
    protected MutableProxyResponse getProxyResponse(PipeConfig pipeConfig, MutableProxyContext mutableProxyContext,
            MutableProxyRequest mutableProxyRequest) {

        if (log.isDebugEnabled()) {
            log.debug("--> executing " + this.getClass().getName());
        }
        // Only a non-null cached response ends the chain here; a null makes process() pass the
        // request to the next processor, so this step never fetches or stores anything itself.
        MutableProxyResponse mutableProxyResponse = this.cacheAdapter.getCachedProxyResponse(pipeConfig
                .getCacheConfigImpl(), mutableProxyContext);

        // A null config from getCacheConfigImpl() is passed to the adapter unchanged; whether that
        // counts as a miss is up to the adapter.
        if (mutableProxyResponse != null) {
            return mutableProxyResponse;
        } else {
            // note down in the logs
            log.debug("resource not found in first level of cache");

            // the first level of the cache does not contain data, let the next
            // data provider handle it
            return null;
        }
    }
}
