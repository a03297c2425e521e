package com.galdalor.portal.foundation.url2state.event;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * Functionality for parsing and extracting various 
 * URL related parts, such as the current page URI,
 * state, and query string. 
 *
 */
class StateURLParser {

    /**
     * Group 1 is everything before the first '?', and group 2 is the '?' followed by at least one
     * character. A lone trailing '?' leaves group 2 empty.
     */
    private static final Pattern QUERY_STRING_PATTERN = Pattern.compile("([^?]*)(\\?.+)?");

    private final String queryString;    
    private final String state;

    private final String context;

    /**
     * @param requestUri request URI to extract state and context from
     * @param stateSeparator separator for context / state
     */
    public StateURLParser(final String requestUri, final String stateSeparator) {
        if (StringUtils.hasText(requestUri)) {
            // The separator is used as a regular expression, so any regex metacharacters in it
            // must be escaped by the configuration. Parts after the second one are ignored.
            final String[] parts = requestUri.split(stateSeparator);

            // Only text after the separator can carry a query string here, so context never
            // contains one. For example, "/p/sep/a?x=1" gives context "/p/", state "a" and query
            // "?x=1".
            if (parts.length > 1) {
                context = parts[0];
                final String[] stateAndQuery = extractQueryString(parts[1]);
                state = stateAndQuery[0];

                if (stateAndQuery.length > 1) {
                    queryString = stateAndQuery[1];
                } else {
                    queryString = null;
                }
            } else if (parts.length > 0) {
                // When there is no separator, there is no state, and any query string is split off
                // the context instead.
                state = null;
                final String[] contextAndQuery = extractQueryString(parts[0]);
                context = contextAndQuery[0];
                if (contextAndQuery.length > 1) {
                    queryString = contextAndQuery[1];
                } else {
                    queryString = null;
                }
            } else {
                // The split of a non-blank string can still give no parts when it consists only of
                // separators, since trailing empty strings are dropped.
                context = null;
                state = null;
                queryString = null;
            }
        } else {
            context = null;
            state = null;
            queryString = null;
        }

    }

    /**
     * @return true if state has been extracted
     */
    public boolean hasState() {
        // A state that is present but blank counts as no state.
        return StringUtils.hasText(state);
    }

    /**
     * @return current state this URL represents, or null if none
     */
    public String getState() {
        return state;
    }

    /**
     * Extracts the query string (if applicable), otherwise returns the whole uri as the first element.
     * @param uri The URI
     * @return An array with two elements (if a query string exists): first is the uri until the query string; second is the query string.
     *         Otherwise the first element is the uri
     */
    private String[] extractQueryString(final String uri) {
        final Matcher matcher = QUERY_STRING_PATTERN.matcher(uri);
        // The query string is split off only when it has text, so a URI ending in a bare '?' is
        // returned whole.
        if (matcher.matches() && matcher.groupCount() > 1 && StringUtils.hasText(matcher.group(2))) {
            return new String[] { matcher.group(1), matcher.group(2) };
        }

        return new String[] { uri };
    }

    /**
     * @return Query string for the URI, or <code>null</code> if no query string exists
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * @return Current context for the URI
     */
    public String getContext() {
        return context;
    }
}
