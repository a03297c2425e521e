package com.galdalor.portal.foundation.presentation.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Text direction of the page for the locale of the request.
 */
public final class BidiUtils {

    /**
     * Languages written from right to left (including the old ISO code "iw" for Hebrew).
     */
    private static final Set<String> RTL_LANGUAGES = new HashSet<>(Arrays.asList("ar", "he", "iw", "fa", "ur",
            "yi", "ji"));

    private BidiUtils() {
    }

    /**
     * Returns "rtl" when the language of the request locale is written from right to left, else "ltr".
     *
     * @param request the request
     * @return the value of the html dir attribute
     */
    public static String getDirValue(final HttpServletRequest request) {
        // Only the language is compared, so "ar_EG" and "ar" both give "rtl".
        String language = RequestContextUtils.getLocale(request).getLanguage();
        // Depending on the Java version, Locale reports Hebrew as "iw" or "he" and Yiddish as "ji"
        // or "yi", so the set lists both forms.
        return RTL_LANGUAGES.contains(language) ? "rtl" : "ltr";
    }
}
