package com.galdalor.portal.ptc.common.matching;

import java.util.List;

/**
 * A helper class that uses a pattern matcher and matches a text against a list of items.
 *
 */
public class ListPatternMatcher {
    private final PatternMatcher matcher;

    public ListPatternMatcher(PatternMatcher matcher) {
        this.matcher = matcher;
    }

    public boolean matches(String text, List<String> patterns) {
        // The first match wins. An empty list never matches, and a null list throws.
        for (String pattern : patterns) {
            if (matcher.match(text, pattern)) {
                return true;
            }
        }

        return false;
    }
}
