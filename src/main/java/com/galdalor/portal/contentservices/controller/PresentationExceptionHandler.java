/*
 * Turns exceptions that escape the controllers into HTTP responses, so callers get a status code
 * and, for expected failures, a small error body instead of a raw stack trace. Each handler maps a
 * fixed set of exception types to one status. Spring picks the handler whose declared type is
 * closest to the thrown exception, so the catch-all for Exception only runs when none of the more
 * specific lists match. The three client-error handlers share one body shape, built from the
 * exception's simple class name and its message.
 */
package com.galdalor.portal.contentservices.controller;

import com.galdalor.portal.commons.api.content.ErrorMessage;
import com.galdalor.portal.contentservices.business.exception.ImportException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import com.galdalor.portal.contentservices.repository.exception.ContentApiObjectNotFoundException;
import com.galdalor.portal.contentservices.repository.exception.ContentApiValidationException;
import com.galdalor.portal.contentservices.repository.exception.ContentNotFoundException;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;
import com.galdalor.portal.contentservices.repository.exception.LockingException;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class PresentationExceptionHandler {

    /**
     * One logger for all handlers: client-side failures are logged at info level and only
     * unmatched exceptions at error level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PresentationExceptionHandler.class);

    /**
     * Malformed or invalid payloads map to 400; for example, an unreadable request body gives the
     * body ErrorMessage("HttpMessageNotReadableException", its message) with status 400.
     */
    @ExceptionHandler({HttpMessageNotReadableException.class,
        ContentApiValidationException.class, ImportException.class})
    public ResponseEntity<ErrorMessage> handle400(final HttpServletRequest request,
                                                  final HttpServletResponse response,
                                                  final Exception exception) {
        LOGGER.info("Bad Request, Content API payload is invalid: ", exception);
        ErrorMessage errorMessage = new ErrorMessage(exception.getClass().getSimpleName(), exception.getMessage());
        return new ResponseEntity<>(errorMessage, HttpStatus.BAD_REQUEST);
    }

    /**
     * Lock and update conflicts, from the repository and from CMIS, map to 409 with the same body
     * shape as the 400 case.
     */
    @ExceptionHandler({LockingException.class, CmisUpdateConflictException.class,
        ContentServicesImportException.class})
    public ResponseEntity<ErrorMessage> handle409(final HttpServletRequest request,
                                                  final HttpServletResponse response,
                                                  final Exception exception) {
        LOGGER.info("Exception, conflict", exception);
        ErrorMessage errorMessage = new ErrorMessage(exception.getClass().getSimpleName(), exception.getMessage());
        return new ResponseEntity<>(errorMessage, HttpStatus.CONFLICT);
    }

    @ExceptionHandler({ContentNotFoundException.class, RepositoryNotFoundException.class,
        CmisObjectNotFoundException.class, ContentApiObjectNotFoundException.class })
    public ResponseEntity<ErrorMessage> handle404(final HttpServletRequest request,
                                                  final HttpServletResponse response,
                                                  final Exception exception) {
        // Only the message is logged, not the stack trace, which keeps routine not-found lookups
        // short in the log.
        LOGGER.info("Can not find object or document: {}", exception.getMessage());
        ErrorMessage errorMessage = new ErrorMessage(exception.getClass().getSimpleName(), exception.getMessage());
        return new ResponseEntity<>(errorMessage, HttpStatus.NOT_FOUND);
    }

    /**
     * Fallback for every exception not listed above; the full stack trace is logged at error
     * level.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorMessage> handle500(final HttpServletRequest request,
                                                  final HttpServletResponse response,
                                                  final Exception exception) {
        LOGGER.error("Internal Server Error: ", exception);
        // No body is sent with the 500, so the exception's class name and message never reach the
        // client.
        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
