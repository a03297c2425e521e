package com.galdalor.portal.ptc.response.provider;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.context.MutableProxyContext;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.request.MutableProxyRequest;
import com.galdalor.portal.ptc.response.MutableProxyResponse;
import com.galdalor.portal.ptc.response.ProxyResponse;
import com.galdalor.portal.ptc.transform.response.ResponseTransformerManager;
import com.galdalor.portal.ptc.utils.logging.PtcLoggingUtils;

/**
 * Builds error responses for a pipe that failed. Holds no state, so callers may create a new
 * instance per failure.
 */
public class ErrorResponseProvider {

    private static final StrictLogger log = LoggerFactory.MP.logger(ErrorResponseProvider.class);

    public ErrorResponseProvider() {
        super();
    }

    /**
     * Logs the failure and builds the error response from the configured error response transformers.
     *
     * @param exception             the exception that caused the error response
     * @param pipeConfig            PipeConfig used on this request's pipe.
     * @param mutableProxyContext   The context to help serving up other configured data.
     * @param incomingProxyRequest  The request object composed of the system HTTP request
     * @param mutableProxyResponse  Inbound proxy response, only used for logging
     * @return the error response
     */
    public MutableProxyResponse getErrorResponse(final Exception exception, final PipeConfig pipeConfig, final MutableProxyContext mutableProxyContext, final MutableProxyRequest incomingProxyRequest, final ProxyResponse mutableProxyResponse) {
        // Log request, response and context at INFO
        if (log.isInfoEnabled()) {
            // The request, response and context dump is built only at INFO, because the string
            // building is costly on every error.
            final StringBuilder logText = PtcLoggingUtils.getLoggableRequest(incomingProxyRequest)
                    .append(PtcLoggingUtils.getLoggableResponse(mutableProxyResponse))
                    .append(PtcLoggingUtils.getLoggableContext(mutableProxyContext));

            // The response argument may be null when the failure happened before a response
            // existed; the logging utility is given it as is.
            log.info(logText.toString());
        }

        if (log.isErrorEnabled()) {
            log.error(LogEvents.ERROR.GENERIC_PIPE_ERROR, exception);
        }
        // Create a new ResponseTransformerManager
        final ResponseTransformerManager responseTransformerManager = new ResponseTransformerManager();

        // Try to get a resource from ErrorResponseTransformerConfigs
        final MutableProxyResponse adjustedMutableProxyResponse = responseTransformerManager.executeErrorResponseTransformer(exception, pipeConfig, mutableProxyContext, incomingProxyRequest);

        // Whatever the transformers return is passed straight back, even if it is null.
        return adjustedMutableProxyResponse;
    }

    /**
     * If ErrorResponse transformer is not configured on Pipe level then it will return false.
     *
     * @param pipeConfig            PipeConfig used on this request's pipe
     * @return true/false
     */
    public boolean isErrorResponseConfigured(final PipeConfig pipeConfig) {
        // Callers check this before getErrorResponse and rethrow the exception when it is false.
        // The pipe's error config list must not be null.
        return pipeConfig.getErrorResponseTransformConfigs().size() > 0;
    }
}
