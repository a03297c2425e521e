/*
 * Allows a resource path only when it matches at least one pattern in a configured list. The match
 * itself is delegated to a list matcher built around the supplied single-pattern matcher.
 */
package com.galdalor.portal.ptc.common.resource.secure;

import com.galdalor.portal.ptc.common.matching.ListPatternMatcher;
import com.galdalor.portal.ptc.common.matching.PatternMatcher;

import java.util.List;

public class WhitelistResourceAccessDecisionManager implements ResourceAccessDecisionManager {

    private final List<String> allowedUrlPatterns;
    private final ListPatternMatcher listPatternMatcher;

    public WhitelistResourceAccessDecisionManager(PatternMatcher patternMatcher, List<String> allowedUrlPatterns) {
        if (patternMatcher == null) {
            throw new IllegalArgumentException("patternMatcher must not be null");
        }

        if (allowedUrlPatterns == null) {
            throw new IllegalArgumentException("allowedUrlPatterns must not be null");
        }

        // The list is stored as given, without a copy, so later changes to the caller's list
        // change what is allowed.
        this.allowedUrlPatterns = allowedUrlPatterns;
        this.listPatternMatcher = new ListPatternMatcher(patternMatcher);
    }

    @Override
    public boolean isAllowedToLoadFrom(String resourcePath) {
        // An empty pattern list means no path matches, so every path is refused.
        return listPatternMatcher.matches(resourcePath, allowedUrlPatterns);
    }
}
