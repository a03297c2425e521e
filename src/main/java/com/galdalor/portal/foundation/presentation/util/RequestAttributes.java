package com.galdalor.portal.foundation.presentation.util;

/**
 * Names of the request attributes and parameters the presentation layer hands on.
 */
public enum RequestAttributes {

    /** The link being rendered, set before forwarding a link to its page. */
    LINK_INSTANCE("link"),

    /** The message shown on the error page. */
    ERROR_MESSAGE("errorMessage");

    private final String attributeName;

    /**
     * Callers use the attribute name, not the constant name: LINK_INSTANCE is stored as "link".
     */
    RequestAttributes(final String pAttributeName) {
        this.attributeName = pAttributeName;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
