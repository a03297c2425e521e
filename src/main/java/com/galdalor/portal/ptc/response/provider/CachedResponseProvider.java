/*
 * Serves a pipe's response through a chain of response processors. The provider holds only the
 * first ResponseProcessor and hands each request to it, so the order and content of the chain are
 * set by whoever builds the chain and passes its head into the constructor.
 */
package com.galdalor.portal.ptc.response.provider;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.provider.processor.ResponseProcessor;

public class CachedResponseProvider {

    private static final StrictLogger log = LoggerFactory.MP.logger(CachedResponseProvider.class);

    private final ResponseProcessor firstResponseProcessor;

    public CachedResponseProvider(final ResponseProcessor firstResponseProcessor) {
        // The head is not checked for null, so a null processor fails with a NullPointerException
        // on the first getProxyResponse call.
        this.firstResponseProcessor = firstResponseProcessor;
    }

    public MutableProxyResponse getProxyResponse(
            final PipeConfig requestedPipeConfig,
            final MutableProxyContext mutableProxyContext,
            final MutableProxyRequest mutableProxyRequest) {

        log.debug("---------- Executing Response Processors ---------------------------------------");
        return firstResponseProcessor.process(requestedPipeConfig, mutableProxyContext, mutableProxyRequest);
    }

}
