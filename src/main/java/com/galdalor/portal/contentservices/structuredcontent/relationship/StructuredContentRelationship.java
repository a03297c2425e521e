/*
 * Exposes a stored RelationshipData record as a CMIS relationship object between a source
 * repository object and a target identified by repository id and object id. The constructor
 * rejects missing inputs, then builds the CMIS property set once from the type definition and a
 * fixed set of allowable actions; the getters afterwards only return these or delegate to the
 * data. A property is added only when the type definition declares its id, and the audit values
 * are copied from the source object's own properties. Equality and hashing depend on the
 * relationship id alone. The repository helper context is injected separately through the setter
 * and is only stored and returned by context().
 */
package com.galdalor.portal.contentservices.structuredcontent.relationship;

import com.galdalor.portal.contentservices.commons.RepositoryConstants;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryContextAware;
import com.galdalor.portal.contentservices.structuredcontent.context.RepositoryHelperContext;
import com.google.common.collect.ImmutableList;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.ChangeEventInfo;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PolicyIdList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AllowableActionsImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDecimalImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyHtmlImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyUriImpl;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Relationship between two repository objects.
 */
public class StructuredContentRelationship implements RepositoryRelationship,
        RepositoryContextAware<RepositoryHelperContext> {

    /** The relationship name. */
    private static final String RELATIONSHIP_NAME = "Structured-content-relationship";
    /** The relationship data. */
    private final RelationshipData relationshipData;
    /** The allowable actions. */
    private AllowableActionsImpl allowableActions;
    /** The relationship properties. */
    private PropertiesImpl relationshipProperties;
    /** The repository context. */
    private RepositoryHelperContext repositoryHelper;

    /**
     * Creates a Relationship object using the passed relationship data and
     * definition.
     *
     * @param relationshipData       The relationship data.
     * @param relationshipDefinition the relationship type definition.
     */
    public StructuredContentRelationship(
            final RelationshipData relationshipData,
            final TypeDefinition relationshipDefinition)  {

        // Both inputs are checked before anything is assigned, because building the properties
        // dereferences the relationship data and the definition and would otherwise fail with a
        // less clear exception.
        if (relationshipData == null) {
            throw new CmisInvalidArgumentException(
                    "Relationship Data is missing");
        }

        if (relationshipDefinition == null) {
            throw new CmisInvalidArgumentException(
                    "Relationship Definition is missing");
        }

        // This must be assigned before initializeProperties runs, since that method and
        // getSourceObjectProperty read this field rather than a parameter.
        this.relationshipData = relationshipData;

        // Properties are computed once here, so later changes to the relationship data are not
        // reflected in them.
        this.relationshipProperties = initializeProperties(relationshipDefinition);

        // Every instance gets the same three actions regardless of its data or of the caller.
        this.allowableActions = initializeAllowableActions();
    }

    /**
     * Get the object Id.
     */
    @Override
    public String getId() {
        // The id comes straight from the data and is the only input to equals and hashCode.
        return relationshipData.getId();
    }

    /**
     * Get the base type Id.
     */
    public BaseTypeId getBaseTypeId() {
        return BaseTypeId.CMIS_RELATIONSHIP;
    }

    /**
     * Get the relationship properties.
     */
    public Properties getProperties() {
        return relationshipProperties;
    }

    /**
     * Get the relationship allowable actions.
     */
    public AllowableActions getAllowableActions() {
        return allowableActions;
    }

    /**
     * Get the relationship relationships.
     */
    public List<ObjectData> getRelationships() {
        // An empty immutable list is returned, so callers can iterate it but cannot add to it.
        return ImmutableList.of();
    }

    /**
     * Get the change event info.
     */
    public ChangeEventInfo getChangeEventInfo() {
        // TODO - not implemented
        return null;
    }

    /**
     * Get the ACL.
     */
    public Acl getAcl() {
        // TODO not implemented
        return null;
    }

    /**
     * Check if the ACL is exact.
     */
    public Boolean isExactAcl() {
        // TODO not implemented
        return null;
    }

    /**
     * Get the policy ids.
     */
    public PolicyIdList getPolicyIds() {
        // TODO - not implemented
        return null;
    }

    /**
     * Get the renditions.
     */
    public List<RenditionData> getRenditions() {
        // TODO - not implemented
        return null;
    }

    /**
     * Get the extensions.
     */
    public List<CmisExtensionElement> getExtensions() {
        return null;
    }

    /**
     * Set the extensions.
     *
     * @param extensions The extensions.
     */
    public void setExtensions(final List<CmisExtensionElement> extensions) {
        // This always throws, so getExtensions has no way to return anything but null.
        throw new CmisNotSupportedException("Extensions are not supported.");
    }

    @Override
    public RepositoryObject getSourceObject() {
        return relationshipData.getSourceObject();
    }

    @Override
    public String getTargetRepositoryId() {
        return relationshipData.getTargetRepositoryId();
    }

    @Override
    public String getTargetObjectId() {
        return relationshipData.getTargetObjectId();
    }

    @Override
    public RelationshipType getRelationshipType() {
        // The type is fixed for this class and does not depend on the data passed in.
        return RelationshipType.STRUCTURED_CONTENT;
    }

    /**
     * Set the repository context.
     *
     * @param repositoryContext the repository context.
     */
    @Override
    @Autowired
    public void setRepositoryContext(
            @Qualifier("repositoryHelper")
            final RepositoryHelperContext repositoryContext) {
        // A null context is rejected here, so context() returns null only when the setter has not
        // been called.
        if (repositoryContext == null) {
            throw new CmisInvalidArgumentException(
                    "Repository helper context is missing");
        }
        this.repositoryHelper = repositoryContext;
    }

    @Override
    public RepositoryHelperContext context() {
        return this.repositoryHelper;
    }

    /**
     * The relationship data for storing in the content store.
     *
     * @return the relationship data.
     */
    public RelationshipData getStorableData() {
        return relationshipData;
    }

    /**
     * Get the source object Id.
     */
    public String getSourceObjectId() {
        return relationshipData.getSourceObjectId();
    }

    @Override
    public int hashCode() {
        // Only the id is hashed, matching equals. A null id is accepted by HashCodeBuilder and
        // gives a fixed hash.
        return new HashCodeBuilder(17, 37).append(getId()).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Exact class comparison means an instance of a subclass never equals an instance of this
        // class, even with the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final StructuredContentRelationship other = (StructuredContentRelationship) obj;

        // Two relationships are equal when their ids are equal; EqualsBuilder also treats two null
        // ids as equal.
        return new EqualsBuilder().append(getId(), other.getId()).isEquals();
    }

    /**
     * Initialize allowable actions for CMIS relationship.
     */
    private AllowableActionsImpl initializeAllowableActions() {
        // A new set is built on each call, so instances share no mutable action set.
        AllowableActionsImpl allowableActions = new AllowableActionsImpl();
        Set<Action> actions = new HashSet<Action>();

        actions.add(Action.CAN_GET_PROPERTIES);
        actions.add(Action.CAN_UPDATE_PROPERTIES);
        actions.add(Action.CAN_DELETE_OBJECT);

        allowableActions.setAllowableActions(actions);

        return allowableActions;
    }

    /**
     * Initialize properties for relationship.
     */
    private PropertiesImpl initializeProperties(
            final TypeDefinition typeDefinition) {

        final PropertiesImpl properties = new PropertiesImpl();

        // Add base properties
        addProperty(PropertyIds.BASE_TYPE_ID, typeDefinition.getBaseTypeId()
                .value(), typeDefinition, properties);
        // The object type id property uses the data's own relationship type value, while
        // getRelationshipType returns a constant.
        addProperty(PropertyIds.OBJECT_TYPE_ID,
                relationshipData.getRelationshipType().value(), typeDefinition,
                properties);
        addProperty(PropertyIds.OBJECT_ID, relationshipData.getId(),
                typeDefinition, properties);

        // Add source properties
        addProperty(PropertyIds.SOURCE_ID, relationshipData.getSourceObject()
                .getId(), typeDefinition, properties);
        // Ids that are not standard CMIS ids are still added only when the type definition
        // declares them; otherwise addProperty skips them.
        addProperty("bb:sourceRepositoryId",
                relationshipData.getSourceObject().getRepositoryId(),
                typeDefinition, properties);

        // Add target properties
        addProperty(PropertyIds.TARGET_ID,
                relationshipData.getTargetObjectId(), typeDefinition,
                properties);

        addProperty("bb:targetRepositoryId",
                relationshipData.getTargetRepositoryId(), typeDefinition,
                properties);

        // Add name
        addProperty(PropertyIds.NAME, RELATIONSHIP_NAME, typeDefinition,
                properties);

        // Add modification date
        final GregorianCalendar currentTime = new GregorianCalendar(
                RepositoryConstants.TIMEZONE);
        // The current time is added first, and the same id is added again below with the source
        // object's last modification date.
        addProperty(PropertyIds.LAST_MODIFICATION_DATE, currentTime,
                typeDefinition, properties);

        // Copy audit properties from the source object
        final Object creationDate = getSourceObjectProperty(PropertyIds.CREATION_DATE);
        // Each of these may be null when the source object lacks the property or the lookup
        // throws; the null is then stored as the property value.
        final Object createdBy = getSourceObjectProperty(PropertyIds.CREATED_BY);
        final Object lastModificationDate = getSourceObjectProperty(PropertyIds.LAST_MODIFICATION_DATE);
        final Object lastModifiedBy = getSourceObjectProperty(PropertyIds.LAST_MODIFIED_BY);
        addProperty(PropertyIds.CREATION_DATE, creationDate, typeDefinition,
                properties);
        addProperty(PropertyIds.CREATED_BY, createdBy, typeDefinition,
                properties);
        addProperty(PropertyIds.LAST_MODIFIED_BY, lastModifiedBy,
                typeDefinition, properties);
        addProperty(PropertyIds.LAST_MODIFICATION_DATE,
                lastModificationDate, typeDefinition, properties);

        return properties;
    }

    /**
     * Build and add a property to the property list.
     */
    private <T> void addProperty(final String propertyId,
                                 final T propertyValue,
                                 final TypeDefinition typeDefinition,
                                 final PropertiesImpl properties) {
        // Only getPropertyType is used from the definition, so the String type argument of the
        // cast does not affect the result.
        final MutablePropertyDefinition<String> propertyDefinition = (MutablePropertyDefinition<String>) typeDefinition
                .getPropertyDefinitions().get(propertyId);

        // When the definition has no entry for this id, the property is skipped silently instead
        // of raising an error.
        if (propertyDefinition != null) {
            // The Java type of the value is not checked against the definition's property type;
            // for example a GregorianCalendar passed for a DATETIME id yields a
            // PropertyDateTimeImpl holding that calendar.
            final PropertyData<?> property = createProperty(
                    propertyDefinition.getPropertyType(), propertyId,
                    propertyValue);

            properties.addProperty(property);
        }
    }

    /**
     * Build a property of the given type.
     */
    @SuppressWarnings("unchecked")
    private <T> PropertyData<T> createProperty(final PropertyType type,
                                               final String propertyId,
                                               final T propertyValue) {
        AbstractPropertyData<T> propertyData;

        // The definition's property type selects the matching OpenCMIS property class. Any type
        // without a case here throws CmisNotSupportedException before a property is built.
        switch (type) {
            case BOOLEAN:
                propertyData = (AbstractPropertyData<T>) new PropertyBooleanImpl();
                break;

            case INTEGER:
                propertyData = (AbstractPropertyData<T>) new PropertyIntegerImpl();
                break;

            case DECIMAL:
                propertyData = (AbstractPropertyData<T>) new PropertyDecimalImpl();
                break;

            case DATETIME:
                propertyData = (AbstractPropertyData<T>) new PropertyDateTimeImpl();
                break;

            case URI:
                propertyData = (AbstractPropertyData<T>) new PropertyUriImpl();
                break;

            case HTML:
                propertyData = (AbstractPropertyData<T>) new PropertyHtmlImpl();
                break;

            case ID:
                propertyData = (AbstractPropertyData<T>) new PropertyIdImpl();
                break;

            case STRING:
                propertyData = (AbstractPropertyData<T>) new PropertyStringImpl();
                break;

            default:
                throw new CmisNotSupportedException("Unkown property value "
                        + type.value());
        }

        // The id set here is the key that the properties collection uses for this entry.
        propertyData.setId(propertyId);
        // The value is stored as a single value, so every property built here is single-valued.
        propertyData.setValue(propertyValue);

        return propertyData;
    }

    /**
     * Recover a property from the source object.
     */
    private Object getSourceObjectProperty(final String propertyName) {
        try {
            // The property is looked up by id in the source object's property map; a null source
            // object or property set throws here and ends up in the catch below.
            final PropertyData<?> property = (PropertyData<?>) relationshipData.getSourceObject()
                    .getProperties().getProperties().get(propertyName);

            if (property == null) {
                return null;
            }

            // Only the first value is copied, so a multi-valued source property contributes just
            // its first element.
            return property.getFirstValue();
        } catch (Exception e) {
            // Any lookup failure is turned into null, so a broken source object yields audit
            // properties with null values instead of making construction fail.
            return null;
        }
    }
}
