/*
 * Converts repository content streams to and from Jackson JSON trees and copies the stream length
 * into property data. getJsonInstance drains a stream into bytes, puts a fresh byte-array stream
 * over those bytes back on the same object, and then parses them. The write paths serialize a tree
 * to UTF-8 and replace the stream and length of the target. Both directions share one static
 * ObjectMapper, and every failure surfaces as a CMIS exception carrying the cause.
 */
package com.galdalor.portal.contentservices.repository.structuredcontent.util;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.MutableContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.structuredcontent.util.ContentStreamHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ContentStreamUtils implements ContentStreamHelper {

    /**
     * A single mapper serves all calls; findAndRegisterModules also adds any Jackson modules
     * discoverable on the classpath through ServiceLoader.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .findAndRegisterModules();
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    @Override
    public void updateRepositoryObjectStreamProperties(RepositoryObject sourceObject,
        ContentStream contentStream) {
        if (sourceObject == null) {
            throw new CmisInvalidArgumentException("Cannot update content stream properties. Source object is missing");
        }
        if (contentStream == null) {
            throw new CmisInvalidArgumentException("Cannot update content stream properties. Content stream is missing");
        }

        // The length copied below is read from the same properties map this call receives, so this
        // call must run first.
        CmisMapper.updateContentStreamProperties(sourceObject.getProperties().getProperties(), contentStream);

        Map<String, ContentPropertyData> propertyData = CmisMapper.getPropertiesData(sourceObject.getPropertyData());
        // The property must be present and hold a value; a missing entry ends in a
        // NullPointerException.
        final PropertyData<?> streamLengthProperty = sourceObject.getProperties().getProperties()
            .get("cmis:contentStreamLength");
        // The length is stored as its string form, so a length of 1024 becomes "1024" in the
        // separate property-data map.
        CmisMapper.setPropertyValue(propertyData,
            "cmis:contentStreamLength",
            streamLengthProperty.getFirstValue().toString());
    }

    @Override
    public JsonNode getJsonInstance(final ContentStream contentStream) {
        try {
            // Reading consumes the original stream, so the next line gives the object a new stream
            // over the same bytes for later readers; the object must be a MutableContentStream or
            // the cast throws ClassCastException.
            final byte[] jsonData = IOUtils.toByteArray(contentStream.getStream());
            bytesToContentStream(contentStream, jsonData);
            return OBJECT_MAPPER.readTree(jsonData);
        } catch (JsonProcessingException e) {
            throw new CmisStreamNotSupportedException("Failed to parse/process JSON from Content Stream["
                + contentStream.getFileName() + "] - " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CmisStreamNotSupportedException("IO Error while processing Content Stream["
                + contentStream.getFileName() + "] - " + e.getMessage(), e);
        }
    }

    @Override
    public void updateContentStream(final ContentStream contentStream, final JsonNode instance) {
        // The caller's stream object is changed in place, so it must be mutable.
        jsonInstanceToContentStream(contentStream, instance);
    }

    @Override
    public ContentStream createContentStream(final JsonNode instance) {
        // Only the stream and length are set here; the file name and MIME type are not touched.
        final ContentStreamImpl contentStream = new ContentStreamImpl();
        jsonInstanceToContentStream(contentStream, instance);
        return contentStream;
    }

    private static String serializeJsonInstance(final JsonNode instance) {
        try {
            return OBJECT_MAPPER.writeValueAsString(instance);
        } catch (JsonProcessingException e) {
            throw new CmisStreamNotSupportedException("Error converting JSON instance to string: " + e.getMessage(), e);
        }
    }

    /**
     * The length counts bytes, not characters, so the same text can give different lengths under
     * different encodings.
     */
    private static void bytesToContentStream(final ContentStream contentStream, final byte... bytes) {

        if (contentStream == null) {
            throw new CmisInvalidArgumentException("Content stream is missing.");
        }
        if (bytes == null) {
            throw new CmisInvalidArgumentException("No bytes set, cannot convert to content stream.");
        }
        final InputStream jsonStream = new ByteArrayInputStream(bytes);
        final BigInteger streamLength = BigInteger.valueOf(bytes.length);
        ((MutableContentStream) contentStream).setStream(jsonStream);
        ((MutableContentStream) contentStream).setLength(streamLength);
    }

    private static void jsonInstanceToContentStream(final ContentStream contentStream, final JsonNode instance) {

        if (instance == null) {
            throw new CmisInvalidArgumentException("No JSON instance set, cannot convert to content stream.");
        }

        final String jsonData = serializeJsonInstance(instance);
        // UTF-8 makes the length a byte count, so {"a":"é"} is 9 characters but has a length of
        // 10.
        bytesToContentStream(contentStream, jsonData.getBytes(UTF_8));
    }
}
