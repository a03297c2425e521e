package com.galdalor.portal.manager.versioning;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import org.hibernate.HibernateException;
import org.springframework.security.acls.model.AclDataAccessException;
import org.springframework.transaction.TransactionException;

/**
 * Utility class for logging exceptions thrown into the business service layer and subsequent layers when handling requests to
 * controllers.
 */
public final class ControllerExceptionLogger {

    private ControllerExceptionLogger() {
    }

    /**
     * Logs the given event as error if the exception is a Hibernate, transaction or ACL data access exception; any other
     * exception is ignored.
     *
     * @param exception
     *            the exception to be checked
     * @param logger
     *            logger to log the error
     * @param logEvent
     *            the logEvent used to log the error
     * @param logParameters
     *            set of parameters that have to be transferred to logger.error
     */
    public static void handle(final RuntimeException exception, StrictLogger logger, ErrorLogEvent logEvent,
        Object... logParameters) {

        // Only persistence, transaction and ACL failures are logged; any other runtime exception
        // passes through silently, and nothing is rethrown, so the caller decides whether to
        // propagate.
        if (exception instanceof HibernateException || exception instanceof TransactionException
            || exception instanceof AclDataAccessException) {
            logger.error(logEvent, logParameters);
        }
    }
}
