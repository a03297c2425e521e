package com.galdalor.portal.ptc.utils;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.logging.LogEvents;

import java.util.Collections;
import java.util.Map;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Replaces ${name} placeholders in a text with the values of the given properties. A value may
 * hold placeholders itself, which are replaced in turn. A placeholder without a property is logged
 * and stays as it is; a property that refers back to itself is an error.
 */
public final class RecursiveVariableResolver {

    private static final StrictLogger log = LoggerFactory.MP.logger(RecursiveVariableResolver.class);

    /**
     * No value separator is given, so "${name:default}" has no default syntax. Passing true leaves
     * unresolved placeholders in the text instead of throwing.
     */
    private static final PropertyPlaceholderHelper HELPER = new PropertyPlaceholderHelper("${", "}", null, true);

    private RecursiveVariableResolver() {
    }

    /**
     * @param text the text, may be null
     * @param properties the values by name, may be null
     * @return the text with its placeholders replaced; null for null text
     */
    public static String resolveVariables(final String text, Map<String, String> properties) {
        if (text == null) {
            return null;
        }
        // A null map resolves nothing, so every placeholder stays in the text and is logged.
        final Map<String, String> values = properties != null ? properties : Collections.<String, String> emptyMap();
        // Called for each placeholder, including ones found inside resolved values. For "a ${x} b"
        // with no x, the result is "a ${x} b" and one warning carries the whole input text.
        return HELPER.replacePlaceholders(text, placeholderName -> {
            String value = values.get(placeholderName);
            if (value == null) {
                log.warn(LogEvents.WARN.CONFIG_PLACEHOLDER_ERROR, placeholderName, text);
            }
            return value;
        });
    }
}
