/*
 * Builds the domain objects for types, property definitions, repository objects and property
 * values, returning Hibernate implementation classes behind the model interfaces. Type definitions
 * are either created from a base type, parent or id, or copied field by field from a
 * TypeDefinition, whose property definitions are rewrapped so each points at the new type.
 * Property value maps for new folders and documents are assembled from a map of property
 * definitions keyed by property id. The only instance state is the versionable MIME types
 * configuration, which is given to copied document types; two static helpers supply timestamp
 * strings and change tokens.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.PropertyType;
import com.galdalor.portal.contentservices.configuration.VersionableMimeTypesConfiguration;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

public class DomainObjectFactory {
    /**
     * Only buildObjectTypeDefinition uses this, attaching it to types copied from a
     * DocumentTypeDefinition.
     */
    private final VersionableMimeTypesConfiguration mediaTypesConfiguration;

    public DomainObjectFactory(VersionableMimeTypesConfiguration mediaTypesConfiguration) {
        this.mediaTypesConfiguration = mediaTypesConfiguration;
    }

    /**
     * The root's object id is the base type's value string, so a root type's id equals its base
     * type id.
     */
    public ObjectTypeDefinition createRootTypeDefinition(BaseTypeId baseType, String localName) {
        ObjectTypeDefinitionImpl typeDefinition = new ObjectTypeDefinitionImpl(baseType);
        typeDefinition.setLocalName(localName);
        typeDefinition.setObjectId(baseType.value());
        return typeDefinition;
    }
    /**
     * The parent must be an ObjectTypeDefinitionImpl, since it is cast for the copy constructor;
     * id and local name are both set to the given type string.
     */
    public ObjectTypeDefinition createObjectTypeDefinition(final ObjectTypeDefinition parent, String type) {
        ObjectTypeDefinitionImpl typeDefinition = new ObjectTypeDefinitionImpl((ObjectTypeDefinitionImpl) parent);
        typeDefinition.setObjectId(type);
        typeDefinition.setLocalName(type);

        return typeDefinition;
    }

    /**
     * Sets only the object id; the local name stays as the base-type constructor leaves it.
     */
    public ObjectTypeDefinition createObjectTypeDefinition(BaseTypeId baseType, String objectId) {
        ObjectTypeDefinitionImpl typeDefinition = new ObjectTypeDefinitionImpl(baseType);
        typeDefinition.setObjectId(objectId);
        return typeDefinition;
    }

    public ObjectTypeDefinitionImpl buildObjectTypeDefinition(ObjectTypeDefinition parent, TypeDefinition definition) {
        ObjectTypeDefinitionImpl typeDefinition = buildObjectTypeDefinition(definition);
        // With a null parent no parent is set, and the type keeps whatever the single-argument
        // build produced.
        if (parent != null) {
            typeDefinition.setParent(parent);
        }

        return typeDefinition;
    }
    /**
     * Copies identity, naming and capability flags from the definition, storing the base type both
     * through the constructor and as its value string.
     */
    public ObjectTypeDefinitionImpl buildObjectTypeDefinition(final TypeDefinition definition) {
        ObjectTypeDefinitionImpl typeDefinition = new ObjectTypeDefinitionImpl(definition.getBaseTypeId());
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
        // Property definitions are converted after the type object exists so each new
        // PropertyDefinitionImpl can be created with this type as its owner.
        typeDefinition.setContentPropertyDefinitions(transformAsPropertiesDefinitions(definition, typeDefinition));
        // Content stream permission, versionability and the MIME configuration are set only for
        // document definitions; other base types keep the constructor's defaults.
        if (definition instanceof DocumentTypeDefinition) {
            typeDefinition.setContentStreamAllowed(((DocumentTypeDefinition) definition).getContentStreamAllowed());
            typeDefinition.setVersionable(((DocumentTypeDefinition) definition).isVersionable());
            typeDefinition.setVersionableMimeTypesConfiguration(mediaTypesConfiguration);
        }
        return typeDefinition;
    }

    /**
     * A definition with a null property map yields an empty set, and each property definition is
     * wrapped rather than reused.
     */
    private Set<PropertyDefinition> transformAsPropertiesDefinitions(TypeDefinition definition, ObjectTypeDefinitionImpl typeDefinition) {
        HashSet<PropertyDefinition> propertyDefinitions = new HashSet<>();
        if (definition.getPropertyDefinitions() != null) {
            for (PropertyDefinition<?> p : definition.getPropertyDefinitions().values()) {
                propertyDefinitions.add(new PropertyDefinitionImpl(typeDefinition, p));
            }
        }

        return propertyDefinitions;
    }

    public PropertyDefinition createPropertyDefinition(ObjectTypeDefinition type, PropertyType propertyType, String objectId, Boolean required) {
        PropertyDefinitionImpl propertyDefinition = new PropertyDefinitionImpl(type, propertyType);
        propertyDefinition.setId(objectId);
        // The required flag is a Boolean, so it can be left null.
        propertyDefinition.setRequired(required);

        return propertyDefinition;
    }

    public RepositoryObject createObjectData(Set<ContentPropertyData> propertyData, ObjectTypeDefinition typeDefinition, RepositoryObject parent) {
        RepositoryObjectImpl objectData = new RepositoryObjectImpl(typeDefinition, propertyData);
        // The parent is set after construction and may be null.
        objectData.setParent(parent);
        return objectData;
    }

    public RepositoryObject createObjectData(Set<ContentPropertyData> propertyData, ObjectTypeDefinition typeDefinition) {
        return new RepositoryObjectImpl(typeDefinition, propertyData);
    }

    /**
     * The id is taken from the definition, so the definition must be non-null; definition.getId()
     * is called on it.
     */
    public ContentPropertyData createPropertyData(PropertyData propertyData, PropertyDefinition definition) {
        PropertyDataImpl data = new PropertyDataImpl(propertyData);
        data.setPropertyDefinition(definition);
        data.setId(definition.getId());

        return data;
    }

    /**
     * Copies id, display name and query name from the definition and stores the given string as
     * the value, which may be null.
     */
    public ContentPropertyData createPropertyData(PropertyDefinition definition, String value) {
        PropertyDataImpl data = new PropertyDataImpl();
        data.setPropertyDefinition(definition);
        data.setId(definition.getId());
        data.setDisplayName(definition.getDisplayName());
        data.setQueryName(definition.getQueryName());
        data.setValue(value);

        return data;
    }

    /**
     * Each of the four looked-up keys must be present in definitionMap, since a missing key passes
     * null to createPropertyData, which then fails on getId. For name "Reports" and path
     * "/Reports", the map gets those two values, the folder base type value for both type ids,
     * then the seven common entries, eleven in all.
     */
    public Map<String, ContentPropertyData> createMandatoryFolderProperties(Map<String, PropertyDefinition> definitionMap, String objectName, String objectPath) {
        final ContentPropertyData name = createPropertyData(definitionMap.get("cmis:name"), objectName);
        final ContentPropertyData path = createPropertyData(definitionMap.get("cmis:path"), objectPath);
        final ContentPropertyData objectTypeId = createPropertyData(definitionMap.get("cmis:objectTypeId"), BaseTypeId.CMIS_FOLDER.value());
        final ContentPropertyData baseTypeId = createPropertyData(definitionMap.get("cmis:baseTypeId"), BaseTypeId.CMIS_FOLDER.value());
        Map<String, ContentPropertyData> propertyDataMap = new HashMap<String, ContentPropertyData>();
        propertyDataMap.put("cmis:name", name);
        propertyDataMap.put("cmis:path", path);
        propertyDataMap.put("cmis:objectTypeId", objectTypeId);
        propertyDataMap.put("cmis:baseTypeId", baseTypeId);
        createCommonProperties(definitionMap, propertyDataMap);
        return propertyDataMap;
    }

    /**
     * All common entries start with null values except cmis:objectId, which gets an empty string;
     * put replaces any entry already stored under the same key.
     */
    private void createCommonProperties(Map<String, PropertyDefinition> definitionMap, Map<String, ContentPropertyData> propertyDataMap) {
        final ContentPropertyData createdBy = createPropertyData(definitionMap.get("cmis:createdBy"), null);
        final ContentPropertyData creationDate = createPropertyData(definitionMap.get("cmis:creationDate"), null);
        final ContentPropertyData lastModificationDate = createPropertyData(definitionMap.get("cmis:lastModificationDate"), null);
        final ContentPropertyData changeToken = createPropertyData(definitionMap.get("cmis:changeToken"), null);
        final ContentPropertyData lastModifiedBy = createPropertyData(definitionMap.get("cmis:lastModifiedBy"), null);
        final ContentPropertyData objectId = createPropertyData(definitionMap.get("cmis:objectId"), "");
        final ContentPropertyData parentId = createPropertyData(definitionMap.get("cmis:parentId"), null);
        propertyDataMap.put("cmis:createdBy", createdBy);
        propertyDataMap.put("cmis:creationDate", creationDate);
        propertyDataMap.put("cmis:lastModificationDate", lastModificationDate);
        propertyDataMap.put("cmis:changeToken", changeToken);
        propertyDataMap.put("cmis:lastModifiedBy", lastModifiedBy);
        propertyDataMap.put("cmis:objectId", objectId);
        propertyDataMap.put("cmis:parentId", parentId);
    }

    /**
     * Every definition in the map gets a null-valued entry under the same key, so an empty
     * definition map gives an empty result; unlike folders, no type ids are filled in.
     */
    public Map<String, ContentPropertyData> createMandatoryDocumentProperties(Map<String, PropertyDefinition> definitionMap) {
        Map<String, ContentPropertyData> propertyDataMap = new HashMap<String, ContentPropertyData>();
        Set<Map.Entry<String, PropertyDefinition>> entries = definitionMap.entrySet();
        for (Map.Entry<String, PropertyDefinition> entry : entries) {
            propertyDataMap.put(entry.getKey(), createPropertyData(entry.getValue(), null));
        }
        return propertyDataMap;
    }
    public static String getCurrentDateTime() {
        // Uses the default time zone, with Z printing the zone offset after the milliseconds.
        return DateTime.now().toString("yyyy-MM-dd HH:mm:ss.SSS Z");
    }

    public static String getNewChangeToken() {
        // Each call returns a new random UUID string, so every change token differs.
        return UUID.randomUUID().toString();
    }
}
