/*
 * Manages the objects of a CMIS-style content repository: it creates, reads, renames, moves and
 * deletes folders and documents, and it creates, clears and deletes whole repositories. Object
 * metadata is kept as property data through ObjectDataDao, and document bytes are kept through
 * ContentStreamDao. Reads load an object by id, path or version, then call initializeProperties
 * before returning it. Writes check the lock, the change token, the name, path uniqueness and the
 * type's content-stream rule, then set property values through CmisMapper, stamp a new
 * modification date and change token, and persist. Each object stores its full path, so a rename
 * or a move also rewrites every descendant's path, listing children through NavigationService; a
 * root folder at "/" must already exist before any folder can be created beneath it.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.PublishAction;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.dao.RepositoryDefinitionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.DomainObjectFactory;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryDefinitionImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.ObjectBuilder;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;
import com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService;
import com.galdalor.portal.contentservices.repository.service.api.NavigationService;
import com.galdalor.portal.contentservices.repository.service.api.ObjectService;
import com.galdalor.portal.contentservices.repository.service.api.RenditionBusinessService;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;
import com.galdalor.portal.contentservices.structuredcontent.stream.StructuredContentStreamProcessor;
import com.galdalor.portal.contentservices.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyString;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state besides the collaborators injected through the setters at the end. getRootObject,
 * createRoot and the map-based createDocument are synchronized on the instance, so the root's
 * check-then-create and a document's path check are serialized with each other.
 */
public class ObjectServiceImpl implements ObjectService {

