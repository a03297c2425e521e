package com.galdalor.portal.ptc.transform.response;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.ProxyServiceLocator;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.ResponseTransformConfig;
import com.galdalor.portal.ptc.config.element.ResponseTransformSequenceConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.exception.ProxyResponseTransformationException;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.provider.ProxyResponseFactory;
import com.galdalor.portal.ptc.utils.logging.PtcLoggingUtils;

import java.util.List;

/**
 * Runs the response transformer chains for a normal response, a cache miss and an error.
 */
public class ResponseTransformerManager {
    
    private static final StrictLogger log = LoggerFactory.MP.logger("com.galdalor.portal.ptc.transform.response");

    /**
     * Executes a list of {@link ResponseTransformer}s based on a specific HTTP response code. If any sequences are
     * configured, a clone of the original MutableProxyResponse is transformed.
     *
     * @param originalProxyResponse   The original MutableProxyResponse that needs to be mutated.
     * @param proxyContext            MutableProxyContext to be used for the transformation
     * @param proxyRequest            ProxyRequest context corresponding to the originating request
     * @return                        MutableProxyResponse after the execution of all ResponseTransformerSequences.
     */
    public MutableProxyResponse executeResponseTransformSequence(
            PipeConfig pipeConfig,
            MutableProxyContext proxyContext,
            MutableProxyRequest proxyRequest,
            MutableProxyResponse originalProxyResponse) {
        List<ResponseTransformSequenceConfig> responseTransformSequenceConfigs = pipeConfig.getResponseTransformSequenceConfigs();
        MutableProxyResponse mutableProxyResponse = originalProxyResponse;
        // The original is cloned only when sequences exist, so with none it is returned as it is
        // and the caller keeps the same object.
        if (responseTransformSequenceConfigs.size() > 0) {
            try {
                mutableProxyResponse = originalProxyResponse.clone();
            } catch (CloneNotSupportedException ex) {
                throw new ProxyResponseTransformationException(ex);
            }
        }
        // The status is read before any transformer runs, so a transformer that changes the status
        // code cannot change which sequence is picked.
        int initialStatusCode = mutableProxyResponse.getStatusCode();
        
        if (log.isDebugEnabled()) {
            log.debug("---------- Executing " + responseTransformSequenceConfigs.size() + " Response Sequence Transformers --------------------------");
        }
        final int responseTransformSequenceConfigsSize = responseTransformSequenceConfigs.size();
        for (int i = 0; i < responseTransformSequenceConfigsSize; i++) {
            ResponseTransformSequenceConfig responseTransformSequenceConfig = responseTransformSequenceConfigs.get(i);
            // Sequences are tried in order, and matching uses the initial status, not the current
            // one.
            boolean responseTransformerSequenceMatch = responseTransformSequenceConfig.matchStatusCode(initialStatusCode);
            
            if (log.isDebugEnabled()) {
                log.debug(
                    "ResponseTransform sequence number [" + i + "] " +
                    "with " + "matchStatusCode" + "=[" + responseTransformSequenceConfig.getStatusCodeIntervalExpression() + "] " + matchesOrNot(responseTransformerSequenceMatch) + " " +
                    "the response status code [" + mutableProxyResponse.getStatusCode() + "]"
                );
            }

            if (responseTransformerSequenceMatch) {
                List<ResponseTransformConfig> responseTransformConfigs = responseTransformSequenceConfig.getResponseTransformConfigs();
                executeResponseTransformChain(proxyContext, proxyRequest, mutableProxyResponse, responseTransformConfigs);
                // Only the first matching sequence runs. With no match the response is returned
                // untransformed, though it may still be a clone.
                break;
            }
        }
        
        return mutableProxyResponse;
    }
    
    private static String matchesOrNot(boolean matches) {
        if (matches) {
            return "matches";
        }
        return "doesn't match";
    }

    /**
     * Executes a list of {@link ResponseTransformer}s for a cache miss and returns the harvested MutableProxyResponse.
     *
     * @param pipeConfig              The {@link PipeConfig} underlying the pipe execution.
     * @param proxyContext            MutableProxyContext to be used for the transformation
     * @param proxyRequest            ProxyRequest context corresponding to the originating request
     * @return                        MutableProxyResponse after the execution.
     */
    public MutableProxyResponse executeCacheMissResponseTransformers(
            PipeConfig pipeConfig,
            MutableProxyContext proxyContext,
            MutableProxyRequest proxyRequest
    ) {
        // This returns null when no cache-miss transformers are configured, and callers must
        // handle that null.
        MutableProxyResponse mutableProxyResponse = null;
        List<ResponseTransformConfig> cacheMissResponseTransformConfigs = pipeConfig.getCacheMissResponseTransformConfigs();
        if (cacheMissResponseTransformConfigs.size() > 0) {
            ProxyResponseFactory proxyResponseFactory = ProxyServiceLocator.getProxyResponseFactory();
            // The transformers build the response from an empty one; nothing from the upstream
            // call is used here.
            mutableProxyResponse = proxyResponseFactory.createEmptyMutableProxyResponse();
            if (log.isDebugEnabled()) {
                log.debug("---------- Executing " + cacheMissResponseTransformConfigs.size() + " Cache Miss Response Transformers ------------------------");
            }
            executeResponseTransformChain(proxyContext, proxyRequest, mutableProxyResponse, cacheMissResponseTransformConfigs);
        }
        
        return mutableProxyResponse;
    }
    
    /**
     * Executes a list of {@link ResponseTransformer}s because an Exception occurred during the request execution.
     *
     * @param exception               The exception occurred during pipe execution
     * @param pipeConfig              The {@link PipeConfig} underlying the pipe
     * @param proxyContext            MutableProxyContext to be used for the transformation
     * @param proxyRequest            ProxyRequest context corresponding to the originating request
     * @return                        MutableProxyResponse after the execution.
     */
    public MutableProxyResponse executeErrorResponseTransformer(Exception exception, PipeConfig pipeConfig,
                                                                MutableProxyContext proxyContext, MutableProxyRequest proxyRequest) {
        // The exception itself is not passed to the transformers. With an empty list, an empty
        // response is still returned.
        List<ResponseTransformConfig> errorResponseTransformConfigs = pipeConfig.getErrorResponseTransformConfigs();
        if (log.isDebugEnabled()) {
            log.debug("---------- Executing " + errorResponseTransformConfigs.size() + " Error Response Transformers -----------------------------");
        }
        ProxyResponseFactory proxyResponseFactory = ProxyServiceLocator.getProxyResponseFactory();
        MutableProxyResponse mutableProxyResponse =  proxyResponseFactory.createEmptyMutableProxyResponse();
        executeResponseTransformChain(proxyContext, proxyRequest, mutableProxyResponse, errorResponseTransformConfigs);
        
        return mutableProxyResponse;
    }
    
    private void executeResponseTransformChain(
            MutableProxyContext proxyContext,
            MutableProxyRequest proxyRequest,
            MutableProxyResponse mutableProxyResponse,
            List<ResponseTransformConfig> responseTransformConfigs
    ) {
        // The same response object is changed by each transformer in turn, and an exception stops
        // the rest of the chain.
        for (ResponseTransformConfig responseTransformConfig : responseTransformConfigs) {
            if (log.isDebugEnabled()) {
                log.debug(PtcLoggingUtils.getLoggableResponseTransformer(responseTransformConfig).toString());
            }
            responseTransformConfig.getTransform().transform(proxyContext, proxyRequest, mutableProxyResponse);
        }
    }
}
