/*
 * Wraps a stored repository node as CMIS object data. The raw string values in propertyData are
 * turned into typed CMIS properties by initializeProperties, which also adds the parent id and
 * builds allowable actions from the base type, parent, root status and check-out state.
 * generateUniquePathChecksum then copies the path, version label and latest-version flag out of
 * those properties and stores a SHA-256 checksum of path, version and repository. Because getName,
 * createAllowableActions, generateUniquePathChecksum and assertCanDelete read the typed
 * properties, initializeProperties has to run before them. Identity rests only on objectId, which
 * starts as a random UUID.
 */
package com.galdalor.portal.contentservices.repository.domain.hibernate.impl;

import com.galdalor.portal.commons.api.content.exceptions.ContentItemCannotBeDeletedException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.ObjectContent;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.ChangeEventInfo;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PolicyIdList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyBoolean;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisFilterNotValidException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AllowableActionsImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyUriImpl;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RepositoryObjectImpl implements RepositoryObject, Serializable {

  @SuppressWarnings("unused")
  private static final long serialVersionUID = 1L;

  private static final StrictLogger LOGGER = LoggerFactory.CS.logger(RepositoryObjectImpl.class);

  /**
   * Numeric id, read here only by toString; equals and hashCode use objectId instead.
   */
  private Long id;
  private ObjectContent objectContent;
  /**
   * Drives equals and hashCode, so changing it through setObjectId while the object sits in a
   * parent's children set leaves that set unable to find it.
   */
  private String objectId;
  /**
   * Set by setPath and generateUniquePathChecksum; isRoot compares it with "/" exactly.
   */
  private String path;
  private String versionLabel;
  private String versionSeriesId;
  private String objectTypeId;
  /**
   * Held as the concrete class, which is why the type-definition constructor casts its argument.
   */
  private ObjectTypeDefinitionImpl objectTypeDefinition;

  /**
   * Stored properties with values as strings; initializeProperties reads them to build the typed
   * view.
   */
  private Set<ContentPropertyData> propertyData = new HashSet<>();
  private Set<RelationshipData> relationshipSources = new HashSet<>();

  private List<RenditionData> renditions = new ArrayList<>();

  private AllowableActions allowableActions;
  private List<ObjectData> relationships;
  private ChangeEventInfo changeEventInfo;
  private Acl acl;
  private Boolean exactAcl;

  private List<CmisExtensionElement> extensions;
  /**
   * Typed CMIS view built lazily by initializeProperties and null until then; later calls reuse
   * and overwrite it.
   */
  private PropertiesImpl properties;
  private RepositoryObject parent;
  /**
   * Kept as text and parsed by isLatestVersion(), so null or any value other than "true" in any
   * case reads as false.
   */
  private String isLatestVersion;
  /**
   * Hash set keyed on objectId, so two children with the same objectId collapse into one.
   */
  private Set<RepositoryObject> children = new HashSet<>();

  private String repositoryId;

  /**
   * Parses DATETIME values of the form date, time, then zone offset; text in any other shape makes
   * parseDateTime throw.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormat
      .forPattern("yyyy-MM-dd HH:mm:ss Z");

  /**
   * SHA-256 hex digest written by generateUniquePathChecksum and used to spot duplicate paths.
   */
  private String uniquePathCheck;


  /**
   * Each instance gets a fresh random UUID as its objectId, even when a caller replaces it later.
   */
  RepositoryObjectImpl() {
    super();
    this.objectId = UUID.randomUUID().toString();
  }

  RepositoryObjectImpl(final ObjectTypeDefinition objectTypeDefinition,
      final Set<ContentPropertyData> properties) {
    this();
    // The cast means only ObjectTypeDefinitionImpl instances are accepted; any other
    // implementation throws ClassCastException.
    this.objectTypeDefinition = (ObjectTypeDefinitionImpl) objectTypeDefinition;
    this.objectTypeId = this.objectTypeDefinition.getId();
    if (properties != null) {
      for (final ContentPropertyData property : properties) {
        // The stored object-id property is overwritten with this instance's UUID, so the property
        // and getId agree.
        if (PropertyIds.OBJECT_ID.equals(property.getId())) {
          ((PropertyDataImpl) property).setValue(this.getId());
        }
        ((PropertyDataImpl) property).setObjectData(this);
      }
      // The caller's set becomes this object's property set, and each entry now points back to
      // this object.
      this.setPropertyData(properties);
      // Null filters take every property; true also builds allowable actions. When properties is
      // null none of this runs and the typed view stays null.
      this.initializeProperties(null, true);
    }
  }

  @Override
  public void initializeProperties(final Set<String> filters,
      final Boolean includeAllowableActions)
      throws CmisFilterNotValidException {
    // Reusing the existing view with replaceProperty means repeated calls refresh values by id
    // instead of adding duplicates.
    if (this.properties == null) {
      this.properties = new PropertiesImpl();
    }
    for (final ContentPropertyData p : this.propertyData) {
      // Entries without a definition are skipped because propertyTypeFactory needs the
      // definition's property type.
      if (p != null && p.getPropertyDefinition() != null) {
        copyFilteredPropertyData(filters, p);
      } else {
        LOGGER.info("Skipping a null valued property data");
      }
    }
    // The parent id is added explicitly from the parent reference
    if (this.parent != null) {
      final String parentId = this.parent.getId();
      // The parent filter is checked against the property id, while stored properties are filtered
      // by their query name.
      if (filters == null || filters.contains(PropertyIds.PARENT_ID)) {
        addParentProperty(parentId);
      }
    }

    // Null counts as true; false leaves any earlier allowableActions in place.
    if ((includeAllowableActions == null || includeAllowableActions)) {
      this.allowableActions = createAllowableActions();
    }
  }

  private void addParentProperty(final String parentId) {
    @SuppressWarnings("rawtypes")
    final AbstractPropertyData property = new PropertyStringImpl(PropertyIds.PARENT_ID,
        parentId);
    property.setDisplayName(PropertyIds.PARENT_ID);
    property.setQueryName(PropertyIds.PARENT_ID);
    this.properties.replaceProperty(property);
  }

  private void copyFilteredPropertyData(final Set<String> filters,
      final ContentPropertyData contentPropertyData) {
    // The latest-version flag is cached even if the filter later drops the property from the typed
    // view.
    if (contentPropertyData.getId().equals(PropertyIds.IS_LATEST_VERSION)
        && contentPropertyData.getValue() != null) {
      this.isLatestVersion = contentPropertyData.getValue();
    }

    // Null filters copy every property; otherwise the query name has to be in the set, e.g. a set
    // holding only the name query name yields just that property.
    if (filters == null || filters.contains(contentPropertyData.getQueryName())) {
      @SuppressWarnings("rawtypes")
      final AbstractPropertyData property = propertyTypeFactory(contentPropertyData);
      property.setDisplayName(contentPropertyData.getDisplayName());
      property.setQueryName(contentPropertyData.getQueryName());
      this.properties.replaceProperty(property);
    }
  }


  /**
   * Returns the actual Property with the right type.
   */
  private AbstractPropertyData<?> propertyTypeFactory(
      final ContentPropertyData contentPropertyData) {
    GregorianCalendar gregorianCalendar = null;
    String value = contentPropertyData.getValue();

    // Each stored string becomes the CMIS property class that matches the definition's property
    // type.
    switch (contentPropertyData.getPropertyDefinition().getPropertyType()) {
      case ID:
        return new PropertyIdImpl(contentPropertyData.getId(), contentPropertyData.getValue());

      case DATETIME:
        // A null value yields a date-time property with a null calendar instead of failing.
        if (value != null) {
          gregorianCalendar = new GregorianCalendar();
          //Parse as joda-datetime and convert to java datetime
          Date date = FORMATTER.parseDateTime(value).toDate();
          if (date != null) {
            gregorianCalendar.setTime(date);
          }
        }
        return new PropertyDateTimeImpl(contentPropertyData.getId(), gregorianCalendar);

      case INTEGER:
        // Null or "" gives zero, "1024" gives 1024, and any non-numeric text throws
        // NumberFormatException.
        BigInteger contentLength = BigInteger.ZERO;
        // Empty values are treated as zero
        if (!StringUtils.isEmpty(value)) {
          contentLength = new BigInteger(value);
        }
        return new PropertyIntegerImpl(contentPropertyData.getId(), contentLength);

      case URI:
        return new PropertyUriImpl(contentPropertyData.getId(), contentPropertyData.getValue());

      case BOOLEAN:
        // Boolean.valueOf returns true only for "true" in any case; null or any other text gives
        // false.
        return new PropertyBooleanImpl(contentPropertyData.getId(),
            Boolean.valueOf(contentPropertyData.getValue()));

      // Unknown types, HTML and DECIMAL are all kept as plain string properties.
      default:
        //Intentional fall through, after all, we prefer a string
      case HTML:
        // Intentional fall through...
      case DECIMAL:
        // Intentional fall through...
      case STRING:
        return new PropertyStringImpl(contentPropertyData.getId(), contentPropertyData.getValue());
    }
  }


  @Override
  public String getId() {
    return this.getObjectId();
  }

  @Override
  public BaseTypeId getBaseTypeId() {
    // Needs objectTypeDefinition to be set; with none, this throws NullPointerException.
    return objectTypeDefinition.getBaseTypeId();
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
  public ChangeEventInfo getChangeEventInfo() {
    return changeEventInfo;
  }

  @Override
  public Acl getAcl() {
    return this.acl;
  }

  @Override
  public Boolean isExactAcl() {
    return exactAcl;
  }

  @Override
  public PolicyIdList getPolicyIds() {
    return null;
  }

  @Override
  public List<RenditionData> getRenditions() {
    return renditions;
  }

  public void setRenditions(final List<RenditionData> renditions) {
    this.renditions = renditions;
  }

  @Override
  public List<CmisExtensionElement> getExtensions() {
    return this.extensions;
  }

  public void setExtensions(final List<CmisExtensionElement> extensions) {
    this.extensions = extensions;
  }

  @Override
  public RepositoryObject getParent() {
    return this.parent;
  }

  @Override
  public void setParent(final RepositoryObject parent) {
    this.parent = parent;
  }

  @Override
  public Set<RepositoryObject> getChildren() {
    return this.children;
  }

  public void setChildren(final Set<RepositoryObject> children) {
    this.children = children;
  }

  @Override
  public boolean isRoot() {
    // No trimming here, so " /" is not root, although the checksum code strips the path before it
    // compares.
    return "/".equals(this.getPath());
  }

  public String getObjectId() {
    return objectId;
  }

  public void addRendition(final RenditionDataImpl renditionData) {
    this.renditions.add(renditionData);
  }

  public void deleteRenditions() {
    this.renditions.clear();
  }

  @Override
  public String getName() {
    // Works only after initializeProperties has run with the name property in the view; otherwise
    // the lookup throws NullPointerException.
    return (String) this.getProperties().getProperties().get(PropertyIds.NAME).getFirstValue();
  }

  @Override
  public Set<ContentPropertyData> getPropertyData() {
    return this.propertyData;
  }

  /**
   * Linear scan over the stored set that returns the first id match, or null when nothing matches.
   */
  public ContentPropertyData getProperty(final String propertyId) {
    for (final ContentPropertyData d : this.propertyData) {
      if (d.getId().equals(propertyId)) {
        return d;
      }
    }
    return null;
  }

  @Override
  public ObjectTypeDefinitionImpl getObjectTypeDefinition() {
    return objectTypeDefinition;
  }

  public void setPropertyData(final Set<ContentPropertyData> propertyDataList) {
    this.propertyData = propertyDataList;
  }

  public void setObjectTypeDefinition(
      final ObjectTypeDefinitionImpl objectTypeDefinition) {
    this.objectTypeDefinition = objectTypeDefinition;
  }

  public void setObjectId(final String pObjectId) {
    this.objectId = pObjectId;
  }

  void setParent(final RepositoryObjectImpl parent) {
    this.parent = parent;
  }

  /**
   * Removal matches by objectId through equals.
   */
  public void removeChild(final RepositoryObject child) {
    this.getChildren().remove(child);
  }

  @Override
  public void addChildren(final RepositoryObject child) {
    // The back-reference is set before the add, so even a child that the set ignores as a
    // duplicate objectId still points at this parent.
    child.setParent(this);
    this.getChildren().add(child);
  }


  /**
   * Actions are gathered in a set, so the same action added by more than one branch appears once.
   */
  private AllowableActions createAllowableActions() {

    final AllowableActionsImpl allowableActions = new AllowableActionsImpl();
    final boolean isRoot = isRoot();

    final Set<Action> actions = new HashSet<>();
    actions.add(Action.CAN_GET_PROPERTIES);
    actions.add(Action.CAN_UPDATE_PROPERTIES);
    // Every base type except relationships gets the folder-parent action when a parent reference
    // exists.
    if (!getBaseTypeId().equals(BaseTypeId.CMIS_RELATIONSHIP)) {
      if (getParent() != null) {
        actions.add(Action.CAN_GET_FOLDER_PARENT);
      }
    }

    switch (getBaseTypeId()) {
      case CMIS_FOLDER:
        actions.addAll(
            Arrays.asList(Action.CAN_GET_DESCENDANTS, Action.CAN_GET_FOLDER_TREE,
                Action.CAN_GET_CHILDREN, Action.CAN_CREATE_DOCUMENT, Action.CAN_CREATE_FOLDER,
                Action.CAN_MOVE_OBJECT, Action.CAN_DELETE_TREE
            ));
        // The root folder can't be deleted and has no parents to list.
        if (!isRoot) {
          actions.add(Action.CAN_DELETE_OBJECT);
          actions.add(Action.CAN_GET_OBJECT_PARENTS);
        }
        break;

      case CMIS_DOCUMENT:
        actions.addAll(Arrays
            .asList(Action.CAN_GET_OBJECT_PARENTS, Action.CAN_GET_CONTENT_STREAM,
                Action.CAN_MOVE_OBJECT, Action.CAN_SET_CONTENT_STREAM,
                Action.CAN_DELETE_CONTENT_STREAM, Action.CAN_ADD_OBJECT_TO_FOLDER,
                Action.CAN_REMOVE_OBJECT_FROM_FOLDER, Action.CAN_DELETE_OBJECT,
                Action.CAN_CREATE_RELATIONSHIP, Action.CAN_GET_OBJECT_RELATIONSHIPS
            ));
        // A missing or blank checked-out id allows CAN_CHECK_OUT; any text there allows check-in
        // and cancel instead. The two tests are exact opposites, so exactly one branch applies.
        if (this.properties.getProperties().get(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID) == null
            || !org.springframework.util.StringUtils
            .hasText((String) this.properties.getProperties()
                .get(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID).getFirstValue())) {
          actions.add(Action.CAN_CHECK_OUT);
        }
        if (this.properties.getProperties().get(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID) != null
            && org.springframework.util.StringUtils.hasText(
            (String) this.properties
                .getProperties().get(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID).getFirstValue())) {
          actions.add(Action.CAN_CHECK_IN);
          actions.add(Action.CAN_CANCEL_CHECK_OUT);
        }
        // A null versionable flag counts as not versionable.
        if (objectTypeDefinition.isVersionable() != null && objectTypeDefinition.isVersionable()) {
          actions.add(Action.CAN_GET_ALL_VERSIONS);
        }

        break;

      // Policies keep only the property actions and, with a parent, the folder-parent action.
      case CMIS_POLICY:
        // Empty case
        break;

      case CMIS_RELATIONSHIP:
        actions.addAll(Arrays.asList(Action.CAN_DELETE_OBJECT));
        break;

      // Any other base type, such as CMIS_ITEM or CMIS_SECONDARY, makes initializeProperties fail
      // whenever it builds allowable actions.
      default:
        LOGGER.error(LogEvents.ERROR.CREATE_ALLOWABLE_ACTIONS_UNKNOWN_BASE_TYPE, getBaseTypeId());
        throw new ContentServicesRuntimeException(
            "Encountered an unknown base type: " + getBaseTypeId());
    }

    allowableActions.setAllowableActions(actions);

    return allowableActions;
  }

  @Override
  public Boolean isLatestVersion() {
    return Boolean.valueOf(isLatestVersion);
  }

  @Override
  public boolean isVersionable() {
    // Only documents can be versionable, whatever the type definition says for other base types.
    return this.getBaseTypeId() == BaseTypeId.CMIS_DOCUMENT && this.getObjectTypeDefinition()
        .isVersionable();
  }

  /**
   * Maps the path, version label and latest-version flag from the properties and stores a checksum
   * of the path (combined with the version and repository id) used to detect duplicate paths.
   *
   * @param newPath If not null, we will use this path to regenerate the checksum.
   */
  public void generateUniquePathChecksum(String newPath) {
    // Does nothing before initializeProperties; setPath then changes only the path field.
    if (this.properties != null && this.properties.getProperties() != null) {
      String path;
      if (newPath != null) {
        path = newPath;
      } else {
        // With no newPath the path property has to be in the view, or the lookup throws
        // NullPointerException.
        path = (String) this.properties.getProperties().get(PropertyIds.PATH).getFirstValue();
      }
      String trimmedPath = StringUtils.strip(path);
      // The root hashes only "/" plus the repository id, with no version part, so a repository has
      // one root checksum.
      if ("/".equals(trimmedPath)) {
        uniquePathCheck = DigestUtils.sha256Hex("/" + repositoryId);
      } else {
        // Latest version of "/a/b" in series "s1", repository "r": versionPart becomes "true_s1"
        // and the hash input is "true_s1_/a/br". A non-latest version labelled "1.0" hashes
        // "1.0_s1_/a/br" instead, so old versions don't clash with the current one.
        String versionPart = "true";
        if (this.properties.getProperties().get(PropertyIds.IS_LATEST_VERSION) != null) {
          Boolean isLatestVersion = (Boolean) this.properties.getProperties()
              .get(PropertyIds.IS_LATEST_VERSION).getFirstValue();
          // When this node is not the latest version, we want a unique markup to it's path so it
          // does not conflict with other checksumes.
          if (!isLatestVersion) {
            versionPart = (String) this.properties.getProperties().get(PropertyIds.VERSION_LABEL)
                .getFirstValue();
          }

          // versionSeriesId is refreshed only when the latest-version property exists.
          versionSeriesId = this.properties.getProperties().get(PropertyIds.VERSION_SERIES_ID)
              != null ? (String) this.properties.getProperties()
              .get(PropertyIds.VERSION_SERIES_ID).getFirstValue() : null;
          if (versionSeriesId != null) {
            versionPart += "_" + versionSeriesId;
          }
        }

        uniquePathCheck = DigestUtils
            .sha256Hex(versionPart + "_" + trimmedPath + repositoryId);

      }

      // The field keeps the unstripped path; only the checksum uses the stripped form.
      this.path = path;

      this.versionLabel = this.properties.getProperties().get(PropertyIds.VERSION_LABEL)
          != null ? (String) this.properties.getProperties().get(PropertyIds.VERSION_LABEL)
          .getFirstValue() : null;

      // With no latest-version property the object counts as the latest version.
      this.isLatestVersion = this.properties.getProperties().get(PropertyIds.IS_LATEST_VERSION)
          != null ? this.properties.getProperties().get(PropertyIds.IS_LATEST_VERSION)
          .getFirstValue().toString() : "true";
    }
  }

  public void setUniquePathCheck(String uniquePathCheck) {
    this.uniquePathCheck = uniquePathCheck;
  }

  public ObjectContent getObjectContent() {
    return objectContent;
  }

  public void setObjectContent(ObjectContent objectContent) {
    this.objectContent = objectContent;
  }

  @Override
  public void setRepositoryId(String repositoryId) {
    this.repositoryId = repositoryId;
  }

  @Override
  public String getRepositoryId() {
    return this.repositoryId;
  }

  @Override
  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
    // The checksum is recomputed from the new path, which also refreshes the path, version label
    // and latest-version fields from the typed view.
    generateUniquePathChecksum(path);
  }

  @Override
  public String getVersionLabel() {
    return versionLabel;
  }

  public void setVersionSeriesId(String versionSeriesId) {
    this.versionSeriesId = versionSeriesId;
  }

  public String getObjectTypeId() {
    return objectTypeId;
  }

  public void setObjectTypeId(String objectTypeId) {
    this.objectTypeId = objectTypeId;
  }

  @Override
  public String getVersionSeriesId() {
    return versionSeriesId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RepositoryObjectImpl)) {
      return false;
    }

    RepositoryObjectImpl that = (RepositoryObjectImpl) o;

    // Equality ignores every field except objectId, matching hashCode.
    if (!objectId.equals(that.objectId)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return objectId.hashCode();
  }

  @Override
  public List<ObjectData> getRelationships() {
    return this.relationships;
  }

  @Override
  public void setRelationships(List<? extends ObjectData> relationships) {
    // Unchecked cast: the caller's list is stored as given, not copied.
    this.relationships = (List<ObjectData>) relationships;
  }

  @Override
  public void assertCanDelete() {
    // The lock check runs before the publish check, so a locked and published object fails with
    // the update-conflict error.
    assertNotLocked();
    assertNotPublished();


    // recursively assert that children can be deleted
    for (RepositoryObject child : this.getChildren()) {
      //Passing in false will prevent the allowable actions from being set.
      child.initializeProperties(null, false);
      // Any descendant that fails throws out of the whole walk, so the tree passes only if every
      // node passes.
      child.assertCanDelete();
    }
  }


  private void assertNotPublished() {

    // Only the latest version is checked; the value must be a PublishStates constant name, or
    // valueOf throws IllegalArgumentException.
    PropertyData<?> publishState = this.getProperties().getProperties().get("bb:publishState");
    if (isLatestVersion() && publishState != null && publishState.getFirstValue() != null && !PublishStates.UNPUBLISHED
        .equals(PublishStates.valueOf((String) publishState.getFirstValue()))) {
      throw new ContentItemCannotBeDeletedException("Object has published state");
    }
  }

  @Override
  public void assertNotLocked() {
    // The cast assumes a boolean property; an absent or false flag means unlocked.
    PropertyBoolean isCheckedOut = (PropertyBoolean) this.getProperties()
        .getProperties().get("cmis:isVersionSeriesCheckedOut");
    if (isCheckedOut != null && isCheckedOut.getFirstValue()) {
      LOGGER.error(LogEvents.ERROR.OBJECT_IS_LOCKED, this);
      throw new CmisUpdateConflictException("Cannot modify a locked resource, unlock first");
    }
  }

  /**
   * Prefix test on whole path segments, so "/ab" does not count as under "/a".
   */
  @Override
  public boolean isParent(String parent) {
    String objectPath = this.getPath();
    // Example: "/a/b" is under "/a" because the character after the prefix is '/', under "/a/"
    // through the trailing slash, and under "/a/b" itself through equal length.
    return objectPath.startsWith(parent) && (objectPath.length() == parent.length()
        || parent.endsWith("/") || objectPath.charAt(parent.length()) == '/');
  }

  @Override
  public String toString() {
    return "RepositoryObjectImpl(id=" + this.id + ",objectId=" + this.objectId + ",path=" + this.path + ")";
  }

  @Override
  public boolean hasBeenPublishedBefore() {
    // True once the publish-state property holds any value, whatever that state is and whether or
    // not this is the latest version.
    return getProperties().getProperties().get("bb:publishState") != null && ((PropertyData<?>) getProperties().getProperties().get("bb:publishState")).getValues().size() > 0;
  }

}
