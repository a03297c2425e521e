/*
 * Holds a parsed page body: the body tag attributes and an ordered list of content pieces appended
 * through addContent, plus helpers that classify a piece by runtime class and ContentType.
 */
package com.galdalor.portal.foundation.commons.parser.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HTMLBody implements Serializable {
    private static final long serialVersionUID = -1074441598883383287L;
    private Map<String, String> bodyAttributes;
    private List<Content> contents = new ArrayList<Content>();

    public List<Content> getContents() {
        return this.contents;
    }

    public Map<String, String> getBodyAttributes() {
        return bodyAttributes;
    }

    public void setBodyAttributes(Map<String, String> bodyAttributes) {
        this.bodyAttributes = bodyAttributes;
    }

    public void addContent(Content content) {
        getContents().add(content);
    }

    public boolean isGModel(Content pContent) {
        return isDynamicContentMatchesType(pContent, ContentType.GMODEL);
    }

    public boolean isGInclude(Content pContent) {
        return isDynamicContentMatchesType(pContent, ContentType.GINCLUDE);
    }

    public boolean isResource(Content pContent) {
        return pContent instanceof Resource;
    }

    /**
     * True only for a DynamicContent or subclass whose tag equals the requested type; a plain
     * Content or null gives false whatever its tag.
     */
    private boolean isDynamicContentMatchesType(Content pContent, ContentType pContentType) {
        return pContent instanceof DynamicContent
                && pContentType.equals(((DynamicContent) pContent).getContentType());
    }
}
