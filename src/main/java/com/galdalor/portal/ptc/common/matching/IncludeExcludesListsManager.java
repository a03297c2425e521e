/*
 * Decides whether a text passes include and exclude pattern lists, matching each pattern with the
 * PatternMatcher supplied at construction.
 */
package com.galdalor.portal.ptc.common.matching;

import java.util.List;

/**
 * A helper class that manages include/excludes list matching.
 */
public class IncludeExcludesListsManager {
    private PatternMatcher matcher;


    /**

     * @param matcher not null
     */
    public IncludeExcludesListsManager(PatternMatcher matcher) {
        if(matcher == null) {
            throw new NullPointerException("matcher");
        }
        this.matcher = matcher;
    }

    /**
     * A text must match some include pattern, so an empty include list rejects every text; when
     * prioritizeIncludes is true the excludes are skipped, so "a.jsp" with includes ["*.jsp"] and
     * excludes ["a*"] gives true, and otherwise false.
     */
    public boolean isIncluded(String text, List<String> includePatterns, List<String> excludePatterns, boolean prioritizeIncludes) {
        ListPatternMatcher listPatternMatcher = new ListPatternMatcher(matcher);

        boolean inIncludeList = listPatternMatcher.matches(text, includePatterns);
        if(!inIncludeList) {
            return false;
        }

        if(prioritizeIncludes) {
            return true;
        }

        boolean inExcludeList = listPatternMatcher.matches(text, excludePatterns);
        return !inExcludeList;
    }
}
