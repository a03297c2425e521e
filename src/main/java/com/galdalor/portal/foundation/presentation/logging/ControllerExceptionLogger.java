package com.galdalor.portal.foundation.presentation.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import org.hibernate.HibernateException;
import org.springframework.security.acls.model.AclDataAccessException;
import org.springframework.transaction.TransactionException;

/**
 * Utility class to log a specific exception depending on its type.
 * 
 */
public final class ControllerExceptionLogger {

    /**
     * Not instantiable; only the static method is used.
     */
    private ControllerExceptionLogger() {
    }

    /**
     * Handles the exception by logging it with a specific error log event depending on the exceptions class.
     * 
     * @param exception
     *            the exception which should be logged.
     * @param logger
     *            the logger to be used to log the exception.
     * @param hibernateExceptionKey
     *            the error log event to create a corresponding log message for a {@link HibernateException}.
     * @param aclDataAccessExceptionKey
     *            the error log event to create a corresponding log message for an {@link AclDataAccessException}.
     * @param transactionExceptionKey
     *            the error log event to create a corresponding log message for a {@link TransactionException}.
     * @param args
     *            the additional log arguments that have do be passed to the {@link StrictLogger}.
     */
    public static void handle(final RuntimeException exception, final StrictLogger logger, final ErrorLogEvent hibernateExceptionKey,
                              final ErrorLogEvent aclDataAccessExceptionKey, final ErrorLogEvent transactionExceptionKey, final Object... args) {
        // Order matters: the first matching type decides the event, so an exception that is an
        // instance of more than one of these types is logged under the earlier key.
        if (exception instanceof HibernateException) {
            logger.error(hibernateExceptionKey, args);
        } else if (exception instanceof AclDataAccessException) {
            logger.error(aclDataAccessExceptionKey, args);
        } else if (exception instanceof TransactionException) {
            logger.error(transactionExceptionKey, args);
        } else {
            // Unknown types are logged with the exception itself and not with args, so the
            // caller's arguments are dropped here.
            logger.error(LogEvents.ERROR.UNDEFINED_EXCEPTION, exception);
        }
    }
}
