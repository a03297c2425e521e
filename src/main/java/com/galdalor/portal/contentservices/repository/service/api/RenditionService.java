package com.galdalor.portal.contentservices.repository.service.api;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.RenditionData;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Provides renditions of repository objects and their content streams.
 */
public interface RenditionService {

    /**
     * Get all renditions for a repository object
     *
     * @param objectId object's ID
     * @return all renditions for the associated repository object
     */
    Collection<RenditionData> getRenditions(String objectId);

    /**
     * Returns the stream of one rendition, looked up by rendition id.
     */
    ContentStream getContentStream(String renditionId);

    /**
     * Batch variant, mapping each object id to its renditions.
     */
    Map<String, Collection<RenditionData>> getRenditions(Set<String> objectIds);
}
