/*
 * Reads single property values out of CMIS property sets and repository objects by name, and
 * builds lookups on top of them for object id, path, content stream id and base type. The generic
 * getPropertyValue for Properties is the core: it tries the keyed map, then the property list. The
 * RepositoryObject overload falls back further to that object's content property data, matched by
 * query name. Missing objects, blank names and absent properties give null, except the id lookup,
 * which gives an empty string when the property is absent.
 */
package com.galdalor.portal.contentservices.util;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyId;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RepositoryObjectUtils {

    private RepositoryObjectUtils() {
    }


    /**
     * Returns the first value of the named property, read as an id property, or an empty string
     * when the map has no entry for that name; only the keyed map is consulted, not the property
     * list.
     */
    public static String getPropertyIdValue(final String propertyName, final Properties properties) {
        PropertyData<?> propertyData = properties.getProperties().get(propertyName);
        if (propertyData != null) {
            return ((PropertyId) propertyData).getFirstValue();
        }
        return "";
    }

    /**
     * Search value first in map {@link Properties#getProperties()} if not found try to search in a list {@link Properties#getPropertyList()}.
     *
     * @return null if property is not found otherwise first value of PropertyData
     */
    public static <T> T getPropertyValue(final String propertyName, final Properties properties) {
        if (properties != null && !StringUtils.isBlank(propertyName)) {
            Map<String, PropertyData<?>> propertiesMap = properties.getProperties();
            if (propertiesMap != null) {
                PropertyData<?> propertyData = propertiesMap.get(propertyName);
                if (propertyData != null) {
                    // The cast is unchecked, so a type mismatch surfaces as a ClassCastException
                    // where the caller assigns the result, not here.
                    return (T) propertyData.getFirstValue();
                }
            }
            List<PropertyData<?>> propertyList = properties.getPropertyList();
            if (propertyList != null) {
                // Matches on the property id; when ids repeat, the first match in list order wins.
                PropertyData<?> propertyData = propertyList.stream()
                        .filter(prop -> propertyName.equals(prop.getId()))
                        .findFirst().orElse(null);

                return propertyData != null ? (T) propertyData.getFirstValue() : null;
            }
            return null;
        }
        return null;
    }

    public static <T> T getPropertyValue(final String propertyName, final RepositoryObject repositoryObject) {
        if (repositoryObject != null && !StringUtils.isBlank(propertyName)) {
            // Standard properties take precedence; a property that is present but has a null first
            // value also falls through to the content property data.
            T property = getPropertyValue(propertyName, repositoryObject.getProperties());
            if (property == null) {
                Collection<ContentPropertyData> propertyData = repositoryObject.getPropertyData();
                if (propertyData != null && !propertyData.isEmpty()) {
                    // Entries without a definition are skipped; a name such as "cmis:name" matches
                    // the entry whose definition query name is "cmis:name".
                    ContentPropertyData contentPropertyData = propertyData.stream()
                            .filter(data -> data != null && data.getPropertyDefinition() != null)
                            .filter(data -> propertyName.equals(data.getPropertyDefinition().getQueryName()))
                            .findFirst().orElse(null);
                    return contentPropertyData != null ? (T) contentPropertyData.getValue() : null;
                }
                return null;
            }
            return property;
        }
        return null;
    }

    public static String getObjectId(ObjectData objectData) {
        if (objectData != null) {
            // Unlike the lookups below, an object without an id property yields "" rather than
            // null.
            return getPropertyIdValue("cmis:objectId", objectData.getProperties());
        }
        return null;
    }

    public static String getObjectPath(ObjectData objectData) {
        if (objectData != null) {
            return getPropertyValue("cmis:path", objectData.getProperties());
        }
        return null;
    }

    public static boolean isObjectDocument(ObjectData objectData) {
        // Calling equals on the constant keeps a missing base type property, which comes back as
        // null, false instead of throwing.
        return objectData != null && (BaseTypeId.CMIS_DOCUMENT.value().equals(getPropertyValue("cmis:baseTypeId", objectData.getProperties())));
    }

    public static boolean isObjectFolder(ObjectData objectData) {
        return objectData != null && (BaseTypeId.CMIS_FOLDER.value().equals(getPropertyValue("cmis:baseTypeId", objectData.getProperties())));
    }

    public static String getStreamId(ObjectData objectData) {
        if (objectData != null) {
            return getPropertyValue("cmis:contentStreamId", objectData.getProperties());
        }
        return null;
    }
}
