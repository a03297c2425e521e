package com.galdalor.portal.ptc.common.matching;

/**
 * A PatternMatcher that supports regular expression patterns.
 *
 */
public class RegexPatternMatcher implements PatternMatcher {

    /**
     * Matches text against regex.
     */
    public boolean match(String text, String pattern) {
        // Two nulls count as a match, and a single null never matches.
        if (text == null && pattern == null) {
            return true;
        }
        if (text == null || pattern == null) {
            return false;
        }
        // String.matches needs the whole text to match the regex, not just part of it.
        return text.matches(pattern);
    }
}
