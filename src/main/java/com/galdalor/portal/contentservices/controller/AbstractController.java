package com.galdalor.portal.contentservices.controller;

import com.galdalor.portal.commons.api.content.ErrorMessage;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.exception.ImportException;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.exception.ContentNotFoundException;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;
import com.galdalor.portal.contentservices.repository.exception.LockingException;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Subclasses inherit these handlers, so every controller extending this class maps the listed
 * exceptions to the same status codes and to an ErrorMessage body.
 */
public class AbstractController {

  private static final StrictLogger LOGGER = LoggerFactory.CS.logger(AbstractController.class);

  /**
   * The exceptions that trigger a 400 status code are: <ul> <li><code>HttpMessageNotReadableException</code>  thrown by the
   * <code>HttpMessageConverter</code> if the JSON does not match to the resource and </li> <li><code>ImportException</code></li>
   * </ul>
   * 
   * @param pRequest
   *          the servlet request.
   * @param pResponse
   *          the servlet response.
   * @param pException
   *          the exception triggering this handler.
   * @return the response entity.
   */
  @ExceptionHandler({HttpMessageNotReadableException.class, ImportException.class})
  public ResponseEntity<ErrorMessage> handle400(HttpServletRequest pRequest, HttpServletResponse pResponse, Exception pException) {
    // The status is 400 for both a request body that cannot be converted and an ImportException.
    handleException(pException);
    // The body carries only the simple class name and the message, so the message may be null when
    // the exception has none.
    ErrorMessage errorMessage = new ErrorMessage(pException.getClass().getSimpleName(), pException.getMessage());
    return new ResponseEntity<ErrorMessage>(errorMessage, HttpStatus.BAD_REQUEST);
  }

  /**
   * The exceptions that trigger a 409 status code are: <ul> <li><code>LockingException</code> - if an optimistic lock exception
   * occurred for an entity</li> <li><code>ContentServicesImportException</code></li> </ul>
   * 
   * @param pRequest
   *          the servlet request.
   * @param pResponse
   *          the servlet response.
   * @param pException
   *          the exception triggering this handler.
   * @return the response entity.
   */
  @ExceptionHandler({LockingException.class, ContentServicesImportException.class})
  public ResponseEntity<ErrorMessage> handle409(HttpServletRequest pRequest, HttpServletResponse pResponse, Exception pException) {
    handleException(pException);
    ErrorMessage errorMessage = new ErrorMessage(pException.getClass().getSimpleName(), pException.getMessage());
    return new ResponseEntity<ErrorMessage>(errorMessage, HttpStatus.CONFLICT);
  }

  /**
   * The exceptions that trigger a 404 status code are: <ul> <li><code>ContentNotFoundException</code> - if the resource with the
   * given identifier or path and type <code>TYPE</code> could not be retrieved</li> <li><code>RepositoryNotFoundException</code></li>
   * <li><code>CmisObjectNotFoundException</code> - if the repository has no object or version with the given id</li> </ul>
   * 
   * @param pRequest
   *          the servlet request.
   * @param pResponse
   *          the servlet response.
   * @param pException
   *          the exception triggering this handler.
   * @return the response entity.
   */
  @ExceptionHandler({ContentNotFoundException.class, RepositoryNotFoundException.class, CmisObjectNotFoundException.class})
  public ResponseEntity<ErrorMessage> handle404(HttpServletRequest pRequest, HttpServletResponse pResponse, Exception pException) {
    handleException(pException);
    ErrorMessage errorMessage = new ErrorMessage(pException.getClass().getSimpleName(), pException.getMessage());
    return new ResponseEntity<ErrorMessage>(errorMessage, HttpStatus.NOT_FOUND);
  }

  /**
   * Handle unexpected exceptions. This method will log the exception and return 500 INTERNAL SERVER ERROR response.
   * 
   * @param request
   *          the servlet request.
   * @param response
   *          the servlet response.
   * @param exception
   *          the exception triggering this handler.
   * @return the response entity.
   */
  @ExceptionHandler({Exception.class})
  public ResponseEntity<ErrorMessage> handle500(HttpServletRequest request, HttpServletResponse response, Exception exception) {
    // The first stack frame is where the exception was thrown, and it is logged with its class,
    // method and line.
    StackTraceElement[] stackTraceElements = exception.getStackTrace();
    if (stackTraceElements != null && stackTraceElements.length > 0) {
      final StackTraceElement root = stackTraceElements[0];
      final String className = root.getClassName();
      final String methodName = root.getMethodName();
      final int lineNr = root.getLineNumber();
      LOGGER.error(LogEvents.ERROR.UNEXPECTED_EXCEPTION, new Object[] { exception, className, methodName, lineNr });
    } else {
      // The stack trace can be empty, for example when an exception is built without filling it
      // in, so fixed placeholders stand in for the throw site.
      LOGGER.error(LogEvents.ERROR.UNEXPECTED_EXCEPTION, new Object[] { exception, "(undetermined)", "(undetermined)", "?" });
    }

    ErrorMessage errorMessage = new ErrorMessage(exception.getClass().getSimpleName(), exception.getMessage());
    // The body is built the same way as in the other handlers, and the status returned is
    // INTERNAL_SERVER_ERROR, as the method's javadoc states.
    return new ResponseEntity<ErrorMessage>(errorMessage, HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * Logs the given exception.
   * 
   * @param pException
   *          the exception.
   */
  private void handleException(Exception pException) {
    // The cause is logged as an object at error level, while the full exception is logged only at
    // debug level.
    LOGGER.error(LogEvents.ERROR.ABSTRACT_CONTROLLER_EXCEPTION_ERROR, new Object[] { pException.getClass().getName(),
      pException.getMessage(), pException.getCause() });
    LOGGER.debug("Exception: {}", pException);
  }

}
