package com.galdalor.portal.orchestrator.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.commons.exception.ContentServicesException;
import com.galdalor.portal.orchestrator.commons.exception.DetailedOrchestratorImportException;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorExportException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorHighAvailabilityException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorNotAllowedException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.ErrorMessage;
import com.galdalor.portal.orchestrator.domain.ErrorType;
import com.galdalor.portal.orchestrator.presentation.logging.LogEvents;

import java.io.FileNotFoundException;

import org.hibernate.HibernateException;
import org.springframework.http.HttpStatus;
import org.springframework.security.acls.model.AclDataAccessException;
import org.springframework.transaction.TransactionException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A base controller that handles all exceptions of the controller level.
 */
public class BaseController {

    /**
     * Only the catch-all handler logs; the specific handlers answer without writing anything.
     */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(BaseController.class);

    /**
     * Constructor.
     */
    protected BaseController() {
    }

    /**
     * Handles the OrchestratorIllegalArgumentException and IllegalStateException that can occur during controller
     * calling.
     *
     * @param pException The exception that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = {OrchestratorIllegalArgumentException.class, IllegalStateException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ErrorMessage handleIllegalArgumentException(final Exception pException) {
        // IllegalStateException shares this 400 response, so a state error raised anywhere below
        // the controller is reported as invalid input.
        return new ErrorMessage(pException.getMessage(), ErrorType.INVALID_INPUT);
    }

    /**
     * Handles the ItemNotFoundException that can occur during controller calling.
     *
     * @param pException The ItemNotFoundException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = ItemNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public ErrorMessage handleItemNotFoundException(final Exception pException) {
        // Shares the 404 status with FileNotFoundException but keeps its own error type, so
        // clients can tell the two apart.
        return new ErrorMessage(pException.getMessage(), ErrorType.ITEM_NOT_FOUND);
    }

    /**
     * Handles the OrchestratorNotAllowedException that can occur during controller calling.
     *
     * @param pException The OrchestratorNotAllowedException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = OrchestratorNotAllowedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public ErrorMessage handleForbidden(final Exception pException) {
        // 403 tells the caller the request was understood but the action is refused for them.
        return new ErrorMessage(pException.getMessage(), ErrorType.ACTION_NOT_ALLOWED);
    }

    /**
     * Handles the InvalidWorkPackageActionException that can occur during controller calling.
     *
     * @param pException The InvalidWorkPackageActionException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = {InvalidWorkPackageActionException.class})
    @ResponseStatus(HttpStatus.CONFLICT)
    @ResponseBody
    public ErrorMessage handleConflicts(final Exception pException) {
        // 409 separates a work-package action that does not fit the current state from plain bad
        // input, which gets 400.
        return new ErrorMessage(pException.getMessage(), ErrorType.ACTION_NOT_VALID);
    }

    /**
     * Handles the PortalServerCommunicationException that can occur during controller calling.
     *
     * @param pException The PortalServerCommunicationException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = {PortalServerCommunicationException.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handlePortalServerCommunicationException(final Exception pException) {
        // Failures reaching the portal server and the orchestrator both give 500; only the error
        // type tells them apart.
        return new ErrorMessage(pException.getMessage(), ErrorType.PORTALSERVER_UNREACHABLE);
    }

    /**
     * Handles the OrchestratorCommunicationException that can occur during controller calling.
     *
     * @param exception The OrchestratorCommunicationException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = {OrchestratorCommunicationException.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleOrchestratorCommunicationException(final Exception exception) {
        return new ErrorMessage(exception.getMessage(), ErrorType.ORCHESTRATOR_UNREACHABLE);
    }

    /**
     * Handles the ContentServicesException that can occur during controller calling.
     *
     * @param pException The ContentServicesException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = ContentServicesException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleContentServicesException(final Exception pException) {
        // The message comes straight from the exception, so whatever text it holds reaches the
        // client.
        return new ErrorMessage(pException.getMessage(), ErrorType.CONTENT_SERVICES_UNREACHABLE);
    }

    /**
     * Handles the FileNotFoundException that can occur during controller calling.
     *
     * @param pException The FileNotFoundException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = FileNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public ErrorMessage handleFileNotFoundException(final Exception pException) {
        // A missing file is reported as 404 rather than 500.
        return new ErrorMessage(pException.getMessage(), ErrorType.FILE_NOT_FOUND);
    }

    /**
     * Handles the OrchestratorExportException that can occur during controller calling.
     *
     * @param pException The OrchestratorExportException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = OrchestratorExportException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleExportException(final Exception pException) {
        return new ErrorMessage(pException.getMessage(), ErrorType.EXPORT_ERROR);
    }

    /**
     * Handles the OrchestratorImportException that can occur during controller calling.
     *
     * @param pException The OrchestratorImportException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = OrchestratorImportException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleImportException(final Exception pException) {
        return new ErrorMessage(pException.getMessage(), ErrorType.IMPORT_ERROR);
    }

    /**
     * Handles the DetailedOrchestratorImportException that can occur during controller calling.
     *
     * @param pException The DetailedOrchestratorImportException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = DetailedOrchestratorImportException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleDetailedImportException(final DetailedOrchestratorImportException pException) {
        // Uses getReason rather than getMessage; Spring picks the handler whose declared exception
        // is closest in the hierarchy, so if this type extends OrchestratorImportException it
        // still lands here.
        return new ErrorMessage(pException.getReason(), ErrorType.IMPORT_ERROR);
    }

    /**
     * Handles <code>HibernateException</code>s.
     *
     * @param exception the thrown <code>HibernateException</code>
     *
     * @return an <code>ErrorMessage</code> containing the exception's description
     */
    @ExceptionHandler(value = {HibernateException.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleHibernateException(final Exception exception) {
        // Hibernate, transaction and ACL failures each get their own error type, although all
        // answer 500.
        return new ErrorMessage(exception.getMessage(), ErrorType.DATABASE_ERROR);
    }

    /**
     * Handles <code>TransactionException</code>s.
     *
     * @param exception the thrown <code>TransactionException</code>
     *
     * @return an <code>ErrorMessage</code> containing the exception's description
     */
    @ExceptionHandler(value = {TransactionException.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleTransactionException(final Exception exception) {
        return new ErrorMessage(exception.getMessage(), ErrorType.TRANSACTION_ERROR);
    }

    /**
     * Handles <code>AclDataAccessException</code>s.
     *
     * @param exception the thrown <code>AclDataAccessException</code>
     *
     * @return an <code>ErrorMessage</code> containing the exception's description
     */
    @ExceptionHandler(value = {AclDataAccessException.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleAclDataAccessException(final Exception exception) {
        // Each handler in this class applies to subclasses of the controller, which inherit all of
        // them.
        return new ErrorMessage(exception.getMessage(), ErrorType.ACL_DATA_ACCESS_ERROR);
    }

    /**
     * Handles all type of exceptions that can occur during controller calling.
     *
     * @param exception The exception that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleMiscellaneousExceptions(final Exception exception) {
        // Only the message is logged, not the exception itself, so the stack trace does not appear
        // in this log entry.
        LOGGER.warn(LogEvents.WARN.UNEXPECTED_EXCEPTION, exception.getMessage());
        // The simple class name is prefixed because a generic exception can have a null or vague
        // message; a null message shows as "IOException: null".
        String message = exception.getClass().getSimpleName() + ": " + exception.getMessage();
        return new ErrorMessage(message, ErrorType.INTERNAL_ERROR);
    }

    /**
     * Handles the OrchestratorHighAvailabilityException that can occur during controller calling.
     *
     * @param exception The OrchestratorHighAvailabilityException that was thrown
     * @return An ErrorMessage with the exception message and type
     */
    @ExceptionHandler(value = OrchestratorHighAvailabilityException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleOrchestratorHighAvailabilityException(OrchestratorHighAvailabilityException exception) {
        // Spring chooses this more specific handler over the Exception.class one regardless of
        // method order, so this case is not logged.
        return new ErrorMessage(exception.getMessage(), ErrorType.INTERNAL_ERROR);
    }
}
