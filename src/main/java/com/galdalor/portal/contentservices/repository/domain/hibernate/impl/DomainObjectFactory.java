/*
 * Builds the repository model objects: object type definitions, property definitions, repository
 * objects and property values. A type definition is either created from a base type or parent with
 * only an id and name, or copied field by field from an OpenCMIS TypeDefinition. The copy includes
 * one PropertyDefinitionImpl per property definition, each linked back to the new type. The
 * property map helpers turn definitions keyed by CMIS property id into value holders, which is how
 * mandatory folder and document properties are seeded. Two static helpers supply a formatted
 * current timestamp and a fresh random change token.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.commons.RepositoryConstants;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public class DomainObjectFactory {

    public static final String DUMMY_USER = "admin";

    /**
     * The root type's object id is the base type's CMIS value, for example cmis:folder for
     * CMIS_FOLDER. Its local name is supplied by the caller.
     */
    public ObjectTypeDefinition createRootTypeDefinition(BaseTypeId baseType, String localName) {
        ObjectTypeDefinitionImpl typeDefinition = new ObjectTypeDefinitionImpl(baseType);
        typeDefinition.setLocalName(localName);
        typeDefinition.setObjectId(baseType.value());

        return typeDefinition;
    }

    public ObjectTypeDefinition createObjectTypeDefinition(ObjectTypeDefinition parent, String type) {
        // The parent must be an ObjectTypeDefinitionImpl, because it is cast before being passed
        // to the child constructor. The type string serves as both object id and local name.
        ObjectTypeDefinitionImpl typeDefinition = new ObjectTypeDefinitionImpl((ObjectTypeDefinitionImpl) parent);
        typeDefinition.setObjectId(type);
        typeDefinition.setLocalName(type);

        return typeDefinition;
    }

    public ObjectTypeDefinitionImpl buildObjectTypeDefinition(ObjectTypeDefinition parent, TypeDefinition definition) {
        ObjectTypeDefinitionImpl typeDefinition = buildObjectTypeDefinition(definition);
        // A null parent skips setParent, so callers can pass null when building root types through
        // this overload.
        if (parent != null) {
            typeDefinition.setParent(parent);
        }
        return typeDefinition;
    }

    public ObjectTypeDefinitionImpl buildObjectTypeDefinition(TypeDefinition definition) {
        final ObjectTypeDefinitionImpl typeDefinition = new ObjectTypeDefinitionImpl(definition.getBaseTypeId());
        typeDefinition.setObjectId(definition.getId());
        typeDefinition.setBaseType(definition.getBaseTypeId().value());
        typeDefinition.setLocalName(definition.getLocalName());
        typeDefinition.setLocalNamespace(definition.getLocalNamespace());
        typeDefinition.setDisplayName(definition.getDisplayName());
        typeDefinition.setControllableAcl(definition.isControllableAcl());
        typeDefinition.setControllablePolicy(definition.isControllablePolicy());
        typeDefinition.setCreatable(definition.isCreatable());
        typeDefinition.setFileable(definition.isFileable());
        typeDefinition.setQueryable(definition.isQueryable());
        typeDefinition.setQueryName(definition.getQueryName());
        typeDefinition.setFullTextIndexed(definition.isFulltextIndexed());
        typeDefinition.setDisplayName(definition.getDisplayName());
        typeDefinition.setIncludedInSupertypeQuery(definition.isIncludedInSupertypeQuery());
        // The set is an anonymous HashSet whose initializer adds one PropertyDefinitionImpl per
        // OpenCMIS property definition. Each is built with a reference to the type under
        // construction. A null property map yields an empty set.
        typeDefinition.setContentPropertyDefinitions(new HashSet<PropertyDefinition>() {
            {
                if (definition.getPropertyDefinitions() != null) {
                    for (PropertyDefinition<?> p : definition.getPropertyDefinitions().values()) {
                        add(new PropertyDefinitionImpl(typeDefinition, p));
                    }
                }
            }
        });
        // Only document types carry content stream and versioning settings, so other base types
        // leave them unset.
        if (definition instanceof DocumentTypeDefinition) {
            typeDefinition.setContentStreamAllowed(((DocumentTypeDefinition) definition).getContentStreamAllowed());
            typeDefinition.setVersionable(((DocumentTypeDefinition) definition).isVersionable());
        }
        return typeDefinition;
    }

    public PropertyDefinition createPropertyDefinition(ObjectTypeDefinition type, PropertyType propertyType, String objectId,
            Boolean required) {
        PropertyDefinitionImpl propertyDefinition = new PropertyDefinitionImpl(type, propertyType);
        propertyDefinition.setId(objectId);
        propertyDefinition.setRequired(required);

        return propertyDefinition;
    }

    public RepositoryObject createObjectData(Set<ContentPropertyData> propertyData, ObjectTypeDefinition typeDefinition,
            RepositoryObject parent) {
        RepositoryObjectImpl objectData = new RepositoryObjectImpl(typeDefinition, propertyData);
        objectData.setParent(parent);

        return objectData;
    }

    public RepositoryObject createObjectData(Set<ContentPropertyData> propertyData, ObjectTypeDefinition typeDefinition) {
        return new RepositoryObjectImpl(typeDefinition, propertyData);
    }

    public RepositoryObject createObjectData(ObjectTypeDefinition typeDefinition) {
        return new RepositoryObjectImpl(typeDefinition, null);
    }

    public ContentPropertyData createPropertyData(PropertyData pData, PropertyDefinition definition) {
        // Copies the OpenCMIS value into a PropertyDataImpl and takes the id from the definition,
        // so the definition must not be null.
        PropertyDataImpl data = new PropertyDataImpl(pData);
        data.setPropertyDefinition(definition);
        data.setId(definition.getId());

        return data;
    }

    public ContentPropertyData createPropertyData(PropertyDefinition definition, String value) {
        // Display and query names are copied from the definition, so the holder can be read
        // without consulting the definition. The value may be null.
        PropertyDataImpl data = new PropertyDataImpl();
        data.setPropertyDefinition(definition);
        data.setId(definition.getId());
        data.setDisplayName(definition.getDisplayName());
        data.setQueryName(definition.getQueryName());
        data.setValue(value);

        return data;
    }

    public Map<String, ContentPropertyData> createMandatoryFolderProperties(Map<String, PropertyDefinition> definitionMap,
            String objectName, String objectPath) {
        // Each lookup must find a definition. A missing key gives null, and createPropertyData
        // then fails with a NullPointerException on getId.
        ContentPropertyData name = createPropertyData(definitionMap.get(PropertyIds.NAME), objectName);
        ContentPropertyData path = createPropertyData(definitionMap.get(PropertyIds.PATH), objectPath);
        // Both type ids are the folder base type value, so the folder is created as a plain
        // cmis:folder rather than as a subtype.
        ContentPropertyData objectTypeId = createPropertyData(definitionMap.get(PropertyIds.OBJECT_TYPE_ID),
                BaseTypeId.CMIS_FOLDER.value());
        ContentPropertyData baseTypeId = createPropertyData(definitionMap.get(PropertyIds.BASE_TYPE_ID),
                BaseTypeId.CMIS_FOLDER.value());

        Map<String, ContentPropertyData> propertyDataMap = new HashMap<String, ContentPropertyData>();
        propertyDataMap.put(PropertyIds.NAME, name);
        propertyDataMap.put(PropertyIds.PATH, path);
        propertyDataMap.put(PropertyIds.OBJECT_TYPE_ID, objectTypeId);
        propertyDataMap.put(PropertyIds.BASE_TYPE_ID, baseTypeId);
        // Adds seven common properties to the four folder ones, so a complete definition map
        // yields eleven entries.
        createCommonProperties(definitionMap, propertyDataMap);
        return propertyDataMap;
    }

    private void createCommonProperties(Map<String, PropertyDefinition> definitionMap,
            Map<String, ContentPropertyData> propertyDataMap) {
        // The audit, token and parent properties start with null values. Only the object id starts
        // as an empty string.
        ContentPropertyData createdBy = createPropertyData(definitionMap.get(PropertyIds.CREATED_BY), null);
        ContentPropertyData creationDate = createPropertyData(definitionMap.get(PropertyIds.CREATION_DATE), null);
        ContentPropertyData lastModificationDate = createPropertyData(definitionMap.get(PropertyIds.LAST_MODIFICATION_DATE),
                null);
        ContentPropertyData changeToken = createPropertyData(definitionMap.get(PropertyIds.CHANGE_TOKEN), null);
        ContentPropertyData lastModifiedBy = createPropertyData(definitionMap.get(PropertyIds.LAST_MODIFIED_BY), null);
        ContentPropertyData objectId = createPropertyData(definitionMap.get(PropertyIds.OBJECT_ID), "");
        ContentPropertyData parentId = createPropertyData(definitionMap.get(PropertyIds.PARENT_ID), null);

        propertyDataMap.put(PropertyIds.CREATED_BY, createdBy);
        propertyDataMap.put(PropertyIds.CREATION_DATE, creationDate);
        propertyDataMap.put(PropertyIds.LAST_MODIFICATION_DATE, lastModificationDate);
        propertyDataMap.put(PropertyIds.CHANGE_TOKEN, changeToken);
        propertyDataMap.put(PropertyIds.LAST_MODIFIED_BY, lastModifiedBy);
        propertyDataMap.put(PropertyIds.OBJECT_ID, objectId);
        propertyDataMap.put(PropertyIds.PARENT_ID, parentId);
    }

    public Map<String, ContentPropertyData> createMandatoryDocumentProperties(
            Map<String, PropertyDefinition> definitionMap) {

        Map<String, ContentPropertyData> propertyDataMap = new HashMap<String, ContentPropertyData>();
        Set<Entry<String, PropertyDefinition>> es = definitionMap.entrySet();
        // Creates one null-valued holder per definition under the same key, so the result mirrors
        // definitionMap exactly. An empty map returns an empty map, and no common properties are
        // added here.
        for (Entry<String, PropertyDefinition> entry : es) {
            propertyDataMap.put(entry.getKey(), createPropertyData(entry.getValue(), null));
        }

        return propertyDataMap;
    }

    /**
     * Sets only the object id and leaves the local name unset, unlike the overload that takes a
     * parent.
     */
    public ObjectTypeDefinition createObjectTypeDefinition(BaseTypeId baseType, String objectId) {
        ObjectTypeDefinitionImpl typeDefinition = new ObjectTypeDefinitionImpl(baseType);
        typeDefinition.setObjectId(objectId);

        return typeDefinition;
    }

    /**
     * Formats the current time with the shared repository date-time format on each call.
     */
    public static String getCurrentDateTime() {
        GregorianCalendar now = new GregorianCalendar();
        return RepositoryConstants.DATE_TIME_FORMAT.format(now.getTime());
    }

    /**
     * Each call returns a new random UUID string, so every change gets a distinct token.
     */
    public static String getNewChangeToken() {
        return UUID.randomUUID().toString();
    }
}
