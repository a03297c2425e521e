/*
 * Holds one property definition and exposes it through the PropertyDefinition interface. Property
 * type, cardinality and updatability are kept as enum string values and converted on read.
 * Cardinality and updatability default to single and read-write, and the getters also return those
 * defaults when the field is null. There are three ways to build one: empty, bound to an owning
 * type and property type, or copied from another definition; the copy gets fresh choice and
 * default-value lists. Equality and hashing use only the string id, local name, namespace and
 * query name, not the numeric id or the owning type.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.Choice;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.Cardinality;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.PropertyType;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.Updatability;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PropertyDefinitionImpl implements PropertyDefinition {
    /**
     * Numeric key, separate from the string id; this class has no accessor for it.
     */
    private Long id;
    /**
     * String id exposed through getId and setId.
     */
    private String objectId;
    private String localName;
    private String localNamespace;
    private String displayName;
    private String queryName;
    private String description;
    /**
     * Null until a type is set; getPropertyType converts it on each call.
     */
    private String propertyTypeString;
    /**
     * Defaults to SINGLE, and getCardinality also answers SINGLE if the field is null.
     */
    private String cardinality = Cardinality.SINGLE.value();
    private Boolean inherited;
    /**
     * Defaults to READWRITE, and getUpdatability also answers READWRITE if the field is null.
     */
    private String updatability = Updatability.READWRITE.value();
    private Boolean required;
    private Boolean queryable;
    private Boolean orderable;
    private Boolean openChoice;
    /**
     * Raw list because default values may be of any property type.
     */
    private List defaultValue;

    private List<Choice> choices;
    private ObjectTypeDefinition objectTypeDefinition;

    /**
     * Instantiates a new Property definition.
     *
     * @param objectTypeDefinition the object type definition
     * @param propertyType         the property type
     */
    public PropertyDefinitionImpl(ObjectTypeDefinition objectTypeDefinition, PropertyType propertyType) {
        this();
        this.objectTypeDefinition = objectTypeDefinition;
        // Stores the type's string value, so propertyType must be non-null.
        setPropertyType(propertyType);
    }

    /**
     * Instantiates a new Property definition.
     */
    public PropertyDefinitionImpl() {
    }


    /**
     * Creates a copy of the given definition belonging to the given type.
     */
    public PropertyDefinitionImpl(final ObjectTypeDefinitionImpl type, final PropertyDefinition definition) {
        this();
        // Takes the source's id as this definition's string id; the numeric id stays unset.
        objectId = definition.getId();
        objectTypeDefinition = type;
        setCardinality(definition.getCardinality());
        description = definition.getDescription();
        displayName = definition.getDisplayName();
        localName = definition.getLocalName();
        localNamespace = definition.getLocalNamespace();
        inherited = definition.isInherited();
        openChoice = definition.isOpenChoice();
        orderable = definition.isOrderable();
        queryable = definition.isQueryable();
        queryName = definition.getQueryName();
        required = definition.isRequired();
        // The source must have a non-null property type, or the value() call throws.
        propertyTypeString = definition.getPropertyType().value();
        setUpdatability(definition.getUpdatability());
        // New lists receive the source's elements, so later changes to the source lists do not
        // reach this copy. A null source list becomes an empty list here, not null.
        this.choices = new ArrayList<>();
        if (definition.getChoices() != null) {
            this.choices.addAll(definition.getChoices());
        }
        this.defaultValue = new ArrayList();
        if (definition.getDefaultValue() != null) {
            this.defaultValue.addAll(definition.getDefaultValue());
        }
    }

    @Override
    public String getId() {
        return objectId;
    }

    public void setId(String id) {
        this.objectId = id;
    }

    @Override
    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    @Override
    public String getLocalNamespace() {
        return localNamespace;
    }

    public void setLocalNamespace(String localNamespace) {
        this.localNamespace = localNamespace;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getQueryName() {
        return queryName;
    }

    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public PropertyType getPropertyType() {
        return PropertyType.fromValue(propertyTypeString);
    }

    public void setPropertyType(PropertyType propertyType) {
        this.propertyTypeString = propertyType.value();
    }

    @Override
    public Cardinality getCardinality() {
        // Null falls back to SINGLE instead of being passed to fromValue.
        if (cardinality == null) {
            return Cardinality.SINGLE;
        }
        return Cardinality.fromValue(cardinality);
    }

    public void setCardinality(Cardinality cardinality) {
        // A null argument throws NullPointerException, so the setter itself never stores null.
        this.cardinality = cardinality.value();
    }

    @Override
    public Updatability getUpdatability() {
        // Null falls back to READWRITE instead of being passed to fromValue.
        if (updatability == null) {
            return Updatability.READWRITE;
        }
        return Updatability.fromValue(updatability);
    }

    public void setUpdatability(Updatability updatability) {
        this.updatability = updatability.value();
    }

    @Override
    public Boolean isInherited() {
        return inherited;
    }

    public void setInherited(Boolean inherited) {
        this.inherited = inherited;
    }

    @Override
    public Boolean isRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    @Override
    public Boolean isQueryable() {
        return queryable;
    }

    public void setQueryable(Boolean queryable) {
        this.queryable = queryable;
    }

    @Override
    public Boolean isOrderable() {
        return orderable;
    }

    public void setOrderable(Boolean orderable) {
        this.orderable = orderable;
    }

    @Override
    public Boolean isOpenChoice() {
        return openChoice;
    }

    public void setOpenChoice(Boolean openChoice) {
        this.openChoice = openChoice;
    }

    @Override
    public List getDefaultValue() {
        // Returns the stored list itself, which is null unless it was set or filled by the copy
        // constructor.
        return defaultValue;
    }

    public void setDefaultValue(List defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public List<Choice> getChoices() {
        // Returns the stored list itself, which is null unless the copy constructor created it.
        return choices;
    }

    public ObjectTypeDefinition getObjectTypeDefinition() {
        return objectTypeDefinition;
    }

    public void setObjectTypeDefinition(ObjectTypeDefinition objectTypeDefinition) {
        this.objectTypeDefinition = objectTypeDefinition;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check means a subclass instance never equals this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final PropertyDefinitionImpl that = (PropertyDefinitionImpl) obj;
        if (!Objects.equals(localName, that.localName)) {
            return false;
        }
        if (!Objects.equals(localNamespace, that.localNamespace)) {
            return false;
        }
        if (!Objects.equals(objectId, that.objectId)) {
            return false;
        }
        return Objects.equals(queryName, that.queryName);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, using multiplier 31 and 0 for null, so
        // equal definitions hash alike.
        int result = objectId != null ? objectId.hashCode() : 0;
        result = 31 * result + (localName != null ? localName.hashCode() : 0);
        result = 31 * result + (localNamespace != null ? localNamespace.hashCode() : 0);
        result = 31 * result + (queryName != null ? queryName.hashCode() : 0);
        return result;
    }
}
