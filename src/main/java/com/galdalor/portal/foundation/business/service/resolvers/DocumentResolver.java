package com.galdalor.portal.foundation.business.service.resolvers;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ContentItem;

import org.apache.chemistry.opencmis.client.api.Document;

/**
 * Interface for document resolving.
 */
public interface DocumentResolver {

    /**
     * Resolve and merge a referenced item into a certain item.
     *
     * @param item to resolve the item content for
     */
    void resolveReferencedContent(Item item);

    /**
     * Resolve the content stream as text.
     *
     * @param document the document to resolve the content stream for
     * @return the content stream as text
     */
    String resolveContentStreamForTextDocument(Document document);

    /**
     * Check if the given document has a valid content stream.
     *
     * @param document the document to check
     * @return true if document has a valid content stream
     */
    boolean hasValidContentStream(Document document);

    /**
     * Checks if the document has valid text content.
     *
     * @param document to check the text content for
     * @return true if document has valid text content
     */
    boolean hasTextContent(Document document);

    /**
     * Convert a document to a resolved content item, the given repos id will be used for caching.
     *
     * @param repositoryId to use as when storing the item in cache
     * @param document     to convert
     * @return the resolved document
     */
    ContentItem convert(String repositoryId, Document document);

    /**
     * Resolve a contentItem by id within the given repository.
     *
     * @param repositoryName to resolve the item in
     * @param objectId       to use to resolve the content item
     * @return the resolved content item
     */
    ContentItem resolveContentItem(String repositoryName, String objectId) throws ItemNotFoundException;

    /**
     * Clear cache based on repositoryId and id so it get re-resolved.
     *
     * @param repositoryName name of the repository to use
     * @param objectId       id of the document to use
     */
    void refreshContentItem(String repositoryName, String objectId);

}
