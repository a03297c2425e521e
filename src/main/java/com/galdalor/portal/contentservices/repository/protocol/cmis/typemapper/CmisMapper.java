/*
 * Static helpers that move values between CMIS property maps and the repository's own property
 * data, and that guard deletes and updates. Most helpers work on one of two map shapes: OpenCMIS
 * PropertyData keyed by property id, or ContentPropertyData keyed by id with values written as
 * strings through PropertyDataImpl. Default filling, value conversion and value setting chain
 * together: setCommonPropertyValues calls setDefaultPropertyValue, which reads through
 * convertValue and writes through setPropertyValue. The assert methods throw on the first failed
 * check, and assertCanDelete combines them.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper;

import com.galdalor.portal.commons.api.content.exceptions.ContentItemCannotBeDeletedException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.DomainObjectFactory;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RenditionDataImpl;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;
import com.galdalor.portal.contentservices.util.PathUtil;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.commons.lang.StringUtils;

/**
 * Utility methods for mapping CMIS object data and properties.
 */
public abstract class CmisMapper {

    /**
     * Shared by validateInput and the assert methods to log before they throw.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(CmisMapper.class);

    /**
     * Gets the list of children data for a collection of ObjectData
     */
    public static ObjectInFolderList getChildren(List<ObjectData> children) {

        // The list starts empty, so an empty children list yields an empty object list.
        ObjectInFolderListImpl objectInFolderList = new ObjectInFolderListImpl();
        objectInFolderList.setObjects(new ArrayList<ObjectInFolderData>());

        for (ObjectData child : children) {
            // Each child is wrapped as it is, in input order, and no path segment is set on the
            // wrapper.
            ObjectInFolderDataImpl objectInFolderData = new ObjectInFolderDataImpl();
            objectInFolderData.setObject(child);
            objectInFolderList.getObjects().add(objectInFolderData);
        }

        // Every child is included, so the list never reports more items.
        objectInFolderList.setHasMoreItems(false);

        return objectInFolderList;
    }

    public static Map<String, PropertyDefinition> getPropertyDefinitions(Collection<PropertyDefinition> defs) {
        // Definitions are keyed by id, so a later definition with the same id replaces an earlier
        // one; null or empty input gives an empty map, never null.
        Map<String, PropertyDefinition> definitionMap = new HashMap<String, PropertyDefinition>();
        if (defs == null || defs.isEmpty()) {
            return definitionMap;
        }

        for (PropertyDefinition definition : defs) {
            definitionMap.put(definition.getId(), definition);
        }
        return definitionMap;
    }

    @SuppressWarnings({"rawtypes", "unused"})
    public static void setCommonPropertyValues(Map<String, ContentPropertyData> propMap) {

        // Defaults are applied only to a non-empty map; an empty or null map is left as it is.
        if (propMap != null && propMap.size() > 0) {
            // Creator and modifier fall back to "admin", while the dates and change token are
            // taken fresh from DomainObjectFactory; each is written only where the current value
            // is empty, so existing values win.
            setDefaultPropertyValue(propMap, PropertyIds.CREATED_BY, "admin");
            setDefaultPropertyValue(propMap, PropertyIds.CREATION_DATE, DomainObjectFactory.getCurrentDateTime());
            setDefaultPropertyValue(propMap, PropertyIds.LAST_MODIFIED_BY, "admin");
            setDefaultPropertyValue(propMap, PropertyIds.LAST_MODIFICATION_DATE, DomainObjectFactory.getCurrentDateTime());
            setDefaultPropertyValue(propMap, PropertyIds.CHANGE_TOKEN, DomainObjectFactory.getNewChangeToken());
        }
    }

    /**
     * A property missing from the map is added under its id, so that it gets the default too.
     */
    public static void setDefaultPropertyValue(Map<String, ContentPropertyData> propertiesMap, String propertyId, String defaultValue) {
        ContentPropertyData property = propertiesMap.get(propertyId);
        // Adding the missing property first is what lets setPropertyValue find it, since that
        // method casts whatever the map returns for the id.
        if (property == null) {
            PropertyDataImpl missing = new PropertyDataImpl();
            missing.setId(propertyId);
            missing.setQueryName(propertyId);
            propertiesMap.put(propertyId, property = missing);
        }
        String propertyValue = convertValue((PropertyData<?>) property);
        // A null first value and an empty string both count as empty, so either one is replaced by
        // the default.
        if (StringUtils.isEmpty(propertyValue)) {
            setPropertyValue(propertiesMap, propertyId, defaultValue);
        }
    }

