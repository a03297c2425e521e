/*
 * Holds one piece of parsed HTML text with a ContentType tag; subclasses such as DynamicContent
 * add attributes and parameters on top of it.
 */
package com.galdalor.portal.foundation.commons.parser.model;

import java.io.Serializable;

/**
 * Base entity for all contents in the HTML file
 *
 */
public class Content implements Serializable {
    private static final long serialVersionUID = -3377319473981409414L;
    private String            content;
    /**
     * Defaults to STATIC, so content built through either constructor stays static until
     * setContentType retags it.
     */
    private ContentType       contentType      = ContentType.STATIC;

    public Content() {
        super();
    }

    /**
     * Constructs a Content entity
     * 
     * @param pContent
     */
    public Content(final String pContent) {
        this.content = pContent;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(final String pContent) {
        this.content = pContent;
    }

    public ContentType getContentType() {
        return this.contentType;
    }

    public void setContentType(final ContentType pContentType) {
        this.contentType = pContentType;
    }
}
