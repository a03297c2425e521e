package com.galdalor.portal.foundation.presentation.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Formats handed to the client side UI.
 */
public final class UiFormatterUtil {

    private UiFormatterUtil() {
    }

    /**
     * Returns the short date and time pattern of the request locale (e.g. M/d/yy h:mm a) as a quoted JavaScript string
     * literal.
     *
     * @param request the request
     * @return the pattern as a JavaScript string literal
     */
    public static String getLocaleDateTimeFormat(final HttpServletRequest request) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                RequestContextUtils.getLocale(request));
        // A format that is not a SimpleDateFormat gives an empty pattern, returned as "".
        String pattern = format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "";
        // Backslashes are escaped before quotes; the other order would double the backslash added
        // for each quote. E.g. h 'o"clock' becomes "h 'o\"clock'".
        return "\"" + pattern.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
