/*
 * Holds one CMIS property definition as a mutable bean. It can be built empty, for a given owner
 * type and property type, or as a field-by-field copy of another PropertyDefinition. Property
 * type, cardinality and updatability are kept as their string values and turned back into enums on
 * read. When cardinality or updatability is null, it reads back as single-valued or read-write.
 * Each definition points back to its owning object type, and equality looks only at its id and
 * names.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;

public class PropertyDefinitionImpl implements PropertyDefinition, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Numeric key separate from objectId; setId writes objectId, not this field.
     */
    private Long id;
    private String objectId;
    private String localName;
    private String localNamespace;
    private String displayName;
    private String queryName;
    private String description;
    private String propertyTypeString;
    /**
     * Defaults to the string value of Cardinality.SINGLE, so a new definition is single-valued
     * until set otherwise.
     */
    private String cardinality = Cardinality.SINGLE.value();
    private Boolean inherited;
    /**
     * Defaults to the string value of Updatability.READWRITE.
     */
    private String updatability = Updatability.READWRITE.value();
    private Boolean required;
    private Boolean queryable;
    private Boolean orderable;
    private Boolean openChoice;
    private List defaultValue;
    private List<Choice> choices;
    private List<CmisExtensionElement> extensions;
    private ObjectTypeDefinition objectTypeDefinition;

    /**
     * Sets the owning type and stores the property type's string value; cardinality and
     * updatability keep their defaults.
     */
    public PropertyDefinitionImpl(ObjectTypeDefinition objectTypeDefinition, PropertyType propertyType) {
        this();

        this.objectTypeDefinition = objectTypeDefinition;
        setPropertyType(propertyType);
    }

    public PropertyDefinitionImpl() {

    }

    /**
     * Copies every attribute of the given definition except extensions, which stay null.
     * Cardinality, updatability and property type have value() called on them, so the source must
     * supply non-null values for all three.
     */
    public PropertyDefinitionImpl(final ObjectTypeDefinitionImpl type, final PropertyDefinition definition) {
        this();

        this.objectId = definition.getId();
        this.objectTypeDefinition = type;
        setCardinality(definition.getCardinality());
        this.description = definition.getDescription();
        this.displayName = definition.getDisplayName();
        this.localName = definition.getLocalName();
        this.localNamespace = definition.getLocalNamespace();
        this.inherited = definition.isInherited();
        this.openChoice = definition.isOpenChoice();
        this.orderable = definition.isOrderable();
        this.queryable = definition.isQueryable();
        this.queryName = definition.getQueryName();
        this.required = definition.isRequired();
        this.propertyTypeString = definition.getPropertyType().value();
        setUpdatability(definition.getUpdatability());

        // Builds a new list through an anonymous ArrayList subclass whose initializer adds the
        // source's choices. Later changes to the source list therefore do not reach this copy, and
        // a null source yields an empty list rather than null.
        this.choices = new ArrayList<Choice>() {
            {
                if (definition.getChoices() != null) {
                    addAll(definition.getChoices());
                }
            }
        };

        // Same copy pattern for default values; a null source default gives an empty list.
        this.defaultValue = new ArrayList() {
            {
                if (definition.getDefaultValue() != null) {
                    addAll(definition.getDefaultValue());
                }
            }
        };
    }

    @Override
    public String getId() {
        return objectId;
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
        // Converts the stored string back to the enum on every call.
        return PropertyType.fromValue(propertyTypeString);
    }

    public void setPropertyType(PropertyType propertyType) {
        this.propertyTypeString = propertyType.value();
    }

    @Override
    public Cardinality getCardinality() {
        // A null stored value reads as SINGLE, matching the field default.
        if (cardinality == null) {
            return Cardinality.SINGLE;
        }
        return Cardinality.fromValue(cardinality);
    }

    public void setCardinality(Cardinality cardinality) {
        this.cardinality = cardinality.value();
    }

    @Override
    public Updatability getUpdatability() {
        // A null stored value reads as READWRITE, matching the field default.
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
        return defaultValue;
    }

    public void setDefaultValue(List defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public List<Choice> getChoices() {
        return choices;
    }

    @Override
    public List<CmisExtensionElement> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<CmisExtensionElement> extensions) {
        this.extensions = extensions;
    }

    public ObjectTypeDefinition getObjectTypeDefinition() {
        return objectTypeDefinition;
    }

    public void setObjectTypeDefinition(ObjectTypeDefinition objectTypeDefinition) {
        this.objectTypeDefinition = objectTypeDefinition;
    }

    /**
     * Sets the CMIS id returned by getId, not the numeric id field.
     */
    public void setId(String id) {
        this.objectId = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so subclass instances never compare equal to this class.
        if (o == null || getClass() != o.getClass()) return false;

        PropertyDefinitionImpl that = (PropertyDefinitionImpl) o;

        // Compares only localName, localNamespace, objectId and queryName. Property type, flags
        // and owning type are ignored, so two definitions with the same names but different types
        // are equal.
        if (localName != null ? !localName.equals(that.localName) : that.localName != null) return false;
        if (localNamespace != null ? !localNamespace.equals(that.localNamespace) : that.localNamespace != null)
            return false;
        if (objectId != null ? !objectId.equals(that.objectId) : that.objectId != null) return false;
        if (queryName != null ? !queryName.equals(that.queryName) : that.queryName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals uses, with null counting as 0, so equal
        // definitions always share a hash.
        int result = objectId != null ? objectId.hashCode() : 0;
        result = 31 * result + (localName != null ? localName.hashCode() : 0);
        result = 31 * result + (localNamespace != null ? localNamespace.hashCode() : 0);
        result = 31 * result + (queryName != null ? queryName.hashCode() : 0);
        return result;
    }
}
