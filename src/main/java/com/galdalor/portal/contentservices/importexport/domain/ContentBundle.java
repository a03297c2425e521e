package com.galdalor.portal.contentservices.importexport.domain;

import java.util.Collection;

/**
 * The content items of an unpacked content bundle and the bundle format they were written in.
 */
public interface ContentBundle {

    Collection<? extends ContentItem> getContents();

    /**
     * @return the format read from the bundle, or null when the bundle names none.
     */
    String getFormat();
}
