package com.galdalor.portal.foundation.domain.model;

/**
 * Placeholder for a content item that could not be resolved: it keeps the reference that was
 * asked for and has empty content.
 */
public class EmptyContentItem extends ContentItem {

    private static final long serialVersionUID = 1L;

    /**
     * @param pReference the reference of the content item that could not be resolved
     */
    public EmptyContentItem(final String pReference) {
        super();
        setReference(pReference);
        // Content is the empty string rather than null; mime type, length and path stay null.
        setContent("");
    }
}
