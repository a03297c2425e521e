package com.galdalor.portal.contentservices.repository.util;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;
import com.galdalor.portal.contentservices.repository.stream.exception.DocumentPropertiesException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public final class CmisUtils {

    public static final Logger LOGGER = LoggerFactory.getLogger(CmisUtils.class);

    /**
     * Matches any repository id that does not start with "resourceRepository"; the negative
     * lookahead is anchored at the start only.
     */
    public static final String REPOSITORY_ID_MATCH_ALL = "^(?!resourceRepository).*$";

    private CmisUtils() {
    }

    /**
     * Name, MIME type and length come from the stored document, not the stream. Both content
     * stream properties must be present, or the map lookup yields null and the call fails.
     */
    public static ContentStream createContentStream(final RepositoryObject existingDocument, final InputStream inputStream) {
        final ContentStreamImpl contentStream = new ContentStreamImpl();
        contentStream.setStream(inputStream);
        contentStream.setFileName(existingDocument.getName());

        final String mimeType = (String) existingDocument.getProperties().getProperties()
            .get("cmis:contentStreamMimeType").getFirstValue();
        final BigInteger size = (BigInteger) existingDocument.getProperties().getProperties()
            .get("cmis:contentStreamLength").getFirstValue();

        contentStream.setMimeType(mimeType);
        contentStream.setLength(size);
        return contentStream;
    }

    /**
     * The caller's name is used in place of the uploaded file's original name.
     */
    public static ContentStream createContentStream(final MultipartFile file, final String name) throws IOException {
        return new ContentStreamImpl(name, BigInteger.valueOf(file.getSize()),
            file.getContentType(),
            file.getInputStream());
    }

    /**
     * Given some object data and a property identifier,
     * return the value associated to that property, or throw
     * an exception.
     *
     * @param objectData object data
     * @param propertyId property identifier
     * @return value
     */
    public static Object getRequiredObjectDataProperty(final ObjectData objectData,
        final String propertyId) {
        // A property that exists but has a null first value counts as missing here too.
        final Optional<Object> value = getObjectDataProperty(objectData, propertyId);
        return value.orElseThrow(
            () -> new DocumentPropertiesException(
                String.format("Document is missing required property '%s'.", propertyId)));
    }

    /**
     * Given some object data and a property identifier,
     * return an optional with the value associated to that property, or
     * empty optional if no such identifier exists.
     *
     * @param objectData object data
     * @param propertyId property identifier
     * @return optional value
     */
    public static Optional<Object> getObjectDataProperty(final ObjectData objectData,
        final String propertyId) {
        // Returns empty both when the id is absent and when its first value is null, so callers
        // cannot tell those cases apart.
        final Map<String, PropertyData<?>> propertyDataMap = getObjectDataPropertyData(objectData);
        final PropertyData<?> propertyData = propertyDataMap.get(propertyId);
        if (propertyData == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(propertyData.getFirstValue());
    }

    /**
     * Returns a map of property id -> property data from the given object data.
     *
     * @param objectData object data
     * @return map of property id -> property data
     */
    public static Map<String, PropertyData<?>> getObjectDataPropertyData(
        final ObjectData objectData) {
        // Null object data fails fast with a NullPointerException carrying this message.
        Preconditions
            .checkNotNull(objectData, "cannot retrieve property data from null object data.");
        final Properties objectDataProperties = objectData.getProperties();
        // A new map is always returned, so callers may change it without touching the object's own
        // properties.
        final Map<String, PropertyData<?>> propertyDataMap = new HashMap<>();
        LOGGER.debug("retrieving properties for object[{}]", objectData.getId());

        // The Properties container takes precedence. Content property data is read only when it is
        // null. If neither source applies, the result is an empty map.
        if (objectDataProperties != null) {
            propertyDataMap.putAll(objectDataProperties.getProperties());
        } else if (objectData instanceof RepositoryObjectImpl) {
            LOGGER.debug("using content property data for object[{}]", objectData.getId());
            final Set<ContentPropertyData> contentPropertyData = ((RepositoryObjectImpl) objectData)
                .getPropertyData();
            for (final ContentPropertyData contentProperty : contentPropertyData) {
                // If two entries share an id, the last one iterated wins.
                propertyDataMap.put(contentProperty.getId(), contentProperty);
            }
        }
        return propertyDataMap;
    }

    /**
     * Validates that the {@link RepositoryObject} object is not null and its {@link ContentStream}
     * object is not null and its content is not empty.
     *
     * @param repositoryObject {@link RepositoryObject}
     * @param content {@link ContentStream}
     * @return true if content is storeable, false if else
     */
    public static boolean isRepositoryObjectContentStorable(RepositoryObject repositoryObject,
        ContentStream content) {
        // A null object is an error, while missing or empty content is just skipped. Callers must
        // handle the exception as well as the false result.
        if (repositoryObject == null) {
            LOGGER.error("Cannot store content for null object.");
            throw new ContentServicesRuntimeException("Cannot store content for null object.");
        }
        // Null content, a null stream, or a length of zero all mean there is nothing to store.
        if (content == null || content.getStream() == null || content.getLength() == 0L) {
            LOGGER.debug("Skipping storing content for object [{}]", repositoryObject.getPath());
            return false;
        }
        return true;
    }
}
