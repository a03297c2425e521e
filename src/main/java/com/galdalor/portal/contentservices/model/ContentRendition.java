package com.galdalor.portal.contentservices.model;

import org.apache.chemistry.opencmis.commons.data.RenditionData;

/**
 *
 * Interface to represent a cmis rendition object.
 *
 */
public interface ContentRendition extends RenditionData {
    /**
     * The rendition's bytes, held as an ObjectContent rather than a stream.
     */
    ObjectContent getContentStream();

    String getFilePath();
}