    @SuppressWarnings("rawtypes")
    public static String convertValue(PropertyData<?> other) {
        Object firstValue = other.getFirstValue();
        if (firstValue != null) {
            // Calendar values are formatted with the pattern yyyy-MM-dd HH:mm:ss Z in English,
            // giving a four-digit year, 24-hour time and a numeric zone offset such as +0100. Any
            // other type uses its toString, so a BigInteger 42 becomes "42".
            if (firstValue instanceof GregorianCalendar) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
                return sdf.format(((GregorianCalendar) firstValue).getTime());
            } else {
                return firstValue.toString();
            }

        }
        // No value gives null, which setDefaultPropertyValue treats as empty.
        return null;
    }

    public static void setPropertyValue(Map<String, ContentPropertyData> propertiesMap, String propertyId, String value) {
        // Writes nothing when the map is null or empty; otherwise the property for the id is
        // expected to be present and to be a PropertyDataImpl.
        if (propertiesMap != null && propertiesMap.size() > 0) {
            ContentPropertyData property = propertiesMap.get(propertyId);
            ((PropertyDataImpl) property).setValue(value);
        }
    }

    @SuppressWarnings("rawtypes")
    public static void setPropertyValues(Map<String, PropertyData<?>> properties, Map<String, ContentPropertyData> propertiesMap) {

        for (Map.Entry<String, PropertyData<?>> entry : properties.entrySet()) {
            String key = entry.getKey();
            PropertyData<?> value = entry.getValue();

            // Only ids already in the target map with a non-null first value are copied, and other
            // source entries are ignored; each value is stored in its string form from
            // convertValue.
            if (propertiesMap.containsKey(key) && value.getFirstValue() != null) {
                String propertyValue = convertValue(value);
                ContentPropertyData propertyData = propertiesMap.get(key);
                ((PropertyDataImpl) propertyData).setValue(propertyValue);
            }
        }
    }

    /**
     * Updates the content stream length, MIME type and file name properties.
     * 
     * @param data properties of the object
     * @param contentStream the content stream of the object
     */
    public static void updateContentStreamProperties(Map<String, PropertyData<?>> data, final ContentStream contentStream) {

        // Non-documents and a null stream are left alone; for documents, the length, MIME type and
        // file name properties must already be in the map with the cast types.
        if (isDocument(data) && contentStream != null) {
            PropertyIntegerImpl contentLengthProp = (PropertyIntegerImpl) data.get(PropertyIds.CONTENT_STREAM_LENGTH);
            contentLengthProp.setValue(BigInteger.valueOf(contentStream.getLength()));
            PropertyStringImpl mimeTypeProp = (PropertyStringImpl) data.get(PropertyIds.CONTENT_STREAM_MIME_TYPE);
            mimeTypeProp.setValue(contentStream.getMimeType());
            PropertyStringImpl nameTypeProp = (PropertyStringImpl) data.get(PropertyIds.CONTENT_STREAM_FILE_NAME);
            nameTypeProp.setValue(contentStream.getFileName());
        }
    }

    /**
     * Determines if the object is a document.
     */
    public static boolean isDocument(final Map<String, PropertyData<?>> properties) {
        PropertyIdImpl baseType = (PropertyIdImpl) properties.get(PropertyIds.BASE_TYPE_ID);
        // Compares the base type id string with the document base type's value, so a folder or any
        // other base type gives false.
        return BaseTypeId.CMIS_DOCUMENT.value().equals(baseType.getFirstValue());
    }

    /**
     * Determines if the object is a document.
     * 
     * @param objectData the object data to determine contentStream document status
     */
    public static boolean isDocument(final ObjectData objectData) {
        // Uses the base type on the object itself rather than its properties; null gives false.
        return (objectData != null && BaseTypeId.CMIS_DOCUMENT == objectData.getBaseTypeId());
    }

    @SuppressWarnings({"rawtypes", "unused"})
    public static void setProperty(Map<String, PropertyData<?>> propertiesMap, String propertyId, String value) {
        PropertyData<?> property = propertiesMap.get(propertyId);
        // The stored property's class picks the conversion. Boolean.valueOf makes "TRUE" true and
        // anything else false. An integer property needs a decimal string, or new BigInteger
        // throws NumberFormatException. Every other class is treated as a string property.
        if (property instanceof PropertyBooleanImpl) {
            ((PropertyBooleanImpl) property).setValue(Boolean.valueOf(value));
        } else if (property instanceof PropertyIdImpl) {
            ((PropertyIdImpl) property).setValue(value);
        } else if (property instanceof PropertyIntegerImpl) {
            ((PropertyIntegerImpl) property).setValue(new BigInteger(value));
        } else {
            ((PropertyStringImpl) property).setValue(value);
        }
    }

    /**
     * Replaces properties in {@code existingProperties} that exist in {@code overriddenProperties}
     * and adds the others.
     *
     * @param existingProperties - basic properties to override
     * @param overriddenProperties - properties to be set in existing ones
     */
    public static void mergeProperties(final PropertiesImpl existingProperties, final PropertiesImpl overriddenProperties) {
        // A null override set, or one with no property map, leaves existingProperties unchanged.
        if (overriddenProperties == null || overriddenProperties.getProperties() == null) {
            return;
        }
        for (Map.Entry<String, PropertyData<?>> property : overriddenProperties.getProperties().entrySet()) {
            // Matching is by property id, and the override wins on a clash.
            if (existingProperties.getProperties().containsKey(property.getKey())) {
                existingProperties.replaceProperty(property.getValue());
            } else {
                existingProperties.addProperty(property.getValue());
            }
        }
    }

    public static Boolean getBooleanPropertyOrFalse(final Map<String, PropertyData<?>> properties, final String propertyId) {
        // A missing property, a null value or a non-Boolean value all give false.
        Boolean result = false;
        PropertyData<?> booleanProperty = properties.get(propertyId);
        if (booleanProperty != null) {
            Object value = booleanProperty.getFirstValue();
            if (value instanceof Boolean) {
                result = (Boolean) value;
            }
        }
        return result;
    }

    public static String getStringProperty(ObjectData object, String key) {
        Properties properties = object.getProperties();
        return getStringProperty(properties, key);
    }

    public static String getStringProperty(Properties properties, String key) {
        String value = null;
        if (properties != null) {
            Map<String, PropertyData<?>> propertiesMap = properties.getProperties();
            if (propertiesMap != null) {
                @SuppressWarnings("rawtypes")
                PropertyData propertyData = propertiesMap.get(key);
                // Returns null when the properties, the map, the property or its values are
                // absent; only the first value is read.
                if (propertyData != null && !propertyData.getValues().isEmpty()) {
                    value = (String) propertyData.getFirstValue();
                }
            }
        }
        return value;
    }

    public static Map<String, ContentPropertyData> getPropertiesData(Collection<ContentPropertyData> objectProperties) {
        // Keyed by each property's id, so a duplicate id keeps the last one seen.
        Map<String, ContentPropertyData> properties = new HashMap<String, ContentPropertyData>();
        if (objectProperties != null && !objectProperties.isEmpty()) {
            for (ContentPropertyData property : objectProperties) {
                properties.put(property.getId(), property);
            }
        }
        return properties;
    }

    /**
     * Sets new name to the object in the properties.
     */
    public static void setName(String name, Collection<ContentPropertyData> propertyData) {
        if (propertyData != null && !propertyData.isEmpty()) {
            for (ContentPropertyData property : propertyData) {
                PropertyDefinition propertyDefinition = property.getPropertyDefinition();
                // Matched by the property definition's id, so every property whose definition is
                // the name gets the new value.
                if (PropertyIds.NAME.equals(propertyDefinition.getId())) {
                    ((PropertyDataImpl) property).setValue(name);
                }
            }
        }
    }

    /**
     * Updates the filePath of a {@code renditionData} object using {@code objectData}
     * and title locations.
     */
    public static void setRenditionFilePath(ObjectData objectData, RenditionDataImpl renditionData) {
        // The title is appended directly to the filesystem path with no separator added, and then
        // backslashes become forward slashes, so a path ending in a\ with title t.png gives
        // a/t.png.
        String convertedPathString = replaceFsRootLocation(PathUtil.getFilesystemPath(objectData) + renditionData.getTitle());
        renditionData.setFilePath(convertedPathString);
    }

    /**
     * Sets the new path of an object that related to it.
     */
    public static void setPath(String newPath, Collection<ContentPropertyData> propertyData) {
        if (propertyData != null && !propertyData.isEmpty()) {
            for (ContentPropertyData property : propertyData) {
                // Like setName, this matches on the definition id and overwrites every PATH
                // property found.
                if (property.getPropertyDefinition().getId().equals(PropertyIds.PATH)) {
                    ((PropertyDataImpl) property).setValue(newPath);
                }
            }
        }
    }

    /**
     * Replaces backslashes in the path with forward slashes.
     * 
     * @param fsRootLocation path to the filesystem root
     */
    public static String replaceFsRootLocation(String fsRootLocation) {
        // Null passes through unchanged; otherwise every backslash is swapped, so a\b\c becomes
        // a/b/c.
        if (fsRootLocation == null) {
            return fsRootLocation;
        }
        return fsRootLocation.replace('\\', '/');
    }

    /**
     * Validates that the object id and the properties are set.
     *
     * @param objectId to update
     * @param properties to update
     * @throws ContentServiceException throw if one of the parameter is wrong.
     */
    public static void validateInput(String objectId, Map<String, PropertyData<?>> properties) throws ContentServiceException {
        // An id that is null or empty, or a null properties map, is logged as a warning and
        // rejected; an empty map passes.
        if (StringUtils.isEmpty(objectId) || properties == null) {
            LOGGER.warn(LogEvents.WARN.OBJECT_ID_OR_PROPERTIES_MISSING_WARNING);
            throw new ContentServiceException("can't update object without objectId or object properties.");
        }
    }

    public static Boolean isDocumentCheckedOut(ObjectData objectData) {
        if (objectData == null) {
            return false;
        }
        final Boolean propertyValue = (Boolean) ObjectBuilder.getPropertyValue(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT,
                objectData.getProperties());
        // A missing property or a null value counts as not checked out.
        return propertyValue == null ? Boolean.FALSE : propertyValue;
    }

    /**
     * Checks if the passed object is the latest version object.
     *
     * @param objectData - the object to be checked
     * @return true if the object is the latest version
     */
    public static boolean isLatestVersion(final ObjectData objectData) {
        // A missing or non-Boolean IS_LATEST_VERSION gives false.
        return CmisMapper.getBooleanPropertyOrFalse(objectData.getProperties().getProperties(), PropertyIds.IS_LATEST_VERSION);
    }

    public static void assertCanDelete(final ObjectData objectData) {
        // The checks run in this order and the first failure throws: a checked-out document raises
        // an update conflict, and then a published latest version or an object with relationships
        // raises ContentItemCannotBeDeletedException.
        assertNotLocked(objectData);
        assertNotPublished(objectData);
        assertNotUsed(objectData);
    }

    @SuppressWarnings("unchecked")
    private static void assertNotPublished(ObjectData objectData) {
        final PropertyData<String> publishState = (PropertyData<String>) objectData.getProperties().getProperties()
                .get("bb:publishState");
        // Only the latest version is guarded, so older versions and objects with no publish state
        // may be deleted whatever the state. The stored string is converted with
        // PublishStates.valueOf, and anything other than UNPUBLISHED blocks the delete.
        if (isLatestVersion(objectData) && publishState != null && publishState.getFirstValue() != null
                && !PublishStates.UNPUBLISHED.equals(PublishStates.valueOf(publishState.getFirstValue()))) {
            throw new ContentItemCannotBeDeletedException("Object has published state");
        }
    }

    @SuppressWarnings("unchecked")
    public static void assertNotLocked(final ObjectData objectData) {
        if (isDocumentCheckedOut(objectData)) {
            // The object is logged with the error event before the conflict is thrown.
            LOGGER.error(LogEvents.ERROR.OBJECT_IS_LOCKED, objectData);
            throw new CmisUpdateConflictException("Cannot modify a locked resource, unlock first");
        }
    }

    @SuppressWarnings("unchecked")
    public static void assertNotUsed(final ObjectData objectData) {
        // Only RepositoryObject instances are checked, so any other ObjectData passes even with
        // relationships.
        if (objectData instanceof RepositoryObject && objectData.getRelationships() != null && objectData.getRelationships().size() > 0) {
            LOGGER.error(LogEvents.ERROR.DELETING_OBJECT_FAILED_OBJECT_IS_USED);
            throw new ContentItemCannotBeDeletedException(LogEvents.ERROR.DELETING_OBJECT_FAILED_OBJECT_IS_USED.getMessage());
        }
    }
}
