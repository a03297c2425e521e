package com.galdalor.portal.ptc.common.matching;

/**
 * An interface defining a contract for helper classes that specialize on matching a text against a pattern
 */
public interface PatternMatcher {

    /**
     * Matches a text agains a pattern.
     * @param text
     * @param pattern
     * @return true if text matches the text pattern.
     */
    boolean match(String text, String pattern);
}
