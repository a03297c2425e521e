/*
 * Models one node of a content repository: it keeps raw ContentPropertyData records and turns them
 * into CMIS typed properties, allowable actions and a path checksum. The two-argument constructor,
 * or a later initializeProperties call, fills the properties map from propertyData. Allowable
 * actions, the lock and publish checks, getName and the checksum all read that map, so it must be
 * built before they run. setPath feeds generateUniquePathChecksum, which also refreshes the cached
 * version label, latest-version flag and version series id from the map. Nodes link into a tree
 * through parent and children, and assertCanDelete walks that tree downward.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.commons.api.content.exceptions.ContentItemCannotBeDeletedException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.AllowableActions;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyBoolean;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.RenditionData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.Action;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.AllowableActionsImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyUriImpl;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.ObjectContent;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryObjectCompositeKey;
import com.galdalor.portal.contentservices.repository.domain.renditions.RenditionDataImpl;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;

import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two instances are equal when objectId and repositoryId match; the id field takes no part in
 * equality or hashing.
 */
public class RepositoryObjectImpl implements RepositoryObject {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryObjectImpl.class);

    private Long id;
    private ObjectContent objectContent;
    private String objectId;
    private String path;
    private String versionLabel;
    private String versionSeriesId;
    private String objectTypeId;
    private ObjectTypeDefinitionImpl objectTypeDefinition;
    /**
     * Raw property records and the source that initializeProperties converts into properties; it
     * starts empty, so a node built without data yields an empty map.
     */
    private Set<ContentPropertyData> propertyData = new HashSet<>();
    private Set<RelationshipData> relationshipSources = new HashSet<>();
    private List<RenditionData> renditions = new ArrayList<>();
    private AllowableActions allowableActions;
    private List<ObjectData> relationships;
    /**
     * Typed CMIS view built from propertyData; it is null until initializeProperties or
     * setProperties runs.
     */
    private PropertiesImpl properties;
    private RepositoryObject parent;
    /**
     * Held as text; isLatestVersion() maps null, or any text other than true in any case, to
     * false.
     */
    private String isLatestVersion;

    /**
     * Hashed by objectId and repositoryId, so changing either on a child after it is added stops
     * removeChild from finding it.
     */
    private Set<RepositoryObject> children = new HashSet<>();

    private String repositoryId;

    /**
     * SHA-256 hex of the normalized path, the repository id and a version part, set by
     * generateUniquePathChecksum.
     */
    private String uniquePathCheck;

    public RepositoryObjectImpl() {
        // Each new node gets a fresh random identifier; copyWithoutRenditions and setObjectId
        // overwrite it when an existing id must be kept.
        objectId = UUID.randomUUID().toString();
    }

    RepositoryObjectImpl(ObjectTypeDefinition typeDefinition, Set<ContentPropertyData> properties) {
        this();
        // The definition must be an ObjectTypeDefinitionImpl, otherwise the cast throws
        // ClassCastException here.
        objectTypeDefinition = (ObjectTypeDefinitionImpl) typeDefinition;
        objectTypeId = objectTypeDefinition.getId();
        if (properties != null) {
            for (ContentPropertyData property : properties) {
                // The cmis:objectId record is rewritten to the UUID made by this(), so any
                // incoming value is replaced; every record is also pointed back at this node.
                if ("cmis:objectId".equals(property.getId())) {
                    ((PropertyDataImpl) property).setValue(getId());
                }
                ((PropertyDataImpl) property).setObjectData(this);
            }
            // The caller's set itself is kept and then converted in full, allowable actions
            // included; with null properties the node keeps empty data and a null map.
            setPropertyData(properties);
            initializeProperties(null, true);
        }
    }

    /**
     * Construct the full set of properties of an object given the filters and
     * whether allowableActions should be built or not.
     *
     * @param filters - list of filters if any, if not the whole property set
     *                is returned
     * @param includeAllowableActions - whether to include the allowable actions,
     * note that null is treated as true
     * @return this object
     */
    @Override
    public RepositoryObject initializeProperties(Set<String> filters, Boolean includeAllowableActions) {
        // An existing map is reused, so a second call adds into the same map rather than starting
        // from an empty one.
        if (properties == null) {
            properties = new PropertiesImpl();
        }
        for (ContentPropertyData data : propertyData) {
            // Records without a definition are skipped because propertyTypeFactory switches on the
            // definition's property type.
            if (data == null || data.getPropertyDefinition() == null) {
                LOGGER.debug("Skipping a null valued property data");
            } else {
                copyFilteredPropertyData(filters, data);
            }
        }
        // Add the parent property only if the visibility rule matches and it
        // is present
        if (parent != null) {
            String parentId = parent.getId();
            // An empty or null filter keeps everything; otherwise the parent id appears only when
            // cmis:parentId is requested by name.
            if (CollectionUtils.isEmpty(filters) || filters.contains("cmis:parentId")) {
                addParentProperty(parentId);
            }
        }

        // Actions are built after the map is filled because the document rules read
        // cmis:versionSeriesCheckedOutId from it.
        if (includeAllowableActions == null || includeAllowableActions) {
            allowableActions = createAllowableActions();
        }

        return this;
    }

    private void addParentProperty(String parentId) {
        // Display and query names are both the id, so the literal name checked against the filter
        // in initializeProperties matches the query name given here.
        AbstractPropertyData<?> property = (AbstractPropertyData<?>) new PropertyStringImpl("cmis:parentId", parentId);
        property.setDisplayName("cmis:parentId");
        property.setQueryName("cmis:parentId");
        properties.addProperty(property);
    }

    private void copyFilteredPropertyData(Set<String> filters, ContentPropertyData contentPropertyData) {
        // In case of a isLatestVersion property we should assign it to the local class fields
        if (contentPropertyData.getId().equals("cmis:isLatestVersion") && contentPropertyData.getValue() != null) {
            this.isLatestVersion = contentPropertyData.getValue();
        }
        // if a filter is set, apply
        if (CollectionUtils.isEmpty(filters) || filters.contains(contentPropertyData.getQueryName())) {
            AbstractPropertyData<?> property = propertyTypeFactory(contentPropertyData);
            property.setDisplayName(contentPropertyData.getDisplayName());
            property.setQueryName(contentPropertyData.getQueryName());
            properties.addProperty(property);
        }
    }

    private AbstractPropertyData<?> propertyTypeFactory(ContentPropertyData data) {
        String value = data.getValue();
        // Java selects the matching case regardless of order, so default only serves types not
        // listed below, which become plain string properties.
        switch (data.getPropertyDefinition().getPropertyType()) {
            default:
                return new PropertyStringImpl(data.getId(), data.getValue());
            case ID:
                return new PropertyIdImpl(data.getId(), data.getValue());
            case DATETIME:
                GregorianCalendar calendar = null;
                if (value != null) {
                    calendar = new GregorianCalendar();
                    // Parsing with a ParsePosition returns null instead of throwing; the calendar
                    // then keeps the current time, while a null value gives a null calendar.
                    SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS Z");
                    Date date = sdf.parse(value, new ParsePosition(0));
                    if (date != null) {
                        calendar.setTime(date);
                    }
                }
                return new PropertyDateTimeImpl(data.getId(), calendar);
            case INTEGER:
                // Null or empty text becomes zero; non-numeric text makes the BigInteger
                // constructor throw NumberFormatException.
                BigInteger contentLength = BigInteger.ZERO;
                if (!StringUtils.isEmpty(value)) {
                    contentLength = new BigInteger(value);
                }
                return new PropertyIntegerImpl(data.getId(), contentLength);
            case URI:
                return new PropertyUriImpl(data.getId(), data.getValue());
            case BOOLEAN:
                // Boolean.valueOf yields true only for the text true in any case; null or other
                // text gives false.
                return new PropertyBooleanImpl(data.getId(), Boolean.valueOf(data.getValue()));
        }
    }

    @Override
    public RepositoryObject copyWithoutRenditions() {
        // The copy shares the same parent, children, propertyData, properties, relationship
        // sources, relationships and allowable actions instances with this object; only renditions
        // start as a new empty list, and the copy is not added to the parent's children.
        RepositoryObjectImpl result = new RepositoryObjectImpl();

        result.setRepositoryId(getRepositoryId());
        result.setObjectId(getObjectId());
        // setPath runs while the copy's properties map is still null, so the checksum step returns
        // early and uniquePathCheck stays unset; the version fields are then assigned directly
        // below.
        result.setPath(getPath());
        result.setParent(getParent());
        result.setObjectTypeId(getObjectTypeId());
        result.setObjectTypeDefinition(getObjectTypeDefinition());
        result.setChildren(getChildren());
        result.propertyData = this.propertyData;
        result.setProperties(getProperties());
        result.versionLabel = versionLabel;
        result.setVersionSeriesId(getVersionSeriesId());
        result.isLatestVersion = isLatestVersion;
        result.relationshipSources = relationshipSources;
        result.setRelationships(getRelationships());
        result.setAllowableActions(getAllowableActions());
        result.setRenditions(new ArrayList<>());
        return result;
    }

    @Override
    public String getId() {
        return getObjectId();
    }

    @Override
    public BaseTypeId getBaseTypeId() {
        // Needs a type definition; a node made with the no-argument constructor must have one set
        // before this, allowable actions or isVersionable are used.
        return this.objectTypeDefinition.getBaseTypeId();
    }

    @Override
    public Properties getProperties() {
        return this.properties;
    }

    @Override
    public AllowableActions getAllowableActions() {
        return this.allowableActions;
    }

    @Override
    public List<RenditionData> getRenditions() {
        return this.renditions;
    }

    @Override
    public RepositoryObject getParent() {
        return parent;
    }

    @Override
    public void setParent(RepositoryObject parent) {
        this.parent = parent;
    }

    @Override
    public Set<RepositoryObject> getChildren() {
        return this.children;
    }

    public void setChildren(Set<RepositoryObject> children) {
        this.children = children;
    }

    /**
     *
     * @return Check whether this node is a root folder
     */
    @Override
    public boolean isRoot() {
        // Both conditions are required: a parentless node whose path is anything other than a
        // single slash is not treated as root.
        return   (getParent() == null && "/".equals(getPath()));
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void addRendition(RenditionDataImpl renditionData) {
        // Appends to the current list, which may be one supplied through setRenditions.
        renditions.add(renditionData);
    }

    public void deleteRenditions() {
        // Clears in place, so a list handed in through setRenditions is emptied for its other
        // holders too.
        renditions.clear();
    }

    /**
     * @return The name of this object
     */
    @Override
    public String getName() {
        // Reads the first value of cmis:name from the built map, so initializeProperties must have
        // run and its filter must have kept the name.
        return (String) ((PropertyData) getProperties().getProperties().get("cmis:name")).getFirstValue();
    }

    @Override
    public Set<ContentPropertyData> getPropertyData() {
        return propertyData;
    }

    public void setPropertyData(Set<ContentPropertyData> propertyDataList) {
        this.propertyData = propertyDataList;
    }

    public ContentPropertyData getProperty(String propertyId) {
        // Linear search by property id; the first match wins and null means no record has that id.
        for (ContentPropertyData contentPropertyData : propertyData) {
            if (contentPropertyData.getId().equals(propertyId)) {
                return contentPropertyData;
            }
        }
        return null;
    }

    @Override
    public ObjectTypeDefinitionImpl getObjectTypeDefinition() {
        return objectTypeDefinition;
    }

    public void setObjectTypeDefinition(ObjectTypeDefinitionImpl objectTypeDefinition) {
        this.objectTypeDefinition = objectTypeDefinition;
    }

    public void removeChild(RepositoryObject child) {
        // Only removes the child from this set; the child's parent pointer is left as it was.
        getChildren().remove(child);
    }

    @Override
    public void addChildren(RepositoryObject child) {
        // The back-pointer is set before adding; because the set is keyed by objectId and
        // repositoryId, adding a node equal to an existing child leaves the set unchanged yet
        // still reparents the given instance.
        child.setParent(this);
        getChildren().add(child);
    }

    // set the permissions based on the type of the object
    private AllowableActions createAllowableActions() {
        // Computed once for use in the folder branch.
        boolean isRoot = isRoot();

        Set<Action> actions = new HashSet<>();
        actions.add(Action.CAN_GET_PROPERTIES);
        actions.add(Action.CAN_UPDATE_PROPERTIES);

        // Relationships never get the folder-parent action, whatever their parent.
        if (!getBaseTypeId().equals(BaseTypeId.CMIS_RELATIONSHIP) && getParent() != null) {
            actions.add(Action.CAN_GET_FOLDER_PARENT);
        }

        switch (getBaseTypeId()) {
            case CMIS_FOLDER:
                actions.addAll(Arrays.asList(
                        Action.CAN_GET_DESCENDANTS,
                        Action.CAN_GET_FOLDER_TREE,
                        Action.CAN_GET_CHILDREN,
                        Action.CAN_CREATE_DOCUMENT,
                        Action.CAN_CREATE_FOLDER,
                        Action.CAN_MOVE_OBJECT,
                        Action.CAN_DELETE_TREE
                ));

                // The root folder can be listed and tree-deleted but cannot itself be deleted or
                // asked for its parents.
                if (!isRoot) {
                    actions.add(Action.CAN_DELETE_OBJECT);
                    actions.add(Action.CAN_GET_OBJECT_PARENTS);
                }
                break;
            case CMIS_DOCUMENT:
                actions.addAll(Arrays.asList(
                        Action.CAN_GET_OBJECT_PARENTS,
                        Action.CAN_GET_CONTENT_STREAM,
                        Action.CAN_MOVE_OBJECT,
                        Action.CAN_SET_CONTENT_STREAM,
                        Action.CAN_DELETE_CONTENT_STREAM,
                        Action.CAN_ADD_OBJECT_TO_FOLDER,
                        Action.CAN_REMOVE_OBJECT_FROM_FOLDER,
                        Action.CAN_DELETE_OBJECT,
                        Action.CAN_CREATE_RELATIONSHIP,
                        Action.CAN_GET_OBJECT_RELATIONSHIPS
                ));

                // Check-out and check-in exclude each other: an absent
                // cmis:versionSeriesCheckedOutId, or one with blank text, allows CAN_CHECK_OUT
                // only, while a value with text allows CAN_CHECK_IN and CAN_CANCEL_CHECK_OUT
                // instead. The map must already be built, since properties is dereferenced here.
                if ((this.properties.getProperties().get("cmis:versionSeriesCheckedOutId") == null)
                        || (!org.springframework.util.StringUtils.hasText((String) ((PropertyData) this.properties.getProperties().get("cmis:versionSeriesCheckedOutId")).getFirstValue()))) {
                    actions.add(Action.CAN_CHECK_OUT);
                }

                if ((this.properties.getProperties().get("cmis:versionSeriesCheckedOutId") != null)
                        && (org.springframework.util.StringUtils.hasText((String) ((PropertyData) this.properties.getProperties().get("cmis:versionSeriesCheckedOutId")).getFirstValue()))) {

                    actions.add(Action.CAN_CHECK_IN);
                    actions.add(Action.CAN_CANCEL_CHECK_OUT);
                }

                if (isVersionable()) {
                    actions.add(Action.CAN_GET_ALL_VERSIONS);
                }
                break;
            case CMIS_RELATIONSHIP:
                actions.addAll(Collections.singletonList(Action.CAN_DELETE_OBJECT));
                break;
            // Base types other than folder, document and relationship throw a runtime exception
            // rather than getting an empty action set.
            default:
                LOGGER.error("Create allowable actions failed, due to unknown base type with id = {}", getBaseTypeId());
                throw new ContentServicesRuntimeException("Encountered an unknown base type: " + getBaseTypeId());
        }

        AllowableActionsImpl allowableActionsImpl = new AllowableActionsImpl();
        allowableActionsImpl.setAllowableActions(actions);
        return allowableActionsImpl;
    }

    @Override
    public Boolean isLatestVersion() {
        // Reads the cached text field, not the map.
        return Boolean.valueOf(isLatestVersion);
    }

    @Override
    public boolean isVersionable() {
        // Only documents can be versionable; a document qualifies when its type says so, otherwise
        // CmisMapper decides from the type's versionable MIME types and the current properties.
        if (getBaseTypeId() != BaseTypeId.CMIS_DOCUMENT) {
            return false;
        }
        if (objectTypeDefinition.isVersionable()) {
            return true;
        }
        return CmisMapper.hasVersionableType(objectTypeDefinition.getVersionableMimeTypes(), properties);
    }

    public void generateUniquePathChecksum(final String newPathRaw) {

        // Without a built map nothing is computed and the path field is not touched here; setPath
        // has already stored it.
        if (properties == null || properties.getProperties() == null) {
            return;
        }

        // A null argument falls back to the value of the cmis:path property.
        String newPath = newPathRaw != null ? newPathRaw : (String) ((PropertyData) properties.getProperties().get(
                "cmis:path")).getFirstValue();

        // Stripping and lowercasing make paths that differ only in case or outer whitespace
        // collide, so " /Docs " and "/docs" share one checksum.
        String trimmedPath =  StringUtils.strip(newPath).toLowerCase();

        // The root checksum ignores version data and depends only on the repository id.
        if ("/".equals(trimmedPath)) {
            //root should be always unique per repository
            this.uniquePathCheck = DigestUtils.sha256Hex('/' + repositoryId);
        } else {
            // The latest version, or a node without a cmis:isLatestVersion property, uses true as
            // its version part, and an older version uses its label. Example: path /A/b in
            // repository r1 hashes true_/a/br1 when latest and 1.0_/a/br1 for an older version
            // labelled 1.0, so both can exist side by side.
            String versionPart = "true";
            PropertyData<?> isLatestVersionProperty = (PropertyData<?>) properties
                .getProperties().get("cmis:isLatestVersion");
            if (isLatestVersionProperty != null) {
                Boolean isLatest = (Boolean)isLatestVersionProperty.getFirstValue();

                // older versions are distinguished by their version label
                if (!isLatest) {
                    versionPart = (String) ((PropertyData) this.properties.getProperties().get(
                            "cmis:versionLabel")).getFirstValue();
                }

            }
            this.uniquePathCheck = DigestUtils.sha256Hex(versionPart + '_' + trimmedPath + repositoryId);
        }
        // The raw path, not the stripped lowercase form, is stored; only the checksum uses the
        // normalized form.
        this.path = newPath;

        // The cached fields are refreshed from the map on each call; a missing
        // cmis:isLatestVersion resets the flag to true, and a missing label or series id becomes
        // null.
        this.versionLabel = this.properties.getProperties().get("cmis:versionLabel") != null
            ? (String) ((PropertyData) this.properties.getProperties().get(
                    "cmis:versionLabel")).getFirstValue() : null;
        this.isLatestVersion = this.properties.getProperties().get("cmis:isLatestVersion") != null
                ? ((PropertyData) this.properties.getProperties().get("cmis:isLatestVersion"))
                    .getFirstValue().toString() : "true";
        this.versionSeriesId = this.properties.getProperties().get("cmis:versionSeriesId") != null
                ? (String) ((PropertyData) this.properties.getProperties().get("cmis:versionSeriesId")).getFirstValue()
                : null;
    }

    public void setUniquePathCheck(String uniquePathCheck) {
        this.uniquePathCheck = uniquePathCheck;
    }

    @Override
    public ObjectContent getObjectContent() {
        return objectContent;
    }

    @Override
    public void setObjectContent(ObjectContent objectContent) {
        this.objectContent = objectContent;
    }

    @Override
    public String getRepositoryId() {
        return repositoryId;
    }

    @Override
    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String objectPath) {
        this.path = objectPath;
        generateUniquePathChecksum(objectPath);
    }

    @Override
    public String getVersionLabel() {
        return versionLabel;
    }

    @Override
    public String getVersionSeriesId() {
        return this.versionSeriesId;
    }

    public void setVersionSeriesId(String versionSeriesId) {
        this.versionSeriesId = versionSeriesId;
    }

    @Override
    public String getObjectTypeId() {
        return objectTypeId;
    }

    public void setObjectTypeId(String objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    @Override
    public RepositoryObjectCompositeKey getCompositeKey() {
        // A new key is built on each call from repositoryId and objectId.
        return new RepositoryObjectCompositeKey(getRepositoryId(), getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test lets subclasses compare equal to this class on the same two fields.
        if (!(o instanceof RepositoryObjectImpl)) return false;

        RepositoryObjectImpl that = (RepositoryObjectImpl) o;

        return new EqualsBuilder()
                .append(objectId, that.objectId)
                .append(repositoryId, that.repositoryId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(objectId)
                .append(repositoryId)
                .toHashCode();
    }

    @Override
    public List<ObjectData> getRelationships() {
        return this.relationships;
    }

    @Override
    public void setRelationships(List<? extends ObjectData> relationships) {
        // Unchecked cast; the caller's list is stored as given.
        this.relationships = (List<ObjectData>) relationships;
    }

    @Override
    public void assertCanDelete() {
        // Lock and publish state are checked for this node before any child, depth first, and the
        // first failure anywhere in the subtree throws.
        assertNotLocked();
        assertNotPublished();
        for (RepositoryObject child : getChildren()) {
            // Each child's map is built without actions so its own checks can read its properties;
            // it adds into any map the child already holds.
            child.initializeProperties(null, false);
            child.assertCanDelete();
        }
    }

    private void assertNotPublished() {
        PropertyData publishState = (PropertyData) getProperties().getProperties().get("bb:publishState");
        // Only the latest version can block deletion; its state must name a PublishStates
        // constant, else valueOf throws IllegalArgumentException, and any constant other than
        // UNPUBLISHED throws ContentItemCannotBeDeletedException.
        if (isLatestVersion() &&
                publishState != null &&
                publishState.getFirstValue() != null &&
                !PublishStates.UNPUBLISHED.equals(PublishStates.valueOf((String) publishState.getFirstValue()))) {
            throw new ContentItemCannotBeDeletedException("Object has published state");
        }
    }

    @Override
    public void assertNotLocked() {
        PropertyBoolean isCheckedOut = (PropertyBoolean) getProperties().getProperties().get("cmis:isVersionSeriesCheckedOut");
        // A missing checked-out property counts as unlocked.
        if (isCheckedOut != null && (Boolean) isCheckedOut.getFirstValue()) {
            RepositoryObjectImpl.LOGGER.error("Can not modify the locked object: {}", this);
            throw new CmisUpdateConflictException("Cannot modify a locked resource, unlock first");
        }
    }

    @Override
    public boolean isParent(String parent) {
        String objectPath = this.getPath();
        // Prefix match on a path boundary: with path /a/b/c and parent /a/b the next character is
        // a slash, so true; with path /a/bc it is c, so false; equal paths and a parent ending in
        // a slash also give true.
        return objectPath.startsWith(parent) && (objectPath.length() == parent.length()
                || parent.endsWith("/") || objectPath.charAt(parent.length()) == '/');
    }

    @Override
    public String toString() {
        // Used as the object text in the lock error log of assertNotLocked.
        return "RepositoryObjectImpl(id=" + this.id + ",objectId=" + this.objectId + ",path=" + this.path + ")";
    }

    @Override
    public boolean hasBeenPublishedBefore() {
        // True whenever bb:publishState holds any value, even UNPUBLISHED, unlike
        // assertNotPublished, which looks at the state itself.
        return getProperties().getProperties().get("bb:publishState") != null &&
            !((PropertyData) getProperties().getProperties().get("bb:publishState")).getValues().isEmpty();
    }

    public void setProperties(Properties properties) {
        // Any Properties implementation other than PropertiesImpl fails this cast.
        this.properties = (PropertiesImpl) properties;
    }

    public void setAllowableActions(AllowableActions allowableActions) {
        this.allowableActions = allowableActions;
    }

    public void setRenditions(List<RenditionData> renditions) {
        // The list is stored as given; addRendition and deleteRenditions then change it in place.
        this.renditions = renditions;
    }
}
