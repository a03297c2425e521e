/*
 * Holds one CMIS object type definition as a mutable bean with plain string and Boolean fields,
 * and exposes it through the accessors of ObjectTypeDefinition. Types form a tree through parent
 * and children. A lookup by property id walks up the parent chain, while the property-definition
 * map merges this type's stored definitions with those of its direct parent only. Before being
 * returned, stored definitions are copied into concrete OpenCMIS property definition classes
 * chosen by property type. Base type and content-stream setting are kept as string values and
 * turned back into enums on each read.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeMutability;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyDefinition;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDecimalDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyHtmlDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyUriDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.TypeMutabilityImpl;

public class ObjectTypeDefinitionImpl implements ObjectTypeDefinition {

    private static final long serialVersionUID = 1L;

    private String objectId;
    private String localName;
    private String localNamespace;
    private String displayName;
    private String queryName;
    private String description;
    private String baseType;
    private ObjectTypeDefinition parent;
    /**
     * Starts as an empty HashSet, so getChildren returns a non-null set until setChildren replaces
     * it; membership relies on the equals and hashCode of the child types.
     */
    private Set<ObjectTypeDefinition> children = new HashSet<ObjectTypeDefinition>();
    private Boolean creatable;
    private Boolean fileable;
    private Boolean queryable;
    private Boolean fullTextIndexed;
    private Boolean includedInSupertypeQuery;
    private Boolean controllablePolicy;
    private Boolean controllableAcl;
    private Boolean versionable;

    public void setVersionable(Boolean versionable) {
        this.versionable = versionable;
    }

    /**
     * This type's own stored definitions. They are the source for both getPropertyDefinitions and
     * getPropertyDefinitionById, and the set starts empty.
     */
    private Set<PropertyDefinition> propertyDefinitions = new HashSet<PropertyDefinition>();

    /**
     * Lazily created map from property id to definition. getPropertyDefinitions and
     * addPropertyDefinition both add to it, and no shown code clears it, so entries stay until an
     * entry with the same id overwrites them.
     */
    private Map<String, PropertyDefinition<?>> definitions;

    private List<CmisExtensionElement> extensions;

    /**
     * Kept as the enum's string value; a new type reports NOTALLOWED until setContentStreamAllowed
     * is called.
     */
    private String contentStreamAllowed = ContentStreamAllowed.NOTALLOWED.value();

    /**
     * One instance shared by every type definition, so all types report that they cannot be
     * created, deleted or updated.
     */
    private static final TypeMutabilityImpl TYPE_MUTABILITY;

    static {
        TYPE_MUTABILITY = new TypeMutabilityImpl();
        TYPE_MUTABILITY.setCanCreate(false);
        TYPE_MUTABILITY.setCanDelete(false);
        TYPE_MUTABILITY.setCanUpdate(false);
    }

    /**
     * Stores the enum's string form; for example, BaseTypeId.CMIS_DOCUMENT is kept as
     * "cmis:document".
     */
    ObjectTypeDefinitionImpl(BaseTypeId baseType) {
        this();
        this.baseType = baseType.value();
    }

    /**
     * A child takes its parent's base type and links to the parent, but does not add itself to the
     * parent's children set; the caller has to do that.
     */
    ObjectTypeDefinitionImpl(ObjectTypeDefinitionImpl parent) {
        this(BaseTypeId.fromValue(parent.getBaseType()));
        setParent(parent);
    }

    /**
     * Leaves every field null except contentStreamAllowed and the two sets, which keep their field
     * initialisers.
     */
    ObjectTypeDefinitionImpl() {
        // default c-tor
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

    public String getDescription() {
        return description;
    }

    @Override
    public BaseTypeId getBaseTypeId() {
        // Converts the stored string back on each call, so setBaseType must have been given a
        // valid BaseTypeId value.
        return BaseTypeId.fromValue(baseType);
    }

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String baseType) {
        this.baseType = baseType;
    }

    @Override
    public String getParentTypeId() {
        // A root type has no parent and reports a null parent id.
        return parent != null ? parent.getId() : null;
    }

    @Override
    public ObjectTypeDefinition getParent() {
        return parent;
    }

    @Override
    public Boolean isCreatable() {
        return creatable;
    }

    public void setCreatable(Boolean creatable) {
        this.creatable = creatable;
    }

    @Override
    public Boolean isFileable() {
        return fileable;
    }

    public void setFileable(Boolean fileable) {
        this.fileable = fileable;
    }

    @Override
    public Boolean isQueryable() {
        return queryable;
    }

    public void setQueryable(Boolean queryable) {
        this.queryable = queryable;
    }

    @Override
    public Boolean isFulltextIndexed() {
        return fullTextIndexed;
    }

    public void setFullTextIndexed(Boolean fullTextIndexed) {
        this.fullTextIndexed = fullTextIndexed;
    }

    @Override
    public Boolean isIncludedInSupertypeQuery() {
        return includedInSupertypeQuery;
    }

    public void setIncludedInSupertypeQuery(Boolean includedInSupertypeQuery) {
        this.includedInSupertypeQuery = includedInSupertypeQuery;
    }

    @Override
    public Boolean isControllablePolicy() {
        return controllablePolicy;
    }

    public void setControllablePolicy(Boolean controllablePolicy) {
        this.controllablePolicy = controllablePolicy;
    }

    @Override
    public Boolean isControllableAcl() {
        return controllableAcl;
    }

    public void setControllableAcl(Boolean controllableAcl) {
        this.controllableAcl = controllableAcl;

    }

    @Override
    public Map<String, PropertyDefinition<?>> getPropertyDefinitions() {
        // When the own set is null, no rebuild happens and the existing map is returned as is; it
        // may be null, or hold only entries from addPropertyDefinition.
        if (propertyDefinitions != null) {
            if (definitions == null) {
                definitions = new HashMap<String, PropertyDefinition<?>>();
            }

            // Each stored definition is copied into a fresh concrete object and put under its id,
            // replacing whatever an earlier call left under that id.
            for (PropertyDefinition propDefinition : propertyDefinitions) {
                AbstractPropertyDefinition<?> transformedPropertyDefinition = createSpecificPropertyDefinition(propDefinition);
                definitions.put(propDefinition.getId(), transformedPropertyDefinition);
            }

            // Only the direct parent's own stored set is merged, not the grandparent's. The
            // parent's entries are put last, so they win on a shared id: if both this type and its
            // parent define "title", the map holds the copy made from the parent's definition.
            if (parent != null && parent.getContentPropertyDefinitions() != null && !parent.getContentPropertyDefinitions().isEmpty()) {
                Collection<PropertyDefinition> parentPropertyDefinitions = parent.getContentPropertyDefinitions();
                for (PropertyDefinition parentPropDef : parentPropertyDefinitions) {
                    AbstractPropertyDefinition<?> transformedPropertyDefinition = createSpecificPropertyDefinition(parentPropDef);
                    definitions.put(parentPropDef.getId(), transformedPropertyDefinition);
                }
            }
        }

        // Returns the internal map itself, so changes made by the caller show up in later calls.
        return definitions;
    }

    public TypeMutability getTypeMutability() {
        return TYPE_MUTABILITY;
    }

    public void addPropertyDefinition(PropertyDefinition propertyDefinition) {
        // A null definition is ignored, so neither map creation nor insertion happens.
        if (propertyDefinition == null) {
            return;
        } else if (definitions == null) {
            definitions = new HashMap<String, PropertyDefinition<?>>();
        }
        // Stored without conversion and not added to the own set, so getPropertyDefinitionById
        // will not find it, but it stays in the map across later getPropertyDefinitions calls.
        definitions.put(propertyDefinition.getId(), propertyDefinition);
    }

    public List<CmisExtensionElement> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<CmisExtensionElement> extensions) {
        this.extensions = extensions;
    }

    @Override
    public Set<ObjectTypeDefinition> getChildren() {
        return children;
    }

    public void setChildren(Set<ObjectTypeDefinition> children) {
        this.children = children;
    }

    @Override
    public Set<PropertyDefinition> getContentPropertyDefinitions() {
        // Returns the live set, so changes by callers alter what both lookups see.
        return propertyDefinitions;
    }

    @Override
    public PropertyDefinition getPropertyDefinitionById(String propertyDefinitionId) {
        PropertyDefinition propertyDefinition = null;
        // Linear scan by exact id match; the first match ends the search.
        for (PropertyDefinition definition : getContentPropertyDefinitions()) {
            if (definition.getId().equals(propertyDefinitionId)) {
                propertyDefinition = definition;
                break;
            }
        }
        // Falls back recursively up the parent chain to the root; the result is null if no type in
        // the chain has the id.
        if (propertyDefinition == null && parent != null) {
            propertyDefinition = parent.getPropertyDefinitionById(propertyDefinitionId);
        }
        return propertyDefinition;
    }

    public void setContentPropertyDefinitions(Set<PropertyDefinition> propertyDefinition) {
        this.propertyDefinitions = propertyDefinition;
    }

    public void setParent(ObjectTypeDefinition parent) {
        this.parent = parent;
    }

    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Chooses the concrete OpenCMIS class matching the property type, then fills it from the
     * source definition.
     */
    private AbstractPropertyDefinition<?> createSpecificPropertyDefinition(PropertyDefinition definition) {
        AbstractPropertyDefinition<?> definitionImpl = null;

        switch (definition.getPropertyType()) {
            case ID:
                definitionImpl = new PropertyIdDefinitionImpl();
                break;
            case DATETIME:
                definitionImpl = new PropertyDateTimeDefinitionImpl();
                break;
            case INTEGER:
                definitionImpl = new PropertyIntegerDefinitionImpl();
                break;
            case BOOLEAN:
                definitionImpl = new PropertyBooleanDefinitionImpl();
                break;
            case DECIMAL:
                definitionImpl = new PropertyDecimalDefinitionImpl();
                break;
            case HTML:
                definitionImpl = new PropertyHtmlDefinitionImpl();
                break;
            case URI:
                definitionImpl = new PropertyUriDefinitionImpl();
                break;
            // STRING, and any property type not listed above, gets a string definition.
            default:
                definitionImpl = new PropertyStringDefinitionImpl();
                break;
        }

        initializePropertyDefinitions(definition, definitionImpl);

        return definitionImpl;
    }

    /**
     * Copies each attribute of the source definition onto the new object field by field, so the
     * returned definition carries the source's id, names, flags, choices, default value and
     * extensions.
     */
    private void initializePropertyDefinitions(PropertyDefinition definition, AbstractPropertyDefinition propertyDefinition) {
        propertyDefinition.setId(definition.getId());
        propertyDefinition.setCardinality(definition.getCardinality());
        propertyDefinition.setChoices(definition.getChoices());
        propertyDefinition.setDefaultValue(definition.getDefaultValue());
        propertyDefinition.setDescription(definition.getDescription());
        propertyDefinition.setDisplayName(definition.getDisplayName());
        propertyDefinition.setIsInherited(definition.isInherited());
        propertyDefinition.setIsOpenChoice(definition.isOpenChoice());
        propertyDefinition.setIsOrderable(definition.isOrderable());
        propertyDefinition.setIsQueryable(definition.isQueryable());
        propertyDefinition.setIsRequired(definition.isRequired());
        propertyDefinition.setLocalName(definition.getLocalName());
        propertyDefinition.setLocalNamespace(definition.getLocalNamespace());
        propertyDefinition.setPropertyType(definition.getPropertyType());
        propertyDefinition.setQueryName(definition.getQueryName());
        propertyDefinition.setUpdatability(definition.getUpdatability());
        propertyDefinition.setExtensions(definition.getExtensions());
    }

    @Override
    public ContentStreamAllowed getContentStreamAllowed() {
        // Converts the stored string back to the enum on each read.
        return ContentStreamAllowed.fromValue(contentStreamAllowed);
    }

    public void setContentStreamAllowed(ContentStreamAllowed contentStreamAllowed) {
        // A null argument fails here with a NullPointerException because value() is called on it.
        this.contentStreamAllowed = contentStreamAllowed.value();
    }

    @Override
    public Boolean isVersionable() {
        return versionable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;

        ObjectTypeDefinitionImpl that = (ObjectTypeDefinitionImpl) o;

        // Compares only baseType, localName, localNamespace, objectId and queryName. Flags,
        // parent, children and property definitions are ignored, so two types that differ only in
        // their properties are equal.
        if (baseType != null ? !baseType.equals(that.baseType) : that.baseType != null) return false;
        if (localName != null ? !localName.equals(that.localName) : that.localName != null) return false;
        if (localNamespace != null ? !localNamespace.equals(that.localNamespace) : that.localNamespace != null)
            return false;
        if (objectId != null ? !objectId.equals(that.objectId) : that.objectId != null) return false;
        if (queryName != null ? !queryName.equals(that.queryName) : that.queryName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, with a null field counting as 0, so
        // equal types always hash alike.
        int result = objectId != null ? objectId.hashCode() : 0;
        result = 31 * result + (localName != null ? localName.hashCode() : 0);
        result = 31 * result + (localNamespace != null ? localNamespace.hashCode() : 0);
        result = 31 * result + (queryName != null ? queryName.hashCode() : 0);
        result = 31 * result + (baseType != null ? baseType.hashCode() : 0);
        return result;
    }
}
