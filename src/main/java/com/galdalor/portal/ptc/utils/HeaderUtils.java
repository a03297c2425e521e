package com.galdalor.portal.ptc.utils;

import java.util.regex.Pattern;

/**
 * Various header utilities.
 */
public final class HeaderUtils {

    /**
     * CR and LF are matched one at a time, so "\r\n" is removed in full as two matches.
     */
    private static final Pattern CRLF = Pattern.compile("(\\n|\\r)");

    private HeaderUtils() {
    }

    /**
     * Sanitize headers to prevent HTTP Response Split.
     * This survives null arguments and removes LF and CR characters.
     *
     * @param string the string with newlines
     * @return the sanitized string
     */
    public static String sanitize(final String string) {
        if (string == null) {
            return null;
        }
        // Characters are removed, not replaced, so "a\r\nb" becomes "ab".
        return CRLF.matcher(string).replaceAll("");
    }

}
