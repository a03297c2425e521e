/*
 * Turns a controller exception into either a redirect or an error model, depending on whether
 * UrlResolverUtil classes the request as REST. Access-denied exceptions are logged through the
 * special page handler first, for both request kinds. For non-REST requests it redirects to the
 * access-denied or error special page and returns an empty ModelAndView. For REST requests it
 * returns a model holding an ErrorMessage under "errormessage". Any other exception type yields
 * null, which Spring treats as unhandled so that a later resolver may try.
 */
package com.galdalor.portal.foundation.presentation.resolvers;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.security.CustomSpecialPageHandler;
import com.galdalor.portal.foundation.domain.model.ErrorMessage;
import com.galdalor.portal.foundation.domain.model.SpecialPageType;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.RequestAttributes;
import com.galdalor.portal.foundation.presentation.util.UrlResolverUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Custom exception resolver that resolves the exception based on whether it is from a JSP request or from a REST one.
 * It will present the exception differently depending on the source of the request.
 */
public class CustomHandlerExceptionResolver implements HandlerExceptionResolver {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CustomHandlerExceptionResolver.class);

    /**
     * Field-injected by Spring despite the null initializer; the access-denied logging and the
     * non-REST handling of known types both dereference it, so it must be wired before
     * resolveException runs.
     */
    @Autowired
    private CustomSpecialPageHandler specialPageHandler = null;

    /**
     * On exceptions, checks the type of exception and applies different logic to render a page for a JSP or a REST
     * exception.
     */
    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
            Exception exception) {
        // Stays null for unrecognized exception types; GlobalExceptionHandler relies on that null
        // to fall back to the raw exception message.
        ModelAndView mov = null;

        // Runs before the REST check, so denials are recorded whether the caller is a browser page
        // or a REST client.
        if (exception instanceof AccessDeniedException) {
            specialPageHandler.logUnauthorized(request);
        }

        if (!UrlResolverUtil.isRestRequest(request)) {
            if (exception instanceof AccessDeniedException) {
                specialPageHandler.redirectForAccessDenied(request, response);
                mov = new ModelAndView();
            } else if (exception instanceof FoundationException || exception instanceof FoundationRuntimeException) {
                // The portal name is derived from the request URI and context path; it is passed
                // along with the error page type and the message parameter, and it is also the
                // value logged if the redirect fails.
                String portalName = specialPageHandler.getPortalNameFromRequest(request.getRequestURI(),
                        request.getContextPath());
                Map<String, Object> parameters = new HashMap<>();
                parameters.put(RequestAttributes.ERROR_MESSAGE.getAttributeName(), exception.getMessage());
                try {
                    specialPageHandler.redirectToSpecialPage(request, response, SpecialPageType.ErrorPage,
                            portalName, parameters);
                } catch (IOException e) {
                    // A failed redirect is only logged, under the item-not-found event with the
                    // portal name; the empty ModelAndView below is still returned, so the
                    // exception still counts as handled.
                    LOGGER.error(LogEvents.ERROR.CUSTOM_HANDLER_ITEM_NOT_FOUND,
                            portalName,
                            e.getMessage());
                }
                mov = new ModelAndView();
            }
        } else {

            // REST callers get the message as a model object rather than a redirect;
            // AccessDeniedException lands here too, after the logging above.
            if (exception instanceof AccessDeniedException ||
                    exception instanceof FoundationException ||
                    exception instanceof FoundationRuntimeException) {
                mov = new ModelAndView();
                mov.addObject("errormessage", new ErrorMessage(exception.getMessage()));
            }
        }

        return mov;
    }

}
