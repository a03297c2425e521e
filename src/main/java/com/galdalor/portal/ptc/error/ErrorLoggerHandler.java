/*
 * Logs the state of a failed pipe run and then turns the failure into a ProxyException. The
 * request, response and context come from the ErrorEvent and are dumped at info level, then the
 * exception at error level. handleError ends by throwing in every case, so a caller never sees it
 * return normally.
 */
package com.galdalor.portal.ptc.error;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.exception.ProxyException;
import com.galdalor.portal.ptc.logging.LogEvents;
import com.galdalor.portal.ptc.request.ProxyRequest;
import com.galdalor.portal.ptc.response.ProxyResponse;
import com.galdalor.portal.ptc.utils.logging.PtcLoggingUtils;

/**
 *
 * Logs an error and rethrows a {@link ProxyException}.
 * Logs the request, response and context state.
 *
 */
public class ErrorLoggerHandler implements ErrorHandler {
    private static final StrictLogger log = LoggerFactory.MP.logger(ErrorLoggerHandler.class);

    /**
     * Each of the two logging steps is guarded by its level check, so the loggable text is built
     * only when it will be written.
     */
    @Override
    public void handleError(ErrorEvent errorEvent) {
        final Exception exception = errorEvent.getException();
        final ProxyRequest proxyRequest = errorEvent.getProxyRequest();
        final ProxyResponse proxyResponse = errorEvent.getProxyResponse();
        final ProxyContext proxyContext = errorEvent.getProxyContext();

        if (log.isInfoEnabled()) {
            StringBuilder logText = PtcLoggingUtils.getLoggableRequest((proxyRequest));
            logText.append(PtcLoggingUtils.getLoggableResponse(proxyResponse));
            logText.append(PtcLoggingUtils.getLoggableContext(proxyContext));
            log.info(logText.toString());
        }

        if (log.isErrorEnabled()) {
            log.error(LogEvents.ERROR.GENERIC_PIPE_ERROR, exception);
        }

        // A ProxyException is rethrown as it is, keeping its subtype; any other exception is
        // wrapped as the cause of a new one.
        if (exception instanceof ProxyException) {
            throw (ProxyException) exception;
        } else {
            throw new ProxyException(exception);
        }
    }
}
