/*
 * Holds one repository object type: its identity strings, capability flags, a parent link, a set
 * of children and a set of raw property definitions. getPropertyDefinitions turns the type's own
 * raw definitions, and those its parent returns from getContentPropertyDefinitions, into concrete
 * typed definition objects keyed by id. getPropertyDefinitionById works on the raw definitions
 * instead and climbs the parent chain until one matches. Base type and content-stream permission
 * are stored as enum string values and converted back to enums on each read. Equality and hashing
 * use only the id, local name, namespace, query name and base type, never the parent, children or
 * properties.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeMutability;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyDecimalDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyHtmlDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyIdDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyStringDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyUriDefinitionImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.TypeMutabilityImpl;
import com.galdalor.portal.contentservices.configuration.VersionableMimeTypesConfiguration;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;

public class ObjectTypeDefinitionImpl implements ObjectTypeDefinition {
    private String objectId;
    private String localName;
    private String localNamespace;
    private String displayName;
    private String queryName;
    private String description;
    private String baseType;

    private ObjectTypeDefinition parent;
    /**
     * Starts as an empty mutable set that getChildren hands out directly, so callers can change it
     * in place. setChildren replaces the whole set.
     */
    private Set<ObjectTypeDefinition> children = new HashSet<>();
    private Boolean creatable;
    private Boolean fileable;
    private Boolean queryable;
    private Boolean fullTextIndexed;
    private Boolean includedInSupertypeQuery;
    private Boolean controllablePolicy;
    private Boolean controllableAcl;
    /**
     * Left null until set; isVersionable reads null as false.
     */
    private Boolean versionable;
    private VersionableMimeTypesConfiguration versionableMimeTypesConfiguration;


    public void setVersionable(Boolean versionable) { this.versionable = versionable; }

    /**
     * Raw definitions as stored. getPropertyDefinitionById iterates this set directly, and
     * getPropertyDefinitions converts it on every call.
     */
    private Set<PropertyDefinition> propertyDefinitions = new HashSet<>();
    /**
     * Cache of converted definitions, created on first use and then reused. Entries are only added
     * or overwritten by id, never removed, so ids put there by an earlier call stay in the map.
     */
    private Map<String, PropertyDefinition<?>> definitions;
    /**
     * Kept as the enum's string value and defaults to NOTALLOWED; getContentStreamAllowed converts
     * it back on each read.
     */
    private String contentStreamAllowed = ContentStreamAllowed.NOTALLOWED.value();

    /**
     * One shared instance returned for every type, with create, delete and update all switched
     * off.
     */
    private static final TypeMutabilityImpl TYPE_MUTABILITY;

    static {
        TYPE_MUTABILITY = new TypeMutabilityImpl();
        TYPE_MUTABILITY.setCanCreate(false);
        TYPE_MUTABILITY.setCanDelete(false);
        TYPE_MUTABILITY.setCanUpdate(false);
    }

    /**
     * Stores the base type's string value, so baseType must be non-null.
     */
    ObjectTypeDefinitionImpl(BaseTypeId baseType) {
        this();
        this.baseType = baseType.value();
    }

    /**
     * Takes the parent's base type by converting its string back to a BaseTypeId, then links the
     * parent. The new type is not added to the parent's children set.
     */
    ObjectTypeDefinitionImpl(ObjectTypeDefinitionImpl parent) {
        this(BaseTypeId.fromValue(parent.getBaseType()));
        setParent(parent);
    }

    ObjectTypeDefinitionImpl() {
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
        // Returns null for a root type with no parent.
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
        // When the raw set is null nothing is converted, and the cached map is returned as is,
        // which is null if it was never built.
        if (propertyDefinitions != null) {
            if (definitions == null) {
                definitions = new HashMap<>();
            }
            // Own definitions go in first. Each call builds a fresh typed object for every entry
            // rather than reusing the cached one.
            for (PropertyDefinition propDefinition : propertyDefinitions) {
                AbstractPropertyDefinition<?> transformedPropertyDefinition = createSpecificPropertyDefinition(
                        propDefinition);
                definitions.put(propDefinition.getId(), transformedPropertyDefinition);
            }

            // property definitions inherited from the parent type
            if (parent != null && parent.getContentPropertyDefinitions() != null && !parent.getContentPropertyDefinitions()
                    .isEmpty()) {
                // Parent definitions are put after the type's own, so on a shared id the parent's
                // entry wins. Example: the child has "title" as STRING and the parent has "title"
                // as INTEGER; the map ends up holding the integer definition.
                Collection<PropertyDefinition> parentPropertyDefinitions = parent.getContentPropertyDefinitions();
                for (PropertyDefinition parentPropDef : parentPropertyDefinitions) {
                    AbstractPropertyDefinition<?> transformedPropertyDefinition = createSpecificPropertyDefinition(
                            parentPropDef);
                    definitions.put(parentPropDef.getId(), transformedPropertyDefinition);
                }
            }

        }
        // Returns the same map instance on every call, so a caller sees later updates through it.
        return definitions;
    }

    public TypeMutability getTypeMutability() {
        // Always the same static instance, whatever the type.
        return TYPE_MUTABILITY;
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
        return propertyDefinitions;
    }

    @Override
    public PropertyDefinition getPropertyDefinitionById(String propertyDefinitionId) {
        PropertyDefinition propertyDefinition = null;

        // Linear search of this type's own definitions; the first one whose id equals the argument
        // is taken.
        for (PropertyDefinition definition : getContentPropertyDefinitions()) {
            if (definition.getId().equals(propertyDefinitionId)) {
                propertyDefinition = definition;
                break;
            }
        }

        // Falls back to the parent's own lookup, which for this class keeps climbing the chain.
        // The result is null only when no ancestor has a match.
        if (propertyDefinition == null && parent != null) {
            propertyDefinition = parent.getPropertyDefinitionById(propertyDefinitionId);
        }

        return propertyDefinition;
    }

    /**
     * Replaces the raw set but leaves the cached map untouched; the next getPropertyDefinitions
     * call overwrites its entries by id.
     */
    public void setContentPropertyDefinitions(Set<PropertyDefinition> propertyDefinition) {
        this.propertyDefinitions = propertyDefinition;
    }

    /**
     * Sets only this side of the link; the parent's children set is not changed.
     */
    public void setParent(ObjectTypeDefinition parent) {
        this.parent = parent;
    }

    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @SuppressWarnings("all")
    private AbstractPropertyDefinition<?> createSpecificPropertyDefinition(PropertyDefinition definition) {

        AbstractPropertyDefinition specificDefinition;

        // Chooses the concrete definition class from the property type. STRING and any value not
        // listed both produce a string definition.
        switch (definition.getPropertyType()) {
            case ID:
                specificDefinition = new PropertyIdDefinitionImpl();
                break;
            case DATETIME:
                specificDefinition = new PropertyDateTimeDefinitionImpl();
                break;
            case INTEGER:
                specificDefinition = new PropertyIntegerDefinitionImpl();
                break;
            case BOOLEAN:
                specificDefinition = new PropertyBooleanDefinitionImpl();
                break;
            case DECIMAL:
                specificDefinition = new PropertyDecimalDefinitionImpl();
                break;
            case HTML:
                specificDefinition = new PropertyHtmlDefinitionImpl();
                break;
            case URI:
                specificDefinition = new PropertyUriDefinitionImpl();
                break;
            case STRING:
            default:
                specificDefinition = new PropertyStringDefinitionImpl();
        }
        // Copies the shared attributes onto the new object so that it mirrors the raw definition.
        initializePropertyDefinitions(definition, specificDefinition);

        return specificDefinition;
    }

    /**
     * Copies the attributes common to every property type, one setter per getter of the source
     * definition.
     */
    private void initializePropertyDefinitions(PropertyDefinition definition,
                                               AbstractPropertyDefinition propertyDefinition) {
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
    }


    @Override
    public ContentStreamAllowed getContentStreamAllowed() {
        // Converts the stored string value back into the enum on each call.
        return ContentStreamAllowed.fromValue(contentStreamAllowed);
    }

    public void setContentStreamAllowed(ContentStreamAllowed contentStreamAllowed) {
        // Stores only the enum's string value; a null argument throws NullPointerException.
        this.contentStreamAllowed = contentStreamAllowed.value();
    }

    @Override
    public Boolean isVersionable() {
        // Null and false both give false, so the result is never null.
        return BooleanUtils.isTrue(versionable);
    }

    public Set<String> getVersionableMimeTypes() {
        // Without a configuration the result is an empty immutable set.
        return versionableMimeTypesConfiguration != null
                ? versionableMimeTypesConfiguration.getVersionedTypes() : Collections.emptySet();
    }

    public void setVersionableMimeTypesConfiguration(VersionableMimeTypesConfiguration versionableMimeTypesConfiguration) {
        this.versionableMimeTypesConfiguration = versionableMimeTypesConfiguration;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check means an instance of a subclass is never equal to this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ObjectTypeDefinitionImpl that = (ObjectTypeDefinitionImpl) obj;
        if (!Objects.equals(baseType, that.baseType)) {
            return false;
        }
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
        // Uses the same five fields as equals, combined with multiplier 31 and 0 for null, so
        // equal objects get equal hashes.
        int result = objectId != null ? objectId.hashCode() : 0;
        result = 31 * result + (localName != null ? localName.hashCode() : 0);
        result = 31 * result + (localNamespace != null ? localNamespace.hashCode() : 0);
        result = 31 * result + (queryName != null ? queryName.hashCode() : 0);
        result = 31 * result + (baseType != null ? baseType.hashCode() : 0);
        return result;
    }
}
