package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.model.ContentHolder;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryObjectCompositeKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Dao that manages content streams
 *
 *
 */
public interface ContentStreamDao {

    /**
     * Creates a new content if for a stream and returns its id
     *
     * @param content Stream that contains the document's content
     * @return The id of the newly created content
     */
    ContentHolder createContent(InputStream content);

    /**
     * Loads an InputStream that corresponds to the content of an object as a
     * string. The user is responsible for closing the input stream.
     *
     * @param object
     *            {@link RepositoryObject} that contains the id of the content
     * @return an input stream
     * @throws IOException
     *             if there is IO Exception when handling document stream
     */
    InputStream getInputStream(final RepositoryObject object) throws IOException;

    /**
     * Removes the stored content that the given repository object refers to.
     */
    void deleteContent(final RepositoryObject repositoryObject);

    /**
     * Stores the stream's content for the object and returns the resulting long value.
     */
    long createContent(final RepositoryObject object, final ContentStream contentStream);

    /**
     * Replaces the object's stored content with the given stream and returns the resulting long
     * value.
     */
    long updateContent(final RepositoryObject object, final ContentStream contentStream);

    void updateContentStream(Document d, ContentHolder contentHolder);

    /**
     * Empty when the document has no content stream to open; the caller owns and must close a
     * returned stream.
     */
    Optional<InputStream> getContentStream(Document doc);

    byte[] getContentBytes(final Document document);

    /**
     * Result is keyed by each object's composite key, so two objects that share a key produce one
     * entry.
     */
    Map<RepositoryObjectCompositeKey, String> loadContentAsString(Collection<RepositoryObject> documents);

}
