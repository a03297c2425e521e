/*
 * Turns a pipe failure into an HTTP 500 reply whose body is the exception message, HTML-encoded
 * with the ESAPI encoder. Unlike ErrorLoggerHandler, it does not rethrow, so the request ends with
 * this reply.
 */
package com.galdalor.portal.ptc.error;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.logging.LogEvents;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;

/**
 *
 * Renders the message that occurred in pre-response pipe and exposes it to a client.
 *
 */
public class ErrorToResponseHandler implements ErrorHandler {

    private static final StrictLogger log = LoggerFactory.MP.logger(ErrorToResponseHandler.class);

    @Override
    public void handleError(ErrorEvent errorEvent) {
        final Exception exception = errorEvent.getException();
        final HttpServletResponse response = errorEvent.getResponse();

        try {
            log.error(LogEvents.ERROR.GENERIC_PIPE_ERROR, exception);

            response.setStatus(500);
            // A null message becomes an empty body rather than being passed to the encoder.
            final String message = exception.getMessage() == null ? "" : exception.getMessage();
            response.getWriter().write(ESAPI.encoder().encodeForHTML(message));
            response.flushBuffer();
        } catch (IOException e1) {
            log.error(LogEvents.ERROR.GENERIC_PIPE_OUTPUT_ERROR, exception);
        }
    }
}
