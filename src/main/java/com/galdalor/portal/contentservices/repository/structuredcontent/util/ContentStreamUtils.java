package com.galdalor.portal.contentservices.repository.structuredcontent.util;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.structuredcontent.util.ContentStreamHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.io.IOUtils;

/**
 * Utility methods for manipulating content streams
 *
 */
public class ContentStreamUtils implements ContentStreamHelper {
    /**
     * A single ObjectMapper is shared by all instances and threads. It is only used here for
     * readTree and writeValueAsString.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ContentStreamUtils.class);

    /**
     * Creates a CMIS Content Stream for a content item
     *
     * @param filename      file name to be used
     * @param streamContent content stream to be used
     * @param mimeType      MIME type to be used
     * @return the CMIS Content Stream
     */
    public ContentStream createContentStream(String filename, String streamContent, String mimeType) {
        // The content is encoded once as UTF-8, so the length matches the bytes the stream yields.
        byte[] contentBytes = streamContent.getBytes(StandardCharsets.UTF_8);
        BigInteger streamLength = BigInteger.valueOf(contentBytes.length);
        InputStream instanceStream = new ByteArrayInputStream(contentBytes);
        return new ContentStreamImpl(filename, streamLength, mimeType, instanceStream);
    }

    /**
     * Updates CMIS properties of a given content object with stream properties from the Content Stream
     * <p>
     * NOTE: Will only update properties matching the content stream.
     *
     * @param sourceObject  object to update
     * @param contentStream to take content stream properties from
     */
    public void updateRepositoryObjectStreamProperties(
        RepositoryObject sourceObject,
        ContentStream contentStream) {
        if (sourceObject == null) {
            throw new CmisInvalidArgumentException("Cannot update content stream properties. Source object is missing");
        }
        if (contentStream == null) {
            throw new CmisInvalidArgumentException("Cannot update content stream properties. Content stream is missing");
        }

        // The stream properties are updated first, so the cmis:contentStreamLength read below
        // already holds the new stream's value.
        CmisMapper.updateContentStreamProperties(sourceObject.getProperties().getProperties(), contentStream);

        // Additionally, the stream length is copied into the object's property data.
        Map<String, ContentPropertyData> propertyData = CmisMapper.getPropertiesData(sourceObject.getPropertyData());
        // This assumes the properties contain cmis:contentStreamLength with a value. If the
        // property is absent or has no first value, a NullPointerException is thrown.
        PropertyData<?> streamLengthProperty = sourceObject.getProperties().getProperties().get("cmis:contentStreamLength");
        CmisMapper.setPropertyValue(propertyData, "cmis:contentStreamLength",
            streamLengthProperty.getFirstValue().toString());
    }

    /**
     * Take the JSON instance of the content item passed.
     *
     * @param contentStream content stream to get JSON instance from
     * @return parsed JSON instance
     */
    public JsonNode getJsonInstance(ContentStream contentStream) {
        try {
            // This reads the whole stream into memory. Large content costs heap equal to its size.
            byte[] jsonData = IOUtils.toByteArray(contentStream.getStream());

            // The original stream has been consumed, so it is replaced by a stream over the bytes read
            ((ContentStreamImpl) contentStream).setStream(new ByteArrayInputStream(jsonData));

            // Parsing runs on the buffered bytes, not the stream, so the stream replaced above
            // stays unread for later consumers.
            return objectMapper.readTree(jsonData);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is a subclass of IOException, so this catch must come first.
            // Both paths end in the same CMIS exception.
            throw new CmisStreamNotSupportedException("Error processing content stream: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CmisStreamNotSupportedException("Error processing content stream: " + e.getMessage(), e);
        }
    }

    /**
     * Updates the content stream in the object.
     *
     * @param contentStream          content stream to be updated
     * @param instance to be used to update the content stream
     */
    public void updateContentStream(ContentStream contentStream, JsonNode instance) {
        if (contentStream == null) {
            throw new CmisInvalidArgumentException("Content stream is missing.");
        }

        if (instance == null) {
            throw new CmisInvalidArgumentException("JSON instance is missing.");
        }

        // Serialization fails with CmisStreamNotSupportedException before the content stream is
        // touched, so a failure leaves it unchanged.
        String jsonData = serializeJsonInstance(instance);
        // The JSON is encoded once as UTF-8, so the length is the byte count of the stream. For
        // example, "é" is 1 char but 2 bytes.
        byte[] jsonBytes = jsonData.getBytes(StandardCharsets.UTF_8);
        InputStream jsonStream = new ByteArrayInputStream(jsonBytes);
        BigInteger streamLength = BigInteger.valueOf(jsonBytes.length);
        ((ContentStreamImpl) contentStream).setStream(jsonStream);
        ((ContentStreamImpl) contentStream).setLength(streamLength);
    }

    /**
     * Creates CMIS content stream for the provided JSON instance
     *
     * @param instance to be used to create the content stream
     * @return content stream created
     */
    public ContentStream createContentStream(JsonNode instance) {
        // No filename or MIME type is set on the returned stream.
        return createContentStream(null, serializeJsonInstance(instance), null);
    }

    /**
     * Creates <code>ContentStream</code> instance from <code>InputStream</code> instance.
     * <p>
     * The purpose is to have ContentStream instance with set length represented by integer value.
     * <p>
     * Note: this operation will discover the length of the stream by reading it.
     *
     * @param inputStream input stream to be used to create <code>ContentStream</code>
     * @return an instance of <code>ContentStream</code> that is based on passed <code>InputStream</code>
     * @throws ContentReaderException if content length cannot be determined
     */
    public ContentStream createContentStream(InputStream inputStream) {
        ContentStreamImpl contentStream = new ContentStreamImpl();
        try {
            // The whole input is buffered so its exact length is known before the stream is handed
            // on. For example, 10 bytes read gives length 10 and a fresh stream over those same 10
            // bytes.
            byte[] bytes = IOUtils.toByteArray(inputStream);
            contentStream.setLength(BigInteger.valueOf(bytes.length));
            contentStream.setStream(new ByteArrayInputStream(bytes));
            return contentStream;
        } catch (IOException e) {
            // The failure is logged with its message and then rethrown with the cause attached.
            LOGGER.error(LogEvents.ERROR.ERROR_READING_CONTENT_STREAM, e.getMessage());
            throw new ContentReaderException("Could not determine content stream length", e);
        }
    }

    /**
     * @param instance to be serialized
     * @return string representing the serialized JSON instance
     */
    public String serializeJsonInstance(JsonNode instance) {
        try {
            return objectMapper.writeValueAsString(instance);
        } catch (JsonProcessingException e) {
            throw new CmisStreamNotSupportedException("Error converting JSON instance to string: " + e.getMessage(), e);
        }
    }
}
