package com.galdalor.portal.foundation.commons.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods, constants and patterns to parse and handle advanced
 * URL2State/Permlink&lt;&lt;value:key&gt;&gt; functionality.
 */
public final class Url2StateUtil {

    public static final String URL2STATE_URI = "url2StateUri";

    public static final String DYNAMIC_CACHE_KEY = "dynamicCacheKey";

    /**
     * Key for storing original request URI in a request map for the purpose of
     * rendering functionality.
     */
    public static final String ORIGINAL_REQUEST_URI = "originalRequestUri";

    /**
     * A black list of characters which may be inside the expressions.
     */
    public static final Pattern URL2STATE_BLACKLIST = Pattern.compile("[\\*\\@\\#]+");

    /**
     * Matches a property value which looks like this:
     *
     * [$1:default-value].
     */
    public static final Pattern PLACEHOLDER_EXPR_PATTERN =
            Pattern.compile("\\[(\\$([0-9]+|[*#@]))(:([^:|\\]|^\\[]+))?\\]");

    /**
     * Matches a property value which looks like this:
     *
     * $1 .
     */
    public static final Pattern PLACEHOLDER_VAR_PATTERN = Pattern.compile("(\\$[0-9*]+)");

    private Url2StateUtil() {
        // Avoid instantiation
    }

    /**
     * Check if the specified property value looks like URL2State
     * value, eg.:
     *
     * '[$1:default-value]'.
     *
     * @param propertyValue
     *            - the rendered property value to be checked.
     * @return true if looks like URL2State property (contains regExpr above).
     */
    public static boolean isUrl2StateProperty(String propertyValue) {
        if (propertyValue != null) {
            Matcher matcher = PLACEHOLDER_EXPR_PATTERN.matcher(propertyValue);
            // find() accepts the expression anywhere in the value, not only as the whole value.
            return matcher.find();
        }

        return false;
    }

    /**
     * Find all placeholders i.e. $1, $* in a String.
     *
     * @param propertyValue
     *            - a String to be checked.
     * @return the list of Strings matching or empty list if none found.
     */
    public static List<String> findPlaceholders(String propertyValue) {
        List<String> result = new ArrayList<>();
        // Throws NullPointerException on a null value, unlike the other methods here. Only digits
        // and '*' are matched, so $@ and $# are never returned.
        Matcher matcher = PLACEHOLDER_VAR_PATTERN.matcher(propertyValue);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }

        return result;
    }

    /**
     * To extract values of all the dynamic url values.
     *
     * @param urlDynamicValues
     *            - dynamic values in the url
     * @param queryString
     *            - query parameters from the url. Example, http://host/page?param1=a. In this case
     *            only param1=a being substituted.
     * @return the map of values
     */
    public static Map<String, String> extractDynamicValues(String urlDynamicValues, String queryString) {
        // Map to place extracted values
        Map<String, String> placeholderMap = new HashMap<String, String>();
        // On a null or empty path nothing is put, not even $*, $@ or $#, so every placeholder
        // falls back to its default.
        if (StringUtils.isNotEmpty(urlDynamicValues)) {

            // Split the values based on '/'
            String[] dynamicValues = urlDynamicValues.split("/");

            // Adding the extracted values to the map, each cut to at most 100 characters.
            for (int i = 0; i < dynamicValues.length; i++) {
                // Segments are cut to 100 characters before escaping, so an escaped value can
                // still be longer than 100 (each '<' becomes "&lt;"). Empty segments between "//"
                // are kept and still take a number, but trailing empty segments are dropped by
                // split.
                String dynamicValue = StringUtils.substring(dynamicValues[i], 0, 100);
                // Numbering starts at 1: "a/b" gives $1="a" and $2="b", matching the [$1:...] form
                // in property values.
                placeholderMap.put("$" + (i + 1), StringEscapeUtils.escapeHtml4(dynamicValue));
            }

            // If query parameters included in the URL, we need to include them as part of $* value
            String fullRequest = (queryString != null) ? urlDynamicValues + queryString : urlDynamicValues;

            // extracting values for "*", "@" and "#" expressions
            placeholderMap.put("$*", StringEscapeUtils.escapeHtml4(fullRequest));
            placeholderMap.put("$@", StringEscapeUtils.escapeHtml4(fullRequest));
            // Counts the split segments of the path only, not the query string; "a/b" with "?x=1"
            // gives $# = "2" while $* becomes "a/b?x=1".
            placeholderMap.put("$#", String.valueOf(dynamicValues.length));
        }

        return placeholderMap;
    }

    /**
     * For each placeholder in the given property value, extract default value,
     * and put in the resulting map.
     *
     * @param internalValue
     *            - expression value defined in properties.
     * @return result map.
     */
    public static Map<String, String> extractDefaultValues(String internalValue) {
        Map<String, String> result = new HashMap<String, String>();
        if (internalValue != null) {
            Matcher matcher = PLACEHOLDER_EXPR_PATTERN.matcher(internalValue);
            while (matcher.find()) {
                // The pattern always has four groups, so this holds for every match; group 4 is
                // null when no ":default" part was written, and that is stored as an empty string.
                if (matcher.groupCount() == 4) {
                    String defaultValue = StringUtils.substring(matcher.group(4), 0, 100);
                    // A repeated placeholder keeps the default of its last occurrence, since later
                    // puts overwrite earlier ones.
                    result.put(matcher.group(1), defaultValue == null ? "" : defaultValue);
                }
            }
        }

        return result;
    }

    /**
     * Replace the placeholders inside property value.
     *
     * @param renderedPropertyValue
     *            - property value to start with.
     * @param dynamicValues
     *            - values to put in place of placeholders.
     * @return property value with placeholders substituted
     */
    public static String replacePlaceholdersWithValues(String renderedPropertyValue, Map<String, String> dynamicValues) {
        Map<String, String> defaultValues = extractDefaultValues(renderedPropertyValue);

        // for all placeholders adjust value accordingly
        for (Map.Entry<String, String> defaultValue : defaultValues.entrySet()) {
            String variableName = defaultValue.getKey();
            // Quoting is needed because keys such as "$*" hold regex metacharacters.
            String variablePattern = Pattern.quote(defaultValue.getKey());
            // Replacing "dynamic" values with values defined
            // If provided dynamic value exists and is not "_" - then use it,
            // otherwise use defaultValue
            if (dynamicValues.get(variableName) != null && !dynamicValues.get(variableName).equals(("_"))) {
                // Every occurrence of the placeholder is replaced with the same value, whatever
                // default each occurrence carried. quoteReplacement stops '$' or '\' in the value
                // from being read as group references.
                renderedPropertyValue = renderedPropertyValue.replaceAll(
                        "\\[" + variablePattern + "(:[^:|\\]|^\\[]+)?\\]",
                        Matcher.quoteReplacement(dynamicValues.get(variableName)));
            } else {
                renderedPropertyValue = renderedPropertyValue.replaceAll(
                        "\\[" + variablePattern + "(:[^:|\\]|^\\[]+)?\\]",
                        Matcher.quoteReplacement(defaultValue.getValue()));
            }
        }

        return renderedPropertyValue;
    }
}
