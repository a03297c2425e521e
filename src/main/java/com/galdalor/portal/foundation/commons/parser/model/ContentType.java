/*
 * Lists the kinds of parsed HTML content, each with a fixed flag saying whether it needs a
 * wrapper; only GINCLUDE and GMODEL set it.
 */
package com.galdalor.portal.foundation.commons.parser.model;

import java.io.Serializable;

/**
 * Types of HTML content
 *
 */
public enum ContentType implements Serializable {
    GINCLUDE(true), GMODEL(true), GPLACEHOLDER(false), COMMENT(false), GAREA(false), STATIC(false), RESOURCE(false);

    private boolean wrapperRequired;

    ContentType(boolean pWrapperRequired) {
        this.wrapperRequired = pWrapperRequired;
    }

    public boolean isWrapperRequired() {
        return wrapperRequired;
    }
}
