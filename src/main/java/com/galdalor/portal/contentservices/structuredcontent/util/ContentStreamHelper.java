package com.galdalor.portal.contentservices.structuredcontent.util;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;

import org.apache.chemistry.opencmis.commons.data.ContentStream;

/**
 *
 * Util methods for working with the CMIS content stream.
 *
 */
public interface ContentStreamHelper {

    /**
     * Create a {@link ContentStream} from a string representation and an optional mime type and filename
     *
     * @param filename
     * @param mimeType
     * @param content
     * @return An instance of the newly created content stream
     */
    ContentStream createContentStream(String filename, String mimeType, String content);

    /**
     * Create a {@link ContentStream} from a tree based (json by default) representation.
     *
     * For implementations supporting other serialisation mechanisms this method should handle this by
     * overriding the {@linkplain #serializeJsonInstance(JsonNode)} method
     *
     * @param instance
     * @return An instance of the newly created content stream
     */
    ContentStream createContentStream(JsonNode instance);

    /**
     * Create a {@link ContentStream} from an inputStream
     *
     * @param inputStream
     * @return An instance of the newly created content stream
     */
    ContentStream createContentStream(InputStream inputStream);

    /**
     * Set the content of the content stream with the given tree based (json by default) representation.
     *
     * For implementations supporting other serialisation mechanisms this method should handle this by
     * overriding the {@linkplain #serializeJsonInstance(JsonNode)} method
     *
     * @param contentStream
     * @param instance
     */
    void updateContentStream(ContentStream contentStream, JsonNode instance);

    /**
     * Update the extra properties of the {@link RepositoryObject} model based on the content stream properties
     *
     * @param repositoryObject
     * @param contentStream
     */
    void updateRepositoryObjectStreamProperties(RepositoryObject repositoryObject, ContentStream contentStream);

    /**
     * Creates a {@link JsonNode} instance of the given {@link ContentStream} representation
     *
     * @param contentStream
     * @return A JsonNode instance
     */
    JsonNode getJsonInstance(ContentStream contentStream);

    /**
     * Create the string representation of the {@link JsonNode} instance.
     * This method is used for the serialization of the tree based representation into a string representation.
     *
     * @param instance
     * @return A String based representation of this instance
     */
    String serializeJsonInstance(JsonNode instance);
}
