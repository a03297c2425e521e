/*
 * REST counterpart to a page-redirecting security handler: each security event is forwarded on the
 * server to a fixed endpoint under "/bb-public-api/security/". Because a forward keeps the
 * original URL and request, the client receives that endpoint's response directly rather than a
 * redirect. Failures, successes, unauthenticated access, access denial and logout each map to
 * their own path constant. None of the methods writes to the response itself.
 */
package com.galdalor.portal.foundation.commons.security;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

public class RestAuthenticationHandler implements AuthenticationFailureHandler, AuthenticationSuccessHandler,
        AuthenticationEntryPoint, AccessDeniedHandler, LogoutSuccessHandler {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(RestAuthenticationHandler.class);
    private static final String SECURITY_PATH = "/bb-public-api/security/";
    /**
     * These path constants are protected, so subclasses can refer to the same endpoints.
     */
    protected static final String successPath = SECURITY_PATH + "success";
    protected static final String failurePath = SECURITY_PATH + "failure";
    protected static final String accessDeniedPath = SECURITY_PATH + "access-denied";
    protected static final String notLoggedInPath = SECURITY_PATH + "not-logged-in";
    protected static final String logoutPath = SECURITY_PATH + "logout-success";

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException, ServletException {
        // The exception message is appended as the errorCode query parameter without encoding. A
        // message containing "&" or "#" would therefore change the parsed query.
        RequestDispatcher requestDispatcher = request.getRequestDispatcher(failurePath + "?errorCode="
                + exception.getMessage());
        requestDispatcher.forward(request, response);
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException, ServletException {
        RequestDispatcher requestDispatcher = request.getRequestDispatcher(successPath);
        requestDispatcher.forward(request, response);
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException authException) throws IOException, ServletException {
        // Used as the entry point when an unauthenticated request reaches a protected resource,
        // instead of redirecting to a login page.
        RequestDispatcher requestDispatcher = request.getRequestDispatcher(notLoggedInPath);
        requestDispatcher.forward(request, response);
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
            AccessDeniedException accessDeniedException) throws IOException, ServletException {
        RequestDispatcher requestDispatcher = request.getRequestDispatcher(accessDeniedPath);
        // A forward requires that the response is not yet committed. Otherwise the servlet
        // container throws IllegalStateException.
        requestDispatcher.forward(request, response);
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {
        // The Authentication argument is ignored, so every logout receives the same response.
        RequestDispatcher requestDispatcher = request.getRequestDispatcher(logoutPath);
        requestDispatcher.forward(request, response);
    }

}
