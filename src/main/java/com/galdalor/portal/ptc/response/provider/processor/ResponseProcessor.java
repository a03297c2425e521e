package com.galdalor.portal.ptc.response.provider.processor;

import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyResponseException;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;

/**
 * This is a 'base' class for the processors, which implements the <code>Chain of responsibility</code> pattern.
 * This will decouple the cache handling of retrieving the response from the other operations of the PTC.
 *
 * The "template" of this class provides a unified way for considering a response should be obtained, like checking a
 * cache, or obtaining it from a Data Provider.
 */
public abstract class ResponseProcessor {

    /**
     * Null marks the last processor; a miss there raises ProxyResponseException.
     */
    private ResponseProcessor nextProcessor;

    public void setNextResponseProcessor(ResponseProcessor nextProcessor) {
        this.nextProcessor = nextProcessor;
    }

    /**
     * The 'template' method which actually just asks the implemented method to obtain one response, if it fails
     * it just forwards it to the next responseProcessor
     */
    public final MutableProxyResponse process(PipeConfig pipeConfig, MutableProxyContext mutableProxyContext,
            MutableProxyRequest mutableProxyRequest) {

        // ask the current implementation to get the response
        MutableProxyResponse response = getProxyResponse(pipeConfig, mutableProxyContext, mutableProxyRequest);

        // Null means "not handled here", never a valid empty response; implementations must not
        // return null for a real result.
        if (response != null) {
            // like this we assume the request was a success
            return response;

        } else if (nextProcessor != null) {
            // in case this processor was not able to find the response, try with the next one, if it exists
            return nextProcessor.process(pipeConfig, mutableProxyContext, mutableProxyRequest);

        } else {
            // in case this previous one was not able and we don't have any more alternatives
            // we end up with an exception
            throw new ProxyResponseException("PTC cannot handle the specified request");
        }

    }

    /**
     * This is the method that should be implemented by the concrete implementation.
     *
     * By default, it should return <code>null</code> if the response was not found.
     */
    protected abstract MutableProxyResponse getProxyResponse(PipeConfig pipeConfig,
            MutableProxyContext mutableProxyContext, MutableProxyRequest mutableProxyRequest);
}
