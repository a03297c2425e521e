/*
 * Maps exceptions thrown by controllers to HTTP status codes with an ErrorMessage response body.
 * Each handler declares its status with @ResponseStatus and returns its body through
 * @ResponseBody. Most handlers delegate to prepareSimpleResponse, which asks
 * CustomHandlerExceptionResolver for the body and falls back to the exception message when the
 * resolver returns null. The import, validator, proxy, upload, extended-item and message-bundled
 * handlers build their ErrorMessage directly and skip the resolver. For a thrown exception, Spring
 * picks the handler whose declared type is nearest in the class hierarchy, so a type listed in a
 * specific handler wins over the 500 handler whenever it also subclasses FoundationException or
 * FoundationRuntimeException.
 */
package com.galdalor.portal.foundation.presentation.resolvers;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.exceptions.ExtendedItemNotSetException;
import com.galdalor.portal.foundation.business.exceptions.ImportException;
import com.galdalor.portal.foundation.business.importer.validate.ImportErrorMessage;
import com.galdalor.portal.foundation.business.importer.validate.ImportValidatorException;
import com.galdalor.portal.foundation.business.importer.validate.ImportValidatorResponse;
import com.galdalor.portal.foundation.commons.exceptions.CacheNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.ContextNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationReadOnlyException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemCannotBeDeletedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemConflictException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.MalformedProxyUriException;
import com.galdalor.portal.foundation.commons.exceptions.MessageBundledFoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ProxyConnectionException;
import com.galdalor.portal.foundation.commons.exceptions.TagAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.TagNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.UnsupportedHttpMethodException;
import com.galdalor.portal.foundation.commons.logging.LogEvents;
import com.galdalor.portal.foundation.domain.model.ErrorMessage;
import com.galdalor.portal.foundation.integration.resource.InvalidImportBundleException;
import com.galdalor.portal.foundation.integration.resource.exception.ProtectedResourceException;
import com.galdalor.portal.foundation.presentation.exceptions.ExportNotAvailableException;
import com.galdalor.portal.foundation.presentation.exceptions.RequestParameterException;
import com.galdalor.portal.foundation.presentation.exceptions.TemplateNotFoundException;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Generic exception handlers that map exceptions to HTTP codes.
 */
@ControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Used only by the 501 IllegalStateException handler and the 400 handler; no other handler
     * here logs directly.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(GlobalExceptionHandler.class);

    /**
     * Consulted only by handleMessageBundledException to pick the language of the localized text.
     */
    private final LocaleResolver localeResolver;
    /**
     * Looks up localized text by bundle key; used only for MessageBundledFoundationDataException.
     */
    private final ReloadableResourceBundleMessageSource messageSource;
    /**
     * Called from prepareSimpleResponse; whether it returns null or a model decides where the
     * response body comes from.
     */
    private final CustomHandlerExceptionResolver customHandlerExceptionResolver;

    /**
     * Constructor for the exceptions handler.
     *
     * @param localeResolver - Resolver for the locale to apply in error messages.
     * @param messageSource - Instance of service that resolves messages (based on the provided locale).
     * @param customHandlerExceptionResolver - exception resolver.
     */
    @Autowired
    public GlobalExceptionHandler(LocaleResolver localeResolver,
                                  ReloadableResourceBundleMessageSource messageSource,
                                  CustomHandlerExceptionResolver customHandlerExceptionResolver) {
        this.localeResolver = localeResolver;
        this.messageSource = messageSource;
        this.customHandlerExceptionResolver = customHandlerExceptionResolver;
    }

    /**
     * Mapping of exception to 404
     *
     * @param request - http request
     * @param response - http response
     * @param exception - exception
     * @return error message
     * @throws Exception in case exception resolver fails
     */
    @ExceptionHandler({
            // All six types produce a 404 through prepareSimpleResponse;
            // ProtectedResourceException is grouped here, so a protected resource is reported to
            // the client as not found rather than forbidden.
            ItemNotFoundException.class,
            ContextNotFoundException.class,
            TagNotFoundException.class,
            CacheNotFoundException.class,
            TemplateNotFoundException.class,
            ProtectedResourceException.class
    })
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public ErrorMessage handleNotFound(HttpServletRequest request,
                                       HttpServletResponse response,
                                       Exception exception)
            throws Exception {

        return prepareSimpleResponse(request, response, exception);
    }

    /**
     * Mapping of exception to 409
     *
     * @param request - http request
     * @param response - http response
     * @param exception - exception
     * @return error message
     * @throws Exception in case exception resolver fails
     */
    @ExceptionHandler({
            // Lock, refused-delete, duplicate and conflict failures all answer 409 with the same
            // body logic.
            ItemLockedException.class,
            ItemCannotBeDeletedException.class,
            ItemAlreadyExistsException.class,
            ItemConflictException.class,
            TagAlreadyExistsException.class
    })
    @ResponseStatus(HttpStatus.CONFLICT)
    @ResponseBody
    public ErrorMessage handleAlreadyExists(HttpServletRequest request,
                                            HttpServletResponse response,
                                            Exception exception)
            throws Exception {

        return prepareSimpleResponse(request, response, exception);
    }

    /**
     * Mapping of exception to 501
     *
     * @param request - http request
     * @param response - http response
     * @param exception - exception
     * @return error message
     * @throws Exception in case exception resolver fails
     */
    @ExceptionHandler(IllegalStateException.class)
    @ResponseStatus(HttpStatus.NOT_IMPLEMENTED)
    @ResponseBody
    public ErrorMessage handleIllegalStateException(HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    IllegalStateException exception)
            throws Exception {

        // Unlike the other handlers, this one logs at error level with the class name, message and
        // cause before responding; the full exception object goes only to debug output.
        LOGGER.error(LogEvents.ERROR.EXCEPTION_ERROR,
                exception.getClass().getName(),
                exception.getMessage(),
                exception.getCause());
        LOGGER.debug("Exception: {}", exception);

        return prepareSimpleResponse(request, response, exception);
    }

    /**
     * Mapping of exception to 400
     *
     * @param request - http request
     * @param response - http response
     * @param exception - exception
     * @return error message
     */
    @ExceptionHandler({
            // Framework binding errors, such as an unreadable body or a type mismatch, and a plain
            // IllegalArgumentException share this 400 path with the Foundation argument and
            // structure exceptions; any that are not Foundation subtypes fall back to their raw
            // message.
            FoundationReadOnlyException.class,
            HttpMessageNotReadableException.class,
            FoundationStructureException.class,
            FoundationDataException.class,
            TypeMismatchException.class,
            FoundationIllegalArgumentException.class,
            IllegalArgumentException.class,
            MalformedProxyUriException.class,
            RequestParameterException.class
    })
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ErrorMessage handle400(HttpServletRequest request,
                                  HttpServletResponse response,
                                  Exception exception) {
        // Logged at debug level only, since these are treated as user input errors.
        LOGGER.debug("User error {}", exception.getMessage());
        return prepareSimpleResponse(request, response, exception);
    }

    /**
     * Bypasses the resolver: the body is an ImportErrorMessage that carries the validator's
     * response object alongside the message.
     */
    @ExceptionHandler(ImportValidatorException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ErrorMessage handleValidatorError(ImportValidatorException exception) {
        ImportValidatorResponse importValidatorResponse = exception.getImportValidatorResponse();
        return new ImportErrorMessage(exception.getMessage(), importValidatorResponse);
    }

    @ExceptionHandler({
            ImportException.class,
            InvalidImportBundleException.class
    })
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ErrorMessage handleImportError(Exception exception) {
        // Same 400 status as validation failures but without a validator response; it also
        // bypasses the resolver, so a non-REST request gets this body instead of a redirect.
        return new ImportErrorMessage(exception.getMessage());
    }

    /**
     * Mapping of exception to 405
     *
     * @param request - http request
     * @param response - http response
     * @param exception - exception
     * @return error message
     */
    @ExceptionHandler({
            // Spring's own unsupported-method exception and the portal's equivalent both map to
            // 405.
            HttpRequestMethodNotSupportedException.class,
            UnsupportedHttpMethodException.class
    })
    @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
    @ResponseBody
    public ErrorMessage handle405(HttpServletRequest request,
                                  HttpServletResponse response,
                                  Exception exception) {
        return prepareSimpleResponse(request, response, exception);
    }

    /**
     * Mapping of exception to 502
     *
     * @param exception - exception
     * @return error message
     */
    @ExceptionHandler(ProxyConnectionException.class)
    @ResponseStatus(HttpStatus.BAD_GATEWAY)
    @ResponseBody
    public ErrorMessage handle502(Exception exception, HttpServletResponse response) {
        // Builds the body directly without the resolver, so even a non-REST request gets a 502
        // body rather than an error-page redirect.
        return new ErrorMessage(exception.getMessage());
    }

    /**
     * Mapping of exception to error with localized message
     *
     * @param exception - localized / bundled exception
     * @return error message
     */
    @ExceptionHandler(MessageBundledFoundationDataException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ErrorMessage handleMessageBundledException(MessageBundledFoundationDataException exception,
                                                      HttpServletRequest request) {
        // The locale comes from the configured LocaleResolver for this specific request.
        Locale locale = localeResolver.resolveLocale(request);

        // When a default is given, Spring's getMessage returns the exception's own message if the
        // bundle has no entry for the key in that locale, so a missing translation does not throw;
        // the bundle parameters fill the message's placeholders.
        return new ErrorMessage(messageSource.getMessage(
                exception.getBundleKey(),
                exception.getBundleParameters(),
                exception.getMessage(),
                locale));
    }

    /**
     * Mapping of exception to 500
     *
     * @param request - http request
     * @param response - http response
     * @param exception - exception
     * @return error message
     */
    @ExceptionHandler({
            // For a REST request the resolver returns an ErrorMessage with the exception message;
            // for a non-REST one it redirects to the portal error page and returns an empty model.
            FoundationException.class,
            FoundationRuntimeException.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ErrorMessage handleFoundationException(HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  Exception exception) {
        return prepareSimpleResponse(request, response, exception);
    }

    /**
     * The resolver logs the denial in both cases; a REST request gets a 403 body with the message,
     * while a non-REST request is redirected to the access-denied page and the returned model is
     * empty.
     */
    @ExceptionHandler(AccessDeniedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public ErrorMessage handleAccessDeniedException(HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    AccessDeniedException exception) {
        return prepareSimpleResponse(request, response, exception);
    }

    /**
     * Shares 501 with IllegalStateException but skips the error-level logging.
     */
    @ExceptionHandler(ExportNotAvailableException.class)
    @ResponseStatus(HttpStatus.NOT_IMPLEMENTED)
    @ResponseBody
    public ErrorMessage handleExportNotAvailableException(HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    ExportNotAvailableException exception) {
        return prepareSimpleResponse(request, response, exception);
    }

    /**
     * Error message for maximum file upload
     *
     * @param musee - exception
     * @return error message
     */
    @ExceptionHandler(MaxUploadSizeExceededException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ErrorMessage upload(MaxUploadSizeExceededException musee) {
        // getMostSpecificCause returns the deepest nested cause, or the exception itself when it
        // has none, so the client sees the underlying size-limit message instead of the wrapper's.
        return new ErrorMessage(musee.getMostSpecificCause().getMessage());
    }

    /**
     * Mapping of ExtendedItemNotSetException to 400 and exception message
     * @param e - exception
     * @return error message
     */
    @ExceptionHandler(ExtendedItemNotSetException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ErrorMessage handleExtendedItemNotSetException(ExtendedItemNotSetException e){
        // Plain message body with status 400; like the other direct handlers, it does not consult
        // the resolver.
        return new ErrorMessage(e.getMessage());
    }

    /**
     * Clears the handler's producible media types first, then lets the custom resolver decide the
     * body, so the resolver's REST or redirect behaviour applies to every handler that calls this.
     */
    private ErrorMessage prepareSimpleResponse(HttpServletRequest request,
                                               HttpServletResponse response,
                                               Exception exception) {
        // The error body is XML also where the request mapping produces HTML only (/portals/{portal},
        // /contenttemplates/rendered): the mapping's media types must not bind the error body.
        request.removeAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
        // Passes null as the handler because resolveException never reads that argument.
        ModelAndView mov = customHandlerExceptionResolver.resolveException(request, response, null, exception);
        // Null means the resolver did not recognise the type; for example, an
        // IllegalArgumentException with message "bad id" becomes ErrorMessage("bad id") with the
        // 400 status from handle400.
        if (mov == null) {
            return new ErrorMessage(exception.getMessage());
        }
        // The resolver stores the body under "errormessage" only for REST requests; after a
        // non-REST redirect the model is empty, so this returns null.
        return (ErrorMessage) mov.getModelMap().get("errormessage");
    }

}
