package com.galdalor.portal.ptc.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Provide utilities for debugging application
 */
public class DebugUtils {

    /**
     * This is a static utility class and is never instantiated.
     */
    private DebugUtils() {
    }

    /**
     * Extract HTTP request information to the debugging purposes.
     *
     * @param request HttpServletRequest object
     * @return request information
     */
    public static String extractDebugInfoFromRequest(HttpServletRequest request) {
        // StringBuffer is kept so the result can be passed straight into the add* methods, which
        // all take a StringBuffer.
        StringBuffer message = new StringBuffer();
        addDebugInfoFromRequest(message, request);
        return message.toString();
    }

    /**
     * Extract HTTP request information to the debugging purposes.
     *
     * @param message string buffer where to put information
     * @param request HttpServletRequest object
     */
    public static void addDebugInfoFromRequest(StringBuffer message,
                                               HttpServletRequest request) {
        // A null request is recorded in the output rather than thrown, so debug logging never
        // fails because of a missing request.
        if (request == null) {
            message.append("null request object\n");
            return;
        }

        message.append("request method=[").append(request.getMethod()).append("]\n");
        message.append("request requestURL="
                + "[").append(request.getRequestURL().toString()).append("]\n");
        message.append("request URI=[").append(request.getRequestURI()).append("]\n");
        // Null getters such as a missing query string show up as "[null]", because
        // StringBuffer.append(String) writes "null".
        message.append("request queryString=[").append(request.getQueryString()).append("]\n");
        // The parameter map merges query-string and body parameters. Reading it may make the
        // container parse a form body.
        Map<String, String[]> parameterMap = request.getParameterMap();
        addDebugInfoFromRequestParameters(message, parameterMap);
        message.append("request authType=[").append(request.getAuthType()).append("]\n");
        message.append("request characterEncoding="
                + "[").append(request.getCharacterEncoding()).append("]\n");
        message.append("request contentLength=[").append(request.getContentLength()).append("]\n");
        message.append("request contentType=[").append(request.getContentType()).append("]\n");
        message.append("request contextPath=[").append(request.getContextPath()).append("]\n");
        message.append("request pathInfo=[").append(request.getPathInfo()).append("]\n");
        message.append("request pathTranslated="
                + "[").append(request.getPathTranslated()).append("]\n");
        message.append("request protocol=[").append(request.getProtocol()).append("]\n");
        message.append("request remoteAddr=[").append(request.getRemoteAddr()).append("]\n");
        message.append("request remoteHost=[").append(request.getRemoteHost()).append("]\n");
        message.append("request remoteUser=[").append(request.getRemoteUser()).append("]\n");
        message.append("request requestedSessionId="
                + "[").append(request.getRequestedSessionId()).append("]\n");
        message.append("request scheme=[").append(request.getScheme()).append("]\n");
        message.append("request serverName=[").append(request.getServerName()).append("]\n");
        message.append("request serverPort=[").append(request.getServerPort()).append("]\n");
        message.append("request servletPath=[").append(request.getServletPath()).append("]\n");
        // Cookies are written last. They may include session identifiers, so the whole output must
        // be treated as sensitive.
        addDebugInfoFromCookies(message, request.getCookies());
    }

    /**
     * extract information for the cookies to the debugging purposes.
     *
     * @param message string buffer where to put information
     * @param cookies array of cookies
     */
    public static void addDebugInfoFromCookies(StringBuffer message, Cookie[] cookies) {
        // getCookies() returns null when the request has no cookies, and that is shown distinctly
        // from an empty list.
        if (cookies == null) {
            message.append("request cookies=[null]\n");
            return;
        }
        message.append("request cookies=[\n");
        for (Cookie cookie : cookies) {
            addDebugInfoFromCookie(message, cookie);
        }
        message.append("]\n");
    }

    /**
     * Add information for the specified cookie to the debugging purposes.
     *
     * @param message string buffer where to put information
     * @param cookie cookie
     */
    public static void addDebugInfoFromCookie(StringBuffer message, Cookie cookie) {
        message.append("    {\n");
        // A null array element still gets its braces, so the listing keeps one block per array
        // slot.
        if (cookie == null) {
            message.append("null");
        } else {
            message.append("        name=[").append(cookie.getName()).append("]\n");
            message.append("        value=[").append(cookie.getValue()).append("]\n");
            message.append("        comment=[").append(cookie.getComment()).append("]\n");
            message.append("        domain=[").append(cookie.getDomain()).append("]\n");
            message.append("        maxAge=[").append(cookie.getMaxAge()).append("]\n");
            message.append("        path=[").append(cookie.getPath()).append("]\n");
            message.append("        secure=[").append(cookie.getSecure()).append("]\n");
            message.append("        version=[").append(cookie.getVersion()).append("]\n");
        }
        message.append("    }\n");
    }

    /**
     * Add information for the parameters to the debugging purposes.
     *
     * @param message string buffer where to put information
     * @param parameters parameters
     */
    private static void addDebugInfoFromRequestParameters(StringBuffer message,
                                                          Map<String, String[]> parameters) {
        message.append("request parameters=[\n");

        // Unlike the other sections, a null map leaves "null" on the same line as the opening
        // bracket, with no trailing newline.
        if (parameters == null) {
            message.append("null");
        } else {
            for (Map.Entry<String,String[]> entry : parameters.entrySet()) {
                String name = entry.getKey();
                String[] values = entry.getValue();
                message.append("    ");
                message.append(name);
                message.append("=[");
                // A null value array prints as "null" inside the brackets. An empty array prints
                // as "name=[]".
                if (values == null) {
                    message.append("null");
                } else {
                    // The flag puts ", " only between values. For example, values {"a","b"} give
                    // "name=[a, b]".
                    boolean first = true;
                    for (String value : values) {
                        if (first) {
                            first = false;
                        } else {
                            message.append(", ");
                        }
                        message.append(value);
                    }
                }
                message.append("]");
                message.append("\n");
            }
        }
        message.append("]\n");
    }

    /**
     * Extract stack trace for the specified exception
     *
     * @param exception exception
     * @return stack trace
     */
    public static String getExceptionStackTrace(final Throwable exception) {
        StringBuffer result = new StringBuffer();
        addExceptionStackTrace(result, exception);
        return result.toString();
    }

    /**
     * Add stack trace information for the specified exeption for debugging purposes.
     *
     * @param result   string buffer where to put information
     * @param exceptipn exception
     */
    public static void addExceptionStackTrace(final StringBuffer result, final Throwable exceptipn) {
        StringWriter exceptionStackTraceWriter = new StringWriter();
        // A null exception throws NullPointerException here. No guard is present, unlike the
        // request and cookie helpers.
        exceptipn.printStackTrace(new PrintWriter(exceptionStackTraceWriter));
        result.append(exceptionStackTraceWriter.toString());
    }

    /**
     * Returns human readable name of the location (source code line) where this
     * method has been called.<br/>
     * Implementation is: <code>new Throwable().getStackTrace()[2].toString()</code>
     *
     * @return the String displaying the location (source code line).
     */
    public static String getCallerLocation() {
        // Index 0 is this method and index 1 is its direct caller, so index 2 is the caller's
        // caller. For example, if A calls B and B calls getCallerLocation, the result is A's line.
        Throwable thr = new Throwable();
        StackTraceElement stackTraceElements[] = thr.getStackTrace();
        // The JVM may omit stack frames, so a short or null trace yields "unknown" instead of an
        // index error.
        if (stackTraceElements != null && stackTraceElements.length > 2) {
            return stackTraceElements[2].toString();
        } else {
            return "unknown";
        }
    }

}
