package com.galdalor.portal.contentservices.importexport.domain.impl;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;

import java.util.Collection;
import java.util.List;

/**
 * Content files bundle.
 */
public class ZipContentBundle implements ContentBundle {
    
    /**
     * List of content items.
     */
    private final List<ZipContentItem> contentItems;
    
    /**
     * Content bundle format.
     */
    private final String format;

    /**
     * Constructs a new set with the specified content items and the bundle format.
     *
     * @param items  a collection of the content items
     * @param format the content bundle format
     */
    public ZipContentBundle(final List<ZipContentItem> items, final String format) {
        // The list is kept by reference without a copy, so later changes to it are visible through
        // this bundle.
        this.contentItems = items;
        this.format = format;
    }

    /**
     * {@inheritDoc}
     */
    public ContentRefs getContentRefs() {
        // One reference per item, in list order. Duplicate content paths produce duplicate
        // references.
        ContentRefsImpl impl = new ContentRefsImpl();
        for (ContentItem contentItem : contentItems) {
            ContentRefsImpl.ContentRef contentRef = new ContentRefsImpl.ContentRef();
            contentRef.setCmisPath(contentItem.getContentpath());
            impl.addContentRef(contentRef);
        }
        return impl;
    }

    /**
     * {@inheritDoc}
     */
    public ContentItem getContent(final String contentRef) {
        for (ContentItem item : contentItems) {
            // Returns the first item whose content path matches. A null path on an item throws a
            // NullPointerException.
            if (item.getContentpath().equals(contentRef)) {
                return item;
            }
        }
        // Returns null when nothing matches, so callers must check the result.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<? extends ContentItem> getContents() {
        // Returns the backing list itself rather than a copy.
        return contentItems;
    }

    /**
     * {@inheritDoc}
     */
    public String getFormat() {
        return format;
    }
}
