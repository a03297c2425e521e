/*
 * Wraps a navigation Link as a read-only view for Mustache templates and builds a matching tree of
 * wrappers for all its descendants in the constructor. The same current-link uuid is passed down
 * the whole tree, so each node works out once whether it is the current link and whether the
 * current link is itself or one of its descendants. After construction the getters only read these
 * stored flags or delegate to the wrapped Link.
 */
package com.galdalor.portal.foundation.presentation.renderer.gmodel.mustache;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemCacheMetaData;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdvancedNavigationLink {

    private final Link link;
    private final String contextPath;
    private final boolean isUseGeneratedUrl;
    /**
     * Built fully in the constructor before any flag is computed, and wrapped unmodifiable so the
     * tree cannot change after isInPath has been derived from it.
     */
    private final List<AdvancedNavigationLink> children; //NOSONAR
    /**
     * True when this node or any descendant is the current link; this marks the active branch in a
     * menu.
     */
    private final boolean isInPath;
    private final boolean isCurrentLink;

    public AdvancedNavigationLink(final Link pLink, final String pContextPath, final boolean pIsUseGeneratedUrl,
                                  final String currentLinkUuid) {
        link = pLink;
        contextPath = pContextPath;
        isUseGeneratedUrl = pIsUseGeneratedUrl;

        final List<AdvancedNavigationLink> tmpChildren = new ArrayList<AdvancedNavigationLink>();
        // Each child Item is cast to Link, so a child of any other type throws ClassCastException
        // here. Children are built depth-first, so their flags are already set before this node
        // computes its own.
        for (final Item obj : link.getChildren()) {
            tmpChildren.add(new AdvancedNavigationLink((Link) obj, contextPath, isUseGeneratedUrl, currentLinkUuid));
        }
        children = Collections.unmodifiableList(tmpChildren);

        // Order matters: computeIsInPath reads isCurrentLink(), so that flag must be assigned
        // first. Example: for A → B → C with the uuid of C, C is current, B is in path through C,
        // and A is in path through B.
        isCurrentLink = computeIsCurrentLink(currentLinkUuid);
        isInPath = computeIsInPath();
    }

    public List<? extends AdvancedNavigationLink> getChildren() {
        return children;
    }

    /**
     * State and redirect links use contextPath plus the generatedUrl property when generated URLs
     * are on, e.g. "/portal" and "home" give "/portal/home"; otherwise they return the link path
     * itself. Other links return their path, with null mapped to "".
     */
    public String getUrl() {
        String url;
        if (link.isStateLink() || link.isRedirect()) {
            if (isUseGeneratedUrl) {
                url = contextPath + "/" + link.getProperty("generatedUrl").getValue();
            } else {
                url = link.getPath();
            }
        } else if (link.getPath() == null) {
            url = "";
        } else {
            url = link.getPath();
        }
        return url;
    }

    public String getTitle() {
        return link.getTitle();
    }

    /**
     * Reads the menuAccessibilityTitle property; returns "" when the definition or its value is
     * missing, otherwise casts the inner value to String.
     */
    public String getTooltip() {
        final PropertyDefinition tooltip = link.getPropertyDefinition("menuAccessibilityTitle");
        String tooltipString = "";
        if (tooltip != null && tooltip.getValue() != null) {
            tooltipString = (String) tooltip.getValue().getValue();
        }
        return tooltipString;
    }

    public String getItemRef() {
        return link.getItemRef();
    }

    public String getItemRefState() {
        return link.getItemRefState();
    }

    public boolean isStateLink() {
        return link.isStateLink();
    }

    public boolean isExternalLink() {
        return link.isExternalLink();
    }

    public boolean isShowInMenu() {
        return link.isShowInMenu();
    }

    public boolean isDivider() {
        return link.isDividerLink();
    }

    public boolean isVisualLink() {
        return link.isVisualLink();
    }

    /**
     * Reads the itemType property as text in the same way as getTooltip; unlike getItemType, this
     * does not return the link's ItemType object.
     */
    public String getLinkType() {
        final PropertyDefinition linkType = link.getPropertyDefinition("itemType");
        String linkTypeString = "";
        if (linkType != null && linkType.getValue() != null) {
            linkTypeString = (String) linkType.getValue().getValue();
        }
        return linkTypeString;
    }

    public ItemType getItemType() {
        return link.getItemType();
    }

    public URI getURI() {
        return link.getURI();
    }

    public String getDefaultTransformerName() {
        return link.getDefaultTransformerName();
    }

    public Map<String, PropertyDefinition> getPref() {
        return link.getPref();
    }

    public Collection<PropertyDefinition> getPreferences() {
        return link.getPreferences();
    }

    public ItemCacheMetaData getItemCacheMetaData() {
        return link.getItemCacheMetaData();
    }

    public String getUuid() {
        return link.getUuid();
    }

    public boolean isInPath() {
        return isInPath;
    }

    public boolean isCurrentLink() {
        return isCurrentLink;
    }

    /**
     * A null uuid never matches, so without a current uuid no node in the tree is current or in
     * path.
     */
    private boolean computeIsCurrentLink(final String uuid) {
        return uuid != null && uuid.equals(this.getUuid());
    }

    private boolean computeIsInPath() {
        return isCurrentLink() || computeIsChildInPath();
    }

    /**
     * Stops at the first child found in path; with no children the result is false.
     */
    private boolean computeIsChildInPath() {
        boolean isChildInPath = false;
        for (final AdvancedNavigationLink child : children) {
            if (child.isInPath()) {
                isChildInPath = true;
                break;
            }
        }
        return isChildInPath;
    }
}
