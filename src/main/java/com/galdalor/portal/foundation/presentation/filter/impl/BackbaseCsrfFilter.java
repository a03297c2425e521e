package com.galdalor.portal.foundation.presentation.filter.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.wrapper.MultiReadHttpServletRequestWrapper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;
import org.springframework.security.web.csrf.CsrfException;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Spring {@link javax.servlet.Filter} implementation class for CSRF protection using the double submit cookie strategy.
 * When no token cookie is present, a cookie with name {@value #CSRF_TOKEN_NAME} is added and the token is exposed as a
 * request attribute. Requests with a method other than GET, HEAD, TRACE or OPTIONS must send the same token as a header,
 * request parameter or multipart field; a missing or mismatching token is treated as a cross site request forgery.
 * The request is wrapped in a {@link MultiReadHttpServletRequestWrapper} so its body can be read more than once.
 */
public class BackbaseCsrfFilter extends OncePerRequestFilter {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(BackbaseCsrfFilter.class);

    public static final String CSRF_PROTECTION_ENABLED_CONFIG = "foundation.csrf.protection.enabled";

    public static final String CSRF_TOKEN_NAME = "bbCSRF";

    private final Pattern validatedMethods =  Pattern.compile("^(GET|HEAD|TRACE|OPTIONS)$") ;

    private AccessDeniedHandler accessDeniedHandler = new AccessDeniedHandlerImpl();

    private final BackbaseConfiguration backbaseConfiguration;

    @Autowired
    public BackbaseCsrfFilter(BackbaseConfiguration backbaseConfiguration) {
        this.backbaseConfiguration = backbaseConfiguration;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // Protection is off unless the setting is present and true; when off, the request passes
        // through unwrapped and no token cookie is issued.
        if (!backbaseConfiguration.getBoolean(CSRF_PROTECTION_ENABLED_CONFIG, false)) {
            filterChain.doFilter(request, response);
            return;
        }

        // Wrapping comes before token extraction so reading parameters or multipart fields here
        // does not consume a body the rest of the chain still needs.
        MultiReadHttpServletRequestWrapper multiReadRequest = new MultiReadHttpServletRequestWrapper(request);

        String cookieCSRF = extractCookieCSRF(multiReadRequest);
        String requestCSRF = extractRequestCSRF(multiReadRequest);

        if (!validateRequest(multiReadRequest, response, cookieCSRF, requestCSRF)) {
            accessDeniedHandler.handle(multiReadRequest, response, new CsrfException("Missing or invalid CSRF token"));
            return;
        }

        propagateRequest(multiReadRequest, response, filterChain, cookieCSRF);

    }

    private void propagateRequest(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain,
            String cookieCSRF) throws IOException, ServletException {
        // A new token is issued only when the request carried no cookie; an existing cookie value
        // is reused, so it must match what the client sends back.
        if (cookieCSRF == null) {
            cookieCSRF = createNewToken();
            Cookie cookie = new Cookie(CSRF_TOKEN_NAME, cookieCSRF);
            cookie.setPath("/");
            response.addCookie(cookie);
        }

        // The attribute lets later rendering embed the same token the cookie holds, including one
        // issued on this response.
        request.setAttribute(CSRF_TOKEN_NAME, cookieCSRF);

        filterChain.doFilter(request, response);
    }

    private boolean validateRequest(HttpServletRequest request, HttpServletResponse response, String cookieCSRF,
            String requestCSRF) throws IOException, ServletException {
        // Only methods outside GET, HEAD, TRACE and OPTIONS are checked; the anchored pattern is
        // case-sensitive, so a lowercase "post" is not in the list and is checked too.
        if (!validatedMethods.matcher(request.getMethod()).matches()) {
            // A null request token always fails, even when the cookie is also null, so the first
            // unsafe request without a cookie is rejected.
            if (requestCSRF == null || !requestCSRF.equals(cookieCSRF)) {
                return false;
            }
        }
        return true;
    }

    /**
     * extract the CSRF token from the cookie
     * @param request
     * @return null if not present
     */
    private String extractCookieCSRF(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(CSRF_TOKEN_NAME)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private String extractRequestCSRF(HttpServletRequest request) {

        // Lookup order is header, then request parameter, then multipart field; the first non-null
        // value wins.
        String csrfToken = request.getHeader(CSRF_TOKEN_NAME);
        if (csrfToken != null) {
            return csrfToken;
        }

        // then pick up from request parameters
        csrfToken = request.getParameter(CSRF_TOKEN_NAME);

        // try to get csrf token from multipart request
        if (csrfToken == null && ServletFileUpload.isMultipartContent(request)) {
            csrfToken = getTokenFromMultipartRequest(request);
        }
        return csrfToken;
    }

    private String getTokenFromMultipartRequest(HttpServletRequest request) {
        String csrfToken = null;

        try {
            FileItemFactory fileItemFactory = new DiskFileItemFactory();
            ServletFileUpload uploadHandler = new ServletFileUpload(fileItemFactory);
            // Uploads larger than this setting make parsing fail; the failure is logged and the
            // token is treated as missing.
            uploadHandler.setSizeMax(backbaseConfiguration.getInt("foundation.file.upload.maxsize"));

            List<FileItem> items = uploadHandler.parseRequest(request);
            for (FileItem item : items) {
                if (CSRF_TOKEN_NAME.equals(item.getFieldName())) {
                    // The field bytes are decoded with the platform default charset.
                    csrfToken = new String(item.get());
                    break;
                }
            }
        } catch (FileUploadException fe) {
            LOGGER.error(LogEvents.ERROR.FILE_UPLOAD, fe);
        }
        return csrfToken;
    }
    
    private String createNewToken() {
        return UUID.randomUUID().toString();
    }
}
