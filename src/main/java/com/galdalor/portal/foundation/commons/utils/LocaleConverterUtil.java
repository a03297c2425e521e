package com.galdalor.portal.foundation.commons.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.util.StringUtils;

/**
 * Converts configured locale lists into {@link Locale}s.
 */
public final class LocaleConverterUtil {

    /**
     * Not instantiable; the class only offers static conversion.
     */
    private LocaleConverterUtil() {
    }

    /**
     * Converts a comma separated list of language tags, e.g. {@code "en-US, nl_NL"}, into locales in the given order.
     * Both '-' and '_' are accepted as separator inside a tag; empty entries are skipped.
     *
     * @param pLocales the configured list, may be null
     * @return the locales, empty if none are configured
     */
    public static List<Locale> convert(String pLocales) {
        List<Locale> result = new ArrayList<>();
        // Spring returns an empty array for null input, so a null or empty setting gives an empty
        // list. Duplicate tags are kept.
        for (String tag : StringUtils.commaDelimitedListToStringArray(pLocales)) {
            if (StringUtils.hasText(tag)) {
                // Locale.forLanguageTag expects '-' between subtags, so "nl_NL" is rewritten to
                // "nl-NL" before parsing. Surrounding blanks are trimmed first.
                result.add(Locale.forLanguageTag(tag.trim().replace('_', '-')));
            }
        }
        return result;
    }
}
