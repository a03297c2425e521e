/*
 * Reads single property values out of CMIS object data by property id, taking the first value of a
 * possibly multi-valued property. The generic getter backs the path, stream id and base-type
 * helpers. Ids go through a separate getter that casts to an id property and yields an empty
 * string rather than null when the property is missing.
 */
package com.galdalor.portal.contentservices.util;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

public class ObjectDataHelper {

    private ObjectDataHelper() {

    }

    /**
     * Requires non-null properties; a property stored under this name that is not a PropertyId
     * throws ClassCastException.
     */
    public static String getPropertyIdValue(String propertyName, Properties properties) {
        PropertyData<?> propertyData =
            (PropertyData<?>) properties.getProperties().get(propertyName);
        if (propertyData != null) {
            return ((PropertyId) propertyData).getFirstValue();
        }
        return "";
    }

    /**
     * The caller picks the result type through an unchecked cast, so a mismatch only fails where
     * the value is used; null properties or a missing property give null.
     */
    public static <T> T getPropertyValue(String propertyName, Properties properties) {

        if (properties == null) {
            return null;
        }

        PropertyData<?> propertyData =
                properties.getProperties().get(propertyName);
        if (propertyData != null) {
            return (T) propertyData.getFirstValue();
        }
        return null;
    }

    public static String getObjectId(ObjectData objectData) {
        if (objectData != null) {
            return ObjectDataHelper.getPropertyIdValue("cmis:objectId", objectData.getProperties());
        }
        return null;
    }

    public static String getObjectPath(ObjectData objectData) {
        if (objectData != null) {
            return ObjectDataHelper.getPropertyValue("cmis:path", objectData.getProperties());
        }
        return null;
    }

    /**
     * Compares with the base type string, e.g. "cmis:document"; a missing property gives false,
     * but objectData must be non-null.
     */
    public static boolean isObjectDocument(ObjectData objectData) {
        return BaseTypeId.CMIS_DOCUMENT.value().equals(
                getPropertyValue("cmis:baseTypeId", objectData.getProperties()));
    }

    public static boolean isObjectFolder(ObjectData objectData) {
        return BaseTypeId.CMIS_FOLDER.value().equals(
                getPropertyValue("cmis:baseTypeId", objectData.getProperties()));
    }

    public static String getStreamId(ObjectData objectData) {
        if (objectData != null) {
            return ObjectDataHelper.getPropertyValue("cmis:contentStreamId", objectData.getProperties());
        }
        return null;
    }
}
