/*
 * Holds one link of a breadcrumb chain: the constructor still builds the full child tree and flags
 * through the parent class, but getChildren exposes only the single next breadcrumb, or an empty
 * list at the end of the chain.
 */
package com.galdalor.portal.foundation.presentation.renderer.gmodel.mustache;

import com.galdalor.portal.foundation.domain.model.Link;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BreadcrumbLink extends AdvancedNavigationLink {

    private BreadcrumbLink child;

    public BreadcrumbLink(final Link link, final BreadcrumbLink pChild, final String contextPath, final boolean isUseGeneratedUrl, final String currentLinkUuid) {
        super(link, contextPath, isUseGeneratedUrl, currentLinkUuid);
        this.child = pChild;
    }

    @Override
    public List<BreadcrumbLink> getChildren() {
        // Replaces the navigation children from the parent class, so templates follow only the
        // breadcrumb chain.
        if (child != null) {
            return Arrays.asList(child);
        }
        return Collections.emptyList();
    }
}
