/*
 * Registers a breadcrumb start resolver under the single key "relativeContextual", whose step
 * count is taken directly from the "distance" display parameter; how those steps are applied is
 * left to the parent class.
 */
package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.foundation.domain.model.Link;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class RelativeBreadcrumbStartResolver extends AbstractBreadcrumbStartResolver {
    private static final Set<String> KEYS;
    static {
        Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("relativeContextual");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Override
    int determineNumberOfSteps(Link currentLink, NavigationDisplayParams params) {
        // With no "distance" parameter the step count falls back to -1.
        return params.getInt("distance", -1);
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

}