  private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ObjectServiceImpl.class);
  /**
   * Message of the CmisObjectNotFoundException thrown when the properties of a new document carry
   * no object type id.
   */
  private static final String TYPE_IS_UNKNOWN = "Type is unknown!";
  private RepositoryDefinitionDao repositoryDefinitionDao;
  private ObjectDataDao objectDataDao;
  private ContentStreamDao contentStreamDao;
  private DomainObjectFactory domainObjectFactory;
  private ObjectTypeDefinitionService objectTypeDefinitionService;
  private RenditionBusinessService renditionBusinessService;
  /**
   * Used only to list the direct children of a renamed or moved folder, so that their stored paths
   * can be rewritten.
   */
  private NavigationService navigationService;
  /**
   * Receives MODIFY after a change to an object that was published before, and PUBLISH_TO_LIVE or
   * UNPUBLISH from markAsPublished and markAsUnpublished.
   */
  private PublishStateHelper publishStateHelper;
  /**
   * Unwraps incoming streams for the structured-content document type before they are stored; the
   * inner stream is what gets written.
   */
  private StructuredContentStreamProcessor streamProcessor;

  @Override
  public synchronized RepositoryObject getRootObject(String repositoryId) {
    var root = objectDataDao.findByPath(repositoryId, "/");

    if (root != null) {
      root.initializeProperties(null, true);
    }

    return root;
  }

  @Override
  public synchronized RepositoryObject createRoot(String repositoryId) {
    var root = getRootObject(repositoryId);

    if (root == null) {
      ObjectTypeDefinition folderTypeDefinition =
          objectTypeDefinitionService.getObjectTypeDefinition(BaseTypeId.CMIS_FOLDER.value());

      List<PropertyDefinition> propertyDefinitions =
          objectTypeDefinitionService.getPropertyDefinitionsForType(folderTypeDefinition.getId());

      Map<String, PropertyDefinition> definitionMap =
          CmisMapper.getPropertyDefinitions(propertyDefinitions);

      Map<String, ContentPropertyData> propertiesMap =
          domainObjectFactory.createMandatoryFolderProperties(definitionMap, "--ROOT--", "/");

      Collection<ContentPropertyData> propertyDataList = propertiesMap.values();
      RepositoryObject objectData =
          domainObjectFactory.createObjectData(new HashSet<>(propertyDataList), folderTypeDefinition);

      // The object id exists only once createObjectData has run, so the objectId property is
      // filled in afterwards from the created object.
      ContentPropertyData propertyData = propertiesMap.get("cmis:objectId");
      ((PropertyDataImpl) propertyData).setValue(objectData.getId());

      CmisMapper.setCommonPropertyValues(propertiesMap);

      objectData.setRepositoryId(repositoryId);
      // Persisted only after the id and common values are set, so the stored root never lacks
      // them.
      objectDataDao.create(objectData);

      root = objectData;
    }

    return root;
  }

  @Override
  public void updateContent(
      String repositoryId,
      String objectId,
      Boolean overwriteFlag,
      Holder<String> changeToken,
      ContentStream contentStream,
      boolean needUpdatePublishState) {

    if (contentStream == null) {
      LOGGER.info("Content Stream left unchanged for object: {}", objectId);
      return;
    }

    RepositoryObject objectData = getObjectByObjectId(repositoryId, objectId, null, true);

    Map<String, ContentPropertyData> propertiesData =
        CmisMapper.getPropertiesData(objectData.getPropertyData());

    // The type comes from the stored object rather than the request, so the stored type decides
    // whether content is required or forbidden.
    String objectTypeId = (String) propertiesData.get("cmis:objectTypeId").getFirstValue();
    ObjectTypeDefinition documentType =
        objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);
    assertContentStreamConstraints(contentStream, objectTypeId, documentType.getContentStreamAllowed());

    objectData.assertNotLocked();
    assertNotChanged(objectData, changeToken);

    // Structured-content wrapping is removed here; only the inner stream reaches the content
    // store.
    contentStream =
        streamProcessor.processStructuredContentStream(
                objectData, contentStream, new CsDocumentTypeId[] {CsDocumentTypeId.BB_STRUCTURED_CONTENT})
            .getInnerContentStream();

    // The length property is set from the size the DAO reports after writing, not from the
    // stream's declared length. For example, 2048 bytes written gives cmis:contentStreamLength
    // "2048".
    long size = contentStreamDao.updateContent(objectData, contentStream.getStream());

    CmisMapper.setPropertyValue(propertiesData, "cmis:contentStreamLength", String.valueOf(size));
    CmisMapper.setPropertyValue(propertiesData, "cmis:contentStreamMimeType", contentStream.getMimeType());
    CmisMapper.setPropertyValue(
        propertiesData, "cmis:lastModificationDate", DomainObjectFactory.getCurrentDateTime());
    // A fresh change token makes any client still holding the old one fail assertNotChanged on its
    // next write.
    CmisMapper.setPropertyValue(propertiesData, "cmis:changeToken", DomainObjectFactory.getNewChangeToken());

    // A document that was never published keeps its publish state, and the caller can also opt out
    // through needUpdatePublishState.
    if (needUpdatePublishState && objectData.hasBeenPublishedBefore()) {
      updatePublishState(repositoryId, objectData);
    }

    objectDataDao.update(objectData);
  }

  @Override
  public String getFsRootLocation() {
    return contentStreamDao.getFsRootLocation();
  }

  @Override
  public ObjectData createDocument(
      String repositoryId,
      Properties properties,
      String folderId,
      ContentStream contentStream,
      VersioningState versioningState,
      String objectTypeId) {
    if (properties != null && properties.getProperties() != null) {
      DocumentTypeDefinition typedef =
          (DocumentTypeDefinition)
              objectTypeDefinitionService.getTypeById(objectTypeId).getTypeDefinition();
      // A null isVersionable counts as not versionable.
      boolean versionable = Boolean.TRUE.equals(typedef.isVersionable());
      // A versionable type rejects NONE but accepts null, which addVersioningProperties treats as
      // MAJOR. A non-versionable type accepts only null or NONE. For example, versionable with
      // NONE fails, and non-versionable with MAJOR fails.
      if (versionable && versioningState == VersioningState.NONE
          || !versionable && versioningState != null && versioningState != VersioningState.NONE) {
        LOGGER.error(
            LogEvents.ERROR.DOCUMENT_CREATION_INVALID_VERSIONING_STATE, versioningState, objectTypeId);
        throw new CmisConstraintException(
            "Versioning state " + versioningState + " is invalid for " + objectTypeId);
      }

      // Non-versionable documents get only isLatestVersion = true, with no series id or label.
      if (!versionable) {
        ((PropertiesImpl) properties)
            .addProperty(new PropertyBooleanImpl(PropertyIds.IS_LATEST_VERSION, true));
      } else {
        addVersioningProperties((PropertiesImpl) properties, versioningState);
      }

      // From here on, the type is the one named in the properties. The objectTypeId parameter
      // served only to pick the type definition for the versioning check.
      objectTypeId = ObjectBuilder.getPropertyIdValue(PropertyIds.OBJECT_TYPE_ID, properties);
      if (objectTypeId == null) {
        LOGGER.error(LogEvents.ERROR.OBJECT_UNKNOWN_TYPE_ERROR);
        throw new CmisObjectNotFoundException(TYPE_IS_UNKNOWN);
      } else {
        // A caller-supplied id in cmis:objectId is passed on and replaces the generated one. When
        // it is absent, objectId stays null and the generated id is kept.
        String objectId = null;
        PropertyData<?> objectIdProperty = properties.getProperties().get("cmis:objectId");
        if (objectIdProperty != null) {
          objectId = (String) objectIdProperty.getFirstValue();
        }
        try {
          return createDocument(
              repositoryId, properties.getProperties(), contentStream, folderId, objectId);
        } catch (ContentServiceException cs) {
          LOGGER.error(LogEvents.ERROR.DOCUMENT_CEATION, cs);
          throw new CmisRuntimeException(cs.getMessage(), cs);
        }
      }
    } else {
      // Both a null Properties and a Properties whose map is null land here.
      LOGGER.error(LogEvents.ERROR.OBJECT_PROPERTIES_NOT_SET_ERROR);
      throw new CmisInvalidArgumentException("Properties must be set!");
    }
  }

  /**
   * null or MAJOR yields label "1.0" with both major flags true. Any other state, such as MINOR,
   * yields "0.1" with both major flags false. Each call draws a new random version series id, so
   * every document created this way starts its own series, and it is always marked as the latest
   * version.
   */
  private void addVersioningProperties(PropertiesImpl properties, VersioningState versioningState) {
    boolean isMajorVersion = versioningState == null || versioningState == VersioningState.MAJOR;
    String versionLabel = isMajorVersion ? "1.0" : "0.1";

    properties.addProperty(
        new PropertyStringImpl(PropertyIds.VERSION_SERIES_ID, UUID.randomUUID().toString()));
    properties.addProperty(new PropertyStringImpl(PropertyIds.VERSION_LABEL, versionLabel));
    properties.addProperty(new PropertyBooleanImpl(PropertyIds.IS_LATEST_VERSION, true));
    properties.addProperty(
        new PropertyBooleanImpl(PropertyIds.IS_LATEST_MAJOR_VERSION, isMajorVersion));
    properties.addProperty(new PropertyBooleanImpl(PropertyIds.IS_MAJOR_VERSION, isMajorVersion));
  }

  @Override
  public void updateObject(
      String repositoryId,
      String objectId,
      Map<String, PropertyData<?>> properties,
      ContentStream contentStream) {
    // Runs before the load, so bad input is rejected without touching the DAO.
    CmisMapper.validateInput(objectId, properties);

    RepositoryObject object = getObjectByObjectId(repositoryId, objectId, null, true);
    // The lock is checked here for both branches; updateFolder does not check it again.
    object.assertNotLocked();

    try {
      if (CmisMapper.isDocument(properties)) {
        updateDocument(repositoryId, object, properties, contentStream);
      } else {
        PropertyString nameProperty = (PropertyString) properties.get(PropertyIds.NAME);
        String name = nameProperty != null ? nameProperty.getFirstValue() : null;
        if (StringUtils.isNotBlank(name)) {
          updateFolder(object, name);
        } else {
          LOGGER.debug("Blank or missing Name property while updating folder with id {}", objectId);
        }
      }
    } catch (IOException e) {
      LOGGER.error(LogEvents.ERROR.OBJECT_UPDATE_NOT_FOUND_ERROR, object.getPath(), e);
      throw new ContentServiceException(
          "Repository document could not be updated for path:" + object.getPath(), e);
    }
  }

  @Override
  public RepositoryObject createFolder(
      String repositoryId, Map<String, PropertyData<?>> properties, String parentFolderId) {
    String objectId = null;
    PropertyData<?> objectIdProperty = properties.get("cmis:objectId");
    if (objectIdProperty != null) {
      objectId = (String) objectIdProperty.getFirstValue();
    }
    return createFolder(repositoryId, properties, parentFolderId, objectId);
  }

  @Override
  public RepositoryObject createFolder(
      String repositoryId,
      Map<String, PropertyData<?>> properties,
      String parentFolderId,
      String objectId) {
    PropertyData<?> nameData = properties.get(PropertyIds.NAME);

    if (!isFolderNameValid(nameData)) {
      LOGGER.error(LogEvents.ERROR.FOLDER_CREATION_INVALID_NAME, nameData);
      throw new CmisNameConstraintViolationException("folder name is null or not valid!");
    }

    String folderName = (String) nameData.getFirstValue();

    RepositoryObject parent = null;
    // An empty parentFolderId leaves parent null and fails below with IllegalStateException. A
    // non-empty id that matches nothing fails earlier with CmisObjectNotFoundException from
    // getObjectByObjectId.
    if (StringUtils.isNotEmpty(parentFolderId)) {
      parent = getObjectByObjectId(repositoryId, parentFolderId, null, true);
    }
    if (parent == null) {
      LOGGER.error(LogEvents.ERROR.FOLDER_CREATION_PARENT_MISSING, parentFolderId);
      throw new IllegalStateException(
          "Parent Cannot be null. Root has to be created at the initialization");
    }

    String path;
    // Parent "/" with name "docs" gives "/docs"; parent "/docs" with name "img" gives "/docs/img".
    if ("/".equals(parent.getPath())) {
      path = "/" + folderName;
    } else {
      path = parent.getPath() + (parent.getPath().equals("/") ? folderName : "/" + folderName);
    }

    // Uniqueness is by exact path. getObjectByPath returns null rather than throwing when nothing
    // is found.
    RepositoryObject object = getObjectByPath(repositoryId, path, null, false);
    if (object != null) {
      LOGGER.error(LogEvents.ERROR.CONTENT_CREATION_CONSTRAINT_VIOLATION, path);
      throw new CmisConstraintException("Cannot create folder under the same path");
    }

    ObjectTypeDefinition folderType =
        objectTypeDefinitionService.getObjectTypeDefinition(BaseTypeId.CMIS_FOLDER.value());
    List<PropertyDefinition> propertyDefinitions =
        objectTypeDefinitionService.getPropertyDefinitionsForType(folderType.getId());

    Map<String, PropertyDefinition> definitionMap =
        CmisMapper.getPropertyDefinitions(propertyDefinitions);
    Map<String, ContentPropertyData> propertiesMap =
        domainObjectFactory.createMandatoryFolderProperties(definitionMap, folderName, path);
    RepositoryObject objectData =
        domainObjectFactory.createObjectData(new HashSet<>(propertiesMap.values()), folderType, parent);

    // The caller's values are applied first, then common values, then objectId and parentId. This
    // order keeps the last two from being overwritten by the caller's map.
    CmisMapper.setPropertyValues(properties, propertiesMap);
    CmisMapper.setCommonPropertyValues(propertiesMap);
    CmisMapper.setPropertyValue(propertiesMap, "cmis:objectId", objectData.getId());
    CmisMapper.setPropertyValue(propertiesMap, "cmis:parentId", parent.getId());

    objectData.setRepositoryId(repositoryId);

    // The override is written to the object itself, to its property data and to its CMIS
    // properties view, so all three agree before create.
    if (objectId != null) {
      ((RepositoryObjectImpl) objectData).setObjectId(objectId);
      Map<String, ContentPropertyData> contentProperties =
          CmisMapper.getPropertiesData(objectData.getPropertyData());
      CmisMapper.setPropertyValue(contentProperties, "cmis:objectId", objectId);
      CmisMapper.setProperty(
          objectData.getProperties().getProperties(), PropertyIds.OBJECT_ID, objectId);
    }
    objectDataDao.create(objectData);
    return objectData;
  }

  /**
   * Rejects null data, a null, non-String or empty first value, and any name containing '/', ':'
   * or '\'. Only emptiness is checked, so " " is accepted while "a/b" and "c:d" are not.
   */
  private boolean isFolderNameValid(PropertyData<?> nameData) {
    boolean isEmpty =
        nameData == null
            || nameData.getFirstValue() == null
            || !(nameData.getFirstValue() instanceof String)
            || StringUtils.isEmpty((String) nameData.getFirstValue());

    if (isEmpty) {
      return false;
    }

    String name = (String) nameData.getFirstValue();
    return !name.contains("/") && !name.contains(":") && !name.contains("\\");
  }

  @Override
  public ContentStream getContentStream(
      String repositoryId, String objectId, String streamId, BigInteger offset, BigInteger length)
      throws IOException {
    if (offset == null && length == null) {
      RepositoryObject objectData = getObjectByObjectId(repositoryId, objectId, null, true);
      return getContentStream(objectData);
    } else {
      LOGGER.error(LogEvents.ERROR.GET_CONTENT_STREAM_OFFSET_LENGTH_NOT_SUPPORTED);
      throw new CmisInvalidArgumentException("Offset and Length are not supported!");
    }
  }

  @Override
  public ContentStream getContentStream(RepositoryObject objectData) throws IOException {
    InputStream inputStream = contentStreamDao.getInputStream((RepositoryObjectImpl) objectData);
    if (inputStream != null) {
      return CmisUtils.createContentStream(objectData, inputStream);
    } else {
      LOGGER.error(LogEvents.ERROR.GETTING_DOCUMENT_CONTENT_STREAM, objectData.getPath());
      throw new CmisConstraintException(
          "can't get input stream for document: " + objectData.getPath());
    }
  }

  @Override
  public RepositoryObject getLatestObjectFromVersionSeriesId(
      String repositoryId, String versionSeriesId, Set<String> filters, Boolean includeAllowableActions) {
    RepositoryObject contentObjectData = objectDataDao.findLatestFromVersionSeriesId(versionSeriesId);

    if (contentObjectData == null) {
      LOGGER.debug("Can't get latest from version series id: {}", versionSeriesId);
    } else {
      contentObjectData.initializeProperties(filters, includeAllowableActions);
    }

    return contentObjectData;
  }

  @Override
  public void updateProperties(
      String repositoryId,
      Holder<String> objectId,
      Holder<String> changeToken,
      Properties properties,
      boolean needUpdatePublishState)
      throws ContentServiceException {
    RepositoryObject objectData = getObjectByObjectId(repositoryId, objectId.getValue(), null, true);

    Map<String, PropertyData<?>> updatedProperties = properties.getProperties();

    objectData.assertNotLocked();
    assertNotChanged(objectData, changeToken);

    Map<String, ContentPropertyData> propertiesData =
        CmisMapper.getPropertiesData(objectData.getPropertyData());

    String newPath = null;
    if (updatedProperties.containsKey(PropertyIds.NAME)) {
      PropertyData<?> nameProperty = updatedProperties.get(PropertyIds.NAME);
      // A new name is held to the rule of createFolder, as it becomes the last step of the path; the
      // current name given again, as a revert or an update does, passes.
      if (!isFolderNameValid(nameProperty) && !Objects.equals(nameProperty.getFirstValue(),
          propertiesData.get(PropertyIds.NAME).getFirstValue())) {
        LOGGER.error(LogEvents.ERROR.FOLDER_CREATION_INVALID_NAME, nameProperty);
        throw new CmisNameConstraintViolationException("name is null or not valid!");
      }
      // Only the stored path property is updated here, and only after the descendants have been
      // rewritten; a supplied cmis:path is skipped by the loop below.
      ContentPropertyData pathPropertyData = propertiesData.get(PropertyIds.PATH);

      // The parent is reloaded through getObjectByObjectId so that it comes back initialized with
      // its path.
      RepositoryObject parent =
          getObjectByObjectId(
              repositoryId,
              CmisUtils.getParent(objectData, objectDataDao).getId(),
              null,
              true);
      // A non-String value passes the check above only when it equals the current name; toString
      // turns it into the path segment.
      String name = nameProperty.getFirstValue().toString();
      newPath = retrievePathFromParentFolder(parent, name);
      RepositoryObject objectExistsByPath = getObjectByPath(repositoryId, newPath, null, true);
      // Finding the object itself at the new path is allowed, so giving the current name again
      // causes no conflict.
      if (objectExistsByPath != null && !objectData.getId().equals(objectExistsByPath.getId())) {
        LOGGER.error(LogEvents.ERROR.UPDATED_OBJECT_ALREADY_EXIST, newPath);
        throw new ContentServiceException("Object with the path " + newPath + " already exists");
      }

      // For example, parent "/docs" and name "x" give "/docs/x" as the base for the children; a
      // parent of "/" gives "/x".
      String parentPath = parent.getPath().equals("/") ? parent.getPath() : parent.getPath() + "/";

      setChildrenPaths(
          navigationService.getChildren(
              repositoryId, objectId.getValue(), null, null, false, null, null),
          parentPath + name);
      ((PropertyDataImpl) pathPropertyData).setValue(newPath);
    }

    // cmis:path is derived from the parent and name above, so a value supplied for it is never
    // copied.
    for (Map.Entry<String, PropertyData<?>> entry : updatedProperties.entrySet()) {
      String propertyId = entry.getKey();
      if (!PropertyIds.PATH.equals(propertyId)) {
        PropertyData<?> updatedProperty = entry.getValue();
        ContentPropertyData propertyToBeUpdated = propertiesData.get(propertyId);
        // A property the object does not carry yet is added as new property data, bound to this
        // object and given its definition from the object's detailed type.
        if (propertyToBeUpdated == null || updatedProperty == null) {
          PropertyDataImpl newProp = new PropertyDataImpl(entry.getValue());
          newProp.setObjectData(objectData);
          newProp.setId(entry.getValue().getId());
          String objectTypeId =
              (String) propertiesData.get("cmis:objectTypeId").getFirstValue();
          ObjectTypeDefinition documentType =
              objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);
          newProp.setPropertyDefinition(documentType.getPropertyDefinitionById(entry.getKey()));
          objectData.getPropertyData().add(newProp);
        } else {
          // Existing values are replaced by CmisMapper's string conversion of the supplied value.
          String newValue = CmisMapper.convertValue(updatedProperty);
          ((PropertyDataImpl) propertyToBeUpdated).setValue(newValue);
        }
      }
    }

    // Runs before the date and token are stamped, and only for objects that were published before
    // and when the caller asks for it.
    if (needUpdatePublishState && objectData.hasBeenPublishedBefore()) {
      updatePublishState(repositoryId, objectData);
    }
    CmisMapper.setPropertyValue(
        propertiesData, "cmis:lastModificationDate", DomainObjectFactory.getCurrentDateTime());
    CmisMapper.setPropertyValue(propertiesData, "cmis:changeToken", DomainObjectFactory.getNewChangeToken());

    // newPath is null unless a name was supplied, so the DAO receives a path only on rename.
    objectDataDao.update(objectData, newPath);
  }

  /**
   * Every content or property change is reported as MODIFY; only markAsPublished and
   * markAsUnpublished use other actions.
   */
  private void updatePublishState(String repositoryId, RepositoryObject objectData) {
    publishStateHelper.updatePublishState(repositoryId, objectData, PublishAction.MODIFY);
  }

  @Override
  public RepositoryObject getObjectByPath(
      String repositoryId, String path, Set<String> filters, Boolean includeAllowableActions) {
    if ("/".equals(path)) {
      return getRootObject(repositoryId);
    }

    RepositoryObject objectByPath = objectDataDao.findByPath(repositoryId, path);

    if (objectByPath == null) {
      LOGGER.debug("Can't get object with path: {}", path);
    } else {
      objectByPath.initializeProperties(filters, includeAllowableActions);
    }

    return objectByPath;
  }

  @Override
  public List<RepositoryObject> getRepositoryContent(String repositoryId) {
    List<RepositoryObject> content = objectDataDao.findAll(repositoryId);

    for (RepositoryObject object : content) {
      object.initializeProperties(null, true);
    }

    return content;
  }

  @Override
  public RepositoryObject getObjectByPathAtVersion(
      String repositoryId,
      String path,
      String versionLabel,
      Set<String> filters,
      Boolean includeAllowableActions) {
    repositoryDefinitionDao.getByRepositoryId(repositoryId);

    RepositoryObject objectByPath =
        objectDataDao.findByPathAtVersion(repositoryId, path, versionLabel);

    if (objectByPath == null) {
      LOGGER.debug("Can't get object with path: {} and version {}", path, versionLabel);
    } else {
      objectByPath.initializeProperties(filters, includeAllowableActions);
    }

    return objectByPath;
  }

  @Override
  public void moveObject(String repositoryId, String objectId, String toFolderId)
      throws ContentServiceException {
    RepositoryObject objectToBeMoved = getObjectByObjectId(repositoryId, objectId, null, true);
    RepositoryObject destObject = getObjectByObjectId(repositoryId, toFolderId, null, true);

    objectToBeMoved.assertNotLocked();

    // The root's path already ends in "/", so no separator is added. Moving "report" to the root
    // gives "/report"; moving it to "/docs" gives "/docs/report".
    String objectPath =
        destObject.isRoot() ? objectToBeMoved.getName() : "/" + objectToBeMoved.getName();
    String newPath = destObject.getPath() + objectPath;
    RepositoryObject objectExists = getObjectByPath(repositoryId, newPath, null, true);
    if (objectExists != null) {
      LOGGER.error(LogEvents.ERROR.MOVED_OBJECT_ALREADY_EXIST, newPath);
      throw new ContentServiceException("Object with the path " + newPath + " already exists");
    }

    // Both sides of the relation are set: the moved object gets a new parent, and the destination
    // lists the moved object among its children.
    destObject.addChildren(objectToBeMoved);
    objectToBeMoved.setParent(destObject);
    CmisMapper.setPath(newPath, objectToBeMoved.getPropertyData());
    ((RepositoryObjectImpl) objectToBeMoved).setPath(newPath);
    Map<String, ContentPropertyData> objectToBeMovedProperties =
        CmisMapper.getPropertiesData(objectToBeMoved.getPropertyData());
    ContentPropertyData parentIdProperty = objectToBeMovedProperties.get(PropertyIds.PARENT_ID);
    ((PropertyDataImpl) parentIdProperty).setValue(destObject.getId());

    // Children are listed by the moved object's id and given paths under newPath, recursing into
    // subfolders.
    setChildrenPaths(
        navigationService.getChildren(
            repositoryId, objectToBeMoved.getId(), null, null, false, null, null),
        newPath);

    CmisMapper.setPropertyValue(objectToBeMovedProperties, "cmis:lastModificationDate", DomainObjectFactory.getCurrentDateTime());
    CmisMapper.setPropertyValue(objectToBeMovedProperties, "cmis:changeToken", DomainObjectFactory.getNewChangeToken());

    if (objectToBeMoved.hasBeenPublishedBefore()) {
      updatePublishState(repositoryId, objectToBeMoved);
    }

    // Only the destination is passed to the DAO update.
    objectDataDao.update(destObject);
  }

  @Override
  public void deleteObject(String repositoryId, RepositoryObject objectData, Boolean allVersions) {
    if (objectData.getObjectTypeDefinition().isVersionable() != null
        && objectData.getObjectTypeDefinition().isVersionable()) {
      // A versionable object can only be deleted together with its whole version series. A null
      // allVersions counts as true.
      if (Boolean.FALSE.equals(allVersions)) {
        LOGGER.error(LogEvents.ERROR.SINGLE_VERSION_DELETE);
        throw new CmisNotSupportedException("Deleting only a single version is not supported!");
      }

      String versionSeriesId =
          (String)
              objectData
                  .getProperties()
                  .getProperties()
                  .get(PropertyIds.VERSION_SERIES_ID)
                  .getFirstValue();
      // The series id from the object's own properties selects all versions in this repository,
      // including the one passed in.
      List<RepositoryObject> allVersionsToDelete =
          objectDataDao.findByVersionSeriesId(repositoryId, versionSeriesId);

      for (RepositoryObject version : allVersionsToDelete) {
        // Each loaded version has its properties initialized, with no filter and no allowable
        // actions, before it is deleted like a single object.
        version.initializeProperties(null, false);
        deleteSingleObject(version);
      }
    } else {
      deleteSingleObject(objectData);
    }
  }

  /**
   * For a document, the stored bytes are removed first. A failure there is only logged, so the
   * metadata is still deleted. The object is then dropped from its parent's children and deleted
   * through the DAO.
   */
  private void deleteSingleObject(RepositoryObject objectData) {
    boolean isDocument = CmisMapper.isDocument(objectData);
    if (isDocument) {
      try {
        contentStreamDao.delete((RepositoryObjectImpl) objectData);
      } catch (IOException e) {
        LOGGER.error(LogEvents.ERROR.CONTENT_STREAM_DELETION_ERROR, objectData.getName(), e);
      }
    }
    removeSelfFromParent(objectData);
    objectDataDao.delete(objectData);
  }

  /**
   * An object without a parent, such as the root, is left as is.
   */
  private void removeSelfFromParent(RepositoryObject objectData) {
    RepositoryObject parent = CmisUtils.getParent(objectData, objectDataDao);
    if (parent != null) {
      parent.getChildren().remove(objectData);
    }
  }

  @Override
  public InputStream getInputStream(RepositoryObject document) throws IOException {
    return contentStreamDao.getInputStream((RepositoryObjectImpl) document);
  }

  @Override
  public synchronized RepositoryObject createDocument(
      String repositoryId,
      Map<String, PropertyData<?>> properties,
      ContentStream content,
      String parentFolderId,
      String objectId) {

    String name = (String) properties.get(PropertyIds.NAME).getFirstValue();
    String objectTypeId =
        (String) properties.get(PropertyIds.OBJECT_TYPE_ID).getFirstValue();

    ObjectTypeDefinition documentType =
        objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);
    // An unknown type id fails with CmisRuntimeException before any lookup of the parent.
    if (documentType == null) {
      LOGGER.error(LogEvents.ERROR.CREATE_DOCUMENT_INVALID_TYPE, objectTypeId);
      throw new CmisRuntimeException("Invalid object type: " + objectTypeId);
    }

    // Content rules are checked before the parent lookup, so a forbidden or missing stream fails
    // even when the parent is also wrong.
    assertContentStreamConstraints(content, objectTypeId, documentType.getContentStreamAllowed());

    RepositoryObject parent = getObjectByObjectId(repositoryId, parentFolderId, null, true);

    // For example, parent "/docs" with name "a.txt" gives "/docs/a.txt", and the root with that
    // name gives "/a.txt".
    String path = retrievePathFromParentFolder(parent, name);

    RepositoryObject object = getObjectByPath(repositoryId, path, null, false);
    if (object != null) {
      LOGGER.error(
          LogEvents.ERROR.CONTENT_CREATION_CONSTRAINT_VIOLATION, path);
      throw new CmisConstraintException("Cannot create content under the same path");
    }

    // The type's own definitions plus those of its immediate parent type are merged; definitions
    // further up the hierarchy are not added here.
    List<PropertyDefinition> allPropertyDefinitions =
        new ArrayList<>(documentType.getContentPropertyDefinitions());
    if (documentType.getParent() != null) {
      Collection<PropertyDefinition> parentPropertyDefs =
          documentType.getParent().getContentPropertyDefinitions();
      if (parentPropertyDefs != null && !parentPropertyDefs.isEmpty()) {
        allPropertyDefinitions.addAll(parentPropertyDefs);
      }
    }

    Map<String, PropertyDefinition> documentDefinitionMap =
        CmisMapper.getPropertyDefinitions(allPropertyDefinitions);

    Map<String, ContentPropertyData> propertiesMap =
        domainObjectFactory.createMandatoryDocumentProperties(documentDefinitionMap);

    // Without content, the MIME type stays empty and the length stays 0.
    String docMimeType = "";
    long docContentStreamLength = 0L;
    if (content != null) {
      docMimeType = content.getMimeType();
      // The stream's declared length is stored as is, whereas updateContent stores the number of
      // bytes actually written.
      docContentStreamLength = content.getLength();
    }

    // The caller's values go in first, then common values. The path, file name, length, MIME type,
    // latest-version flag, base type and parentId are then forced, overriding anything the caller
    // sent for them.
    CmisMapper.setPropertyValues(properties, propertiesMap);
    CmisMapper.setCommonPropertyValues(propertiesMap);
    CmisMapper.setPropertyValue(propertiesMap, "cmis:path", path);

    // The default UNPUBLISHED is set only when the mandatory map holds no publish-state entry at
    // all.
    if (propertiesMap.get("bb:publishState") == null) {
      CmisMapper.setPropertyValue(
          propertiesMap, "bb:publishState", PublishStates.UNPUBLISHED.toString());
    }

    CmisMapper.setPropertyValue(propertiesMap, "cmis:contentStreamFileName", name);
    CmisMapper.setPropertyValue(
        propertiesMap, "cmis:contentStreamLength", String.valueOf(docContentStreamLength));
    CmisMapper.setPropertyValue(propertiesMap, "cmis:contentStreamMimeType", docMimeType);
    CmisMapper.setPropertyValue(propertiesMap, PropertyIds.IS_LATEST_VERSION, String.valueOf(true));
    CmisMapper.setPropertyValue(
        propertiesMap, PropertyIds.BASE_TYPE_ID, BaseTypeId.CMIS_DOCUMENT.value());
    if (parent != null) {
      CmisMapper.setPropertyValue(propertiesMap, PropertyIds.PARENT_ID, parent.getId());
    }

    RepositoryObject document =
        domainObjectFactory.createObjectData(
            new HashSet<>(propertiesMap.values()), documentType, parent);

    // The id exists only after createObjectData, so the objectId property is set afterwards, as
    // for the root.
    CmisMapper.setPropertyValue(propertiesMap, PropertyIds.OBJECT_ID, document.getId());
    document.setRepositoryId(repositoryId);

    if (objectId != null) {
      ((RepositoryObjectImpl) document).setObjectId(objectId);
      Map<String, ContentPropertyData> contentProperties =
          CmisMapper.getPropertiesData(document.getPropertyData());
      CmisMapper.setPropertyValue(contentProperties, PropertyIds.OBJECT_ID, objectId);
      CmisMapper.setProperty(
          document.getProperties().getProperties(), PropertyIds.OBJECT_ID, objectId);
    }
    // The document is persisted before its content is written.
    objectDataDao.create(document);
    if (content != null) {
      // Structured-content unwrapping happens only when no explicit object id was supplied; with a
      // given id, the stream is stored as received.
      if (StringUtils.isBlank(objectId)) {
        content =
            streamProcessor.processStructuredContentStream(
                    document, content, new CsDocumentTypeId[] {CsDocumentTypeId.BB_STRUCTURED_CONTENT})
                .getInnerContentStream();
      }
      contentStreamDao.createContent((RepositoryObjectImpl) document, content);
    }

    return document;
  }

  @Override
  public void changeObjectId(final RepositoryObject object, final String objectId) {
    String fsRootLocation = getFsRootLocation();
    String previousObjectId = object.getId();
    File existingFile = new File(fsRootLocation + PathUtil.getFilesystemPath(object));
    ((RepositoryObjectImpl) object).setObjectId(objectId);
    File newFile = new File(fsRootLocation + PathUtil.getFilesystemPath(object));
    // The file is copied and then the original deleted, never moved. If the copy fails, the
    // IOException is logged, the id change is undone and the error is rethrown.
    if (existingFile.exists() && !existingFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
      try {
        FileUtils.copyFile(existingFile, newFile);
        boolean isDelete = FileUtils.deleteQuietly(existingFile);
        // forceDelete throws IOException if the file still cannot be removed, and that exception
        // lands in the catch below, which undoes the id change.
        if (!isDelete) {
          LOGGER.error(LogEvents.ERROR.CONTENT_STREAM_DELETION_ERROR, existingFile.getAbsolutePath());
          FileUtils.forceDelete(existingFile);
        }
      } catch (IOException e) {
        LOGGER.error(LogEvents.ERROR.OBJECT_UPDATE_NOT_FOUND_ERROR, existingFile.getAbsolutePath());
        ((RepositoryObjectImpl) object).setObjectId(previousObjectId);
        throw new CmisRuntimeException(
            "Content could not be relocated for object: " + previousObjectId, e);
      }
    }
    // The new id is written to the property data and to the CMIS properties view, so both match
    // the object.
    Map<String, ContentPropertyData> contentProperties =
        CmisMapper.getPropertiesData(object.getPropertyData());
    CmisMapper.setPropertyValue(contentProperties, PropertyIds.OBJECT_ID, objectId);
    CmisMapper.setProperty(
        object.getProperties().getProperties(), PropertyIds.OBJECT_ID, objectId);
  }

  /**
   * REQUIRED rejects a null stream or one of length 0. NOTALLOWED rejects a non-null stream of
   * positive length. Any other setting accepts everything. For example, NOTALLOWED with a
   * zero-length stream passes, and under REQUIRED a negative length also passes, since only 0
   * counts as empty.
   */
  private void assertContentStreamConstraints(
      ContentStream content, String objectTypeId, ContentStreamAllowed contentStreamAllowed) {

    boolean isContentRequired = contentStreamAllowed == ContentStreamAllowed.REQUIRED;
    if (isContentRequired && (content == null || content.getLength() == 0)) {
      LOGGER.error(LogEvents.ERROR.CONTENT_STREAM_CANT_BE_NULL);
      throw new CmisConstraintException("ContentStream must not be null for type " + objectTypeId);
    }

    boolean isContentNotAllowed = contentStreamAllowed == ContentStreamAllowed.NOTALLOWED;
    if (isContentNotAllowed && content != null && content.getLength() > 0) {
      LOGGER.error(LogEvents.ERROR.CONTENT_STREAM_NOT_ALLOWED);
      throw new CmisStreamNotSupportedException(
          "ContentStream not supported by type " + objectTypeId);
    }
  }

  @Override
  public Boolean isObjectExistByPath(String repositoryId, String path) {
    RepositoryObject objectByPath = objectDataDao.findByPath(repositoryId, path);
    return objectByPath != null;
  }

  @Override
  public void createRepository(CmisRepositoryType repository) {
    RepositoryDefinition repositoryDefinition = new RepositoryDefinitionImpl();
    repositoryDefinition.setName(repository.getName());
    repositoryDefinition.setDescription(repository.getDescription());
    repositoryDefinition.setProductName(repository.getProductName());
    repositoryDefinition.setVendorName(repository.getVendorName());
    repositoryDefinition.setProductVersion(repository.getProductVersion());
    repositoryDefinition.setCmisVersionSupported(repository.getCmisVersionSupported());
    repositoryDefinition.setRepositoryId(repository.getRepositoryId());
    repositoryDefinitionDao.createRepositoryDefinition(repositoryDefinition);
  }

  @Override
  public RepositoryDefinition getRepositoryDefinition(String repositoryId) {
    return repositoryDefinitionDao.getByRepositoryId(repositoryId);
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public List<RepositoryDefinition> getRepositoriesDefinitions() {
    return repositoryDefinitionDao.findAll();
  }

  @Override
  public void deleteRepositoryObject(RepositoryDefinition repositoryDefinition) throws IOException {
    objectDataDao.deleteRepositoryObject(repositoryDefinition);
  }

  @Override
  public void markAsPublished(String repositoryId, RepositoryObject repositoryObject) {
    publishStateHelper.updatePublishState(
        repositoryId, repositoryObject, PublishAction.PUBLISH_TO_LIVE);
  }

  @Override
  public void markAsUnpublished(String repositoryId, RepositoryObject repositoryObject) {
    publishStateHelper.updatePublishState(repositoryId, repositoryObject, PublishAction.UNPUBLISH);
  }

  @Override
  public void deleteRepository(String repositoryId) throws IOException {
    RepositoryObjectImpl objectData =
        (RepositoryObjectImpl) this.getRootObject(repositoryId);
    RepositoryDefinition repositoryDefinition =
        repositoryDefinitionDao.getByRepositoryId(repositoryId);
    deleteRepositoryObject(repositoryDefinition);
    repositoryDefinitionDao.delete(repositoryDefinition);
    if (objectData != null) {
      contentStreamDao.delete(objectData);
    }
  }

  @Override
  public void clearRepository(String repositoryId) throws IOException {
    RepositoryDefinition repositoryDefinition =
        repositoryDefinitionDao.getByRepositoryId(repositoryId);
    if (repositoryDefinition == null) {
      throw new RepositoryNotFoundException(repositoryId);
    }

    RepositoryObjectImpl objectData =
        (RepositoryObjectImpl) this.getRootObject(repositoryId);
    deleteRepositoryObject(repositoryDefinition);
    if (objectData != null) {
      contentStreamDao.delete(objectData);
    }
    this.createRoot(repositoryId);
  }

  @Override
  public boolean isRepositoryExists(String repositoryId) {
    return repositoryDefinitionDao.getByRepositoryId(repositoryId) != null;
  }

  @Override
  public RepositoryObject getObjectByObjectId(
      String repositoryId, String objectId, Set<String> filters, Boolean includeAllowableActions) {
    if ("/".equals(objectId)) {
      return getRootObject(repositoryId);
    }
    var objectData = objectDataDao.getObjectByObjectId(repositoryId, objectId);
    if (objectData == null) {
      LOGGER.debug("No repository object found with id {}. Throwing exception.", objectId);
      throw new CmisObjectNotFoundException(
          "Repository object with ID " + objectId + "not found in repository " + repositoryId);
    }
    objectData.initializeProperties(filters, includeAllowableActions);
    return objectData;
  }

  @Override
  public boolean isObjectExists(String objectId, String repositoryId) {
    return objectDataDao.isObjectExists(objectId, repositoryId);
  }

  @Override
  public RepositoryObject getObjectVersion(
      String repositoryId,
      String versionSeriesId,
      String version,
      Set<String> filters,
      Boolean includeAllowableActions) {
    RepositoryObject objectData = objectDataDao.getObjectVersion(repositoryId, versionSeriesId, version);
    if (objectData == null) {
      LOGGER.error(LogEvents.ERROR.GETTING_OBJECT_BY_SERIES_VERSION_ID_AND_VERSION_NOT_FOUND, version);
      throw new CmisObjectNotFoundException(
          "Object Not found for given version " + versionSeriesId);
    } else {
      objectData.initializeProperties(filters, includeAllowableActions);
      return objectData;
    }
  }

  @Override
  public RepositoryObject getParent(
      RepositoryObject object, Set<String> filters, Boolean includeAllowableActions) {
    RepositoryObject reference =
        objectDataDao.getObjectByObjectId(object.getRepositoryId(), object.getId());
    RepositoryObject parent = CmisUtils.getParent(reference, objectDataDao);
    parent.initializeProperties(filters, includeAllowableActions);
    return parent;
  }

  /**
   * Rejects the write only when both the stored token and the supplied token are present and
   * differ. A null holder, a null value or an object without a token passes. For example, stored
   * "5" and supplied "4" conflict, while a null supplied token passes; updateDocument relies on
   * this by passing null.
   */
  public void assertNotChanged(RepositoryObject objectToBeChanged, Holder<String> changeToken) {
    PropertyString objectChangeToken =
        (PropertyString)
            objectToBeChanged
                .getProperties()
                .getProperties()
                .get(PropertyIds.CHANGE_TOKEN);
    if (objectChangeToken != null
        && objectChangeToken.getFirstValue() != null
        && changeToken != null
        && changeToken.getValue() != null
        && !changeToken.getValue().equals(objectChangeToken.getFirstValue())) {
      LOGGER.error(
          LogEvents.ERROR.CHANGE_TOKEN_OUT_OF_DATE,
          changeToken,
          objectToBeChanged.getName());
      throw new CmisUpdateConflictException("Change token is out of date");
    }
  }

  /**
   * Adds a separator only when the parent path lacks a trailing one: "/docs" with "a" gives
   * "/docs/a", and "/" with "a" gives "/a".
   */
  private String retrievePathFromParentFolder(RepositoryObject parent, String name) {
    String parentPath = parent.getPath();

    if (!parentPath.endsWith("/")) {
      return parentPath + "/" + name;
    }
    return parentPath + name;
  }

  /**
   * Depth first: each child gets parentPath + "/" + its name, and recursion continues below every
   * child that is not a document. For example, base "/a/b" gives child "c" the path "/a/b/c" and
   * its child "d" the path "/a/b/c/d". Children are fetched by id, so their old stored paths are
   * never consulted.
   */
  private void setChildrenPaths(Collection<RepositoryObject> children, String parentPath) {
    for (RepositoryObject child : children) {
      String newPath = parentPath + "/" + child.getName();
      CmisMapper.setPath(newPath, child.getPropertyData());
      ((RepositoryObjectImpl) child).setPath(newPath);

      if (!CmisMapper.isDocument(child.getProperties().getProperties())) {
        setChildrenPaths(
            navigationService.getChildren(
                child.getRepositoryId(), child.getId(), null, null, false, null, null),
            newPath);
      }
    }
  }

  /**
   * Does nothing when the name is unchanged. Otherwise it rejects a clash at the new path, sets
   * the name and path, rewrites descendants, then saves with the new path.
   */
  private void updateFolder(RepositoryObject object, String newName) throws IOException {
    if (!object.getName().equals(newName)) {
      RepositoryObject parent = getParent(object, null, true);
      // A parent of "/" gives "/name"; a parent of "/docs" gives "/docs/name".
      String path = parent.getPath().equals("/") ? parent.getPath() : parent.getPath() + "/";
      String newPath = path + newName;
      if (getObjectByPath(object.getRepositoryId(), newPath, null, false) != null) {
        LOGGER.error(LogEvents.ERROR.UPDATED_OBJECT_ALREADY_EXIST, newPath);
        throw new CmisConstraintException("Object with the path " + newPath + " already exists");
      }
      CmisMapper.setName(newName, object.getPropertyData());
      CmisMapper.setPath(newPath, object.getPropertyData());
      ((RepositoryObjectImpl) object).setPath(newPath);

      setChildrenPaths(
          navigationService.getChildren(
              object.getRepositoryId(), object.getId(), null, null, false, null, null),
          newPath);
      objectDataDao.update(object, newPath);
    }
  }

  /**
   * Properties go through updateProperties with a null change token, so no token check takes
   * place, and with the publish update enabled. The content branch then stamps its own date and
   * token and saves again.
   */
  private void updateDocument(
      String repositoryId,
      RepositoryObject object,
      Map<String, PropertyData<?>> properties,
      ContentStream contentStream)
      throws IOException {

    updateProperties(
        repositoryId,
        new Holder<>(object.getId()),
        null,
        new PropertiesImpl(properties.values()),
        true);

    if (contentStream == null) {
      LOGGER.info("Content Stream left unchanged for object: {}", object.getId());
      return;
    }

    // The type is read from the supplied properties, not from the stored object, unlike
    // updateContent.
    String objectTypeId =
        (String) properties.get(PropertyIds.OBJECT_TYPE_ID).getFirstValue();

    ObjectTypeDefinition documentType =
        objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);
    assertContentStreamConstraints(contentStream, objectTypeId, documentType.getContentStreamAllowed());

    contentStream =
        streamProcessor.processStructuredContentStream(
                object, contentStream, new CsDocumentTypeId[] {CsDocumentTypeId.BB_STRUCTURED_CONTENT})
            .getInnerContentStream();

    // As in updateContent, the stored length is the byte count the DAO reports.
    long size = contentStreamDao.updateContent(object, contentStream.getStream());

    Map<String, ContentPropertyData> propertiesData =
        CmisMapper.getPropertiesData(object.getPropertyData());
    CmisMapper.setPropertyValue(propertiesData, "cmis:contentStreamLength", String.valueOf(size));
    CmisMapper.setPropertyValue(propertiesData, "cmis:contentStreamMimeType", contentStream.getMimeType());
    CmisMapper.setPropertyValue(
        propertiesData, "cmis:lastModificationDate", DomainObjectFactory.getCurrentDateTime());
    CmisMapper.setPropertyValue(propertiesData, "cmis:changeToken", DomainObjectFactory.getNewChangeToken());
    objectDataDao.update(object);
  }

  @Override
  public String getRootFolderPath() {
    return "/";
  }

  @Override
  public ObjectTypeDefinitionService getObjectTypeDefinitionService() {
    return objectTypeDefinitionService;
  }

  /**
   * Collaborators are wired only through these setters; none of them is checked for null.
   */
  public void setContentStreamDao(ContentStreamDao contentStreamDao) {
    this.contentStreamDao = contentStreamDao;
  }

  public void setObjectDataDao(ObjectDataDao objectDataDao) {
    this.objectDataDao = objectDataDao;
  }

  public void setDomainObjectFactory(DomainObjectFactory domainObjectFactory) {
    this.domainObjectFactory = domainObjectFactory;
  }

  public void setObjectTypeDefinitionService(
      ObjectTypeDefinitionService objectTypeDefinitionService) {
    this.objectTypeDefinitionService = objectTypeDefinitionService;
  }

  public void setRenditionBusinessService(RenditionBusinessService renditionBusinessService) {
    this.renditionBusinessService = renditionBusinessService;
  }

  public void setNavigationService(NavigationService navigationService) {
    this.navigationService = navigationService;
  }

  public void setRepositoryDefinitionDao(RepositoryDefinitionDao repositoryDefinitionDao) {
    this.repositoryDefinitionDao = repositoryDefinitionDao;
  }

  public void setPublishStateHelper(PublishStateHelper publishStateHelper) {
    this.publishStateHelper = publishStateHelper;
  }

  public void setStructuredContentStreamProcessor(
      StructuredContentStreamProcessor structuredContentStreamProcessor) {
    this.streamProcessor = structuredContentStreamProcessor;
  }
}
