/*
 * Creates, reads, updates, moves and deletes repository objects (the root, folders and documents)
 * in a CMIS-style model. Reads go through ObjectDataDao and then call initializeProperties so the
 * property data is loaded before the object is returned. Writes build or change
 * ContentPropertyData maps through CmisMapper and persist them with objectDataDao, while content
 * bytes go through ContentStreamDao. Renames and moves rewrite the stored path of each descendant
 * that NavigationService lists. Most updates first check the lock and the change token, and
 * afterwards set a new change token and modification date; every collaborator is injected by a
 * setter and must be set before use.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyString;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.VersioningState;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.configuration.CmisConfiguration;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.model.ContentHolder;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.PublishAction;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.DomainObjectFactory;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.ObjectTypeDefinitionImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDataImpl;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;
import com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService;
import com.galdalor.portal.contentservices.repository.service.api.NavigationService;
import com.galdalor.portal.contentservices.repository.service.api.ObjectService;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;
import com.galdalor.portal.contentservices.structuredcontent.stream.StructuredContentStreamProcessor;
import com.galdalor.portal.contentservices.util.FilterUtil;
import com.galdalor.portal.contentservices.util.PathUtil;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles CMIS requests regarding objects.
 */
public class ObjectServiceImpl implements ObjectService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectServiceImpl.class);

    /**
     * Thrown as the not-found message when the incoming properties carry no cmis:objectTypeId
     * value.
     */
    private static final String TYPE_IS_UNKNOWN = "Type is unknown!";
    private ObjectDataDao objectDataDao;
    private ContentStreamDao contentStreamDao;
    private DomainObjectFactory domainObjectFactory;
    private ObjectTypeDefinitionService objectTypeDefinitionService;
    private NavigationService navigationService;
    /**
     * Moves an object's publish state for the MODIFY, PUBLISH_TO_LIVE and UNPUBLISH actions.
     */
    private PublishStateHelper publishStateHelper;
    /**
     * Wraps incoming content before it is stored; what gets stored is the inner stream this
     * processor returns, not the caller's stream.
     */
    private StructuredContentStreamProcessor streamProcessor;
    /**
     * Read in getPublishedNonGeneratedContent, where it supplies the path pattern of generated
     * content.
     */
    private CmisConfiguration cmisConfiguration;
    /**
     * Base directory that changeObjectId resolves content files against when it moves a file to a
     * new object id.
     */
    private String fsRootLocation;

    /**
     * Looks up the object at path "/" and loads its properties with no filter and with allowable
     * actions. It returns null when the repository has no root yet, and createRoot relies on that
     * null.
     */
    @Override
    public synchronized RepositoryObject getRootObject(String repositoryId) {
        RepositoryObject root = objectDataDao.findByPath(repositoryId, "/");
        if (root != null) {
            root.initializeProperties(null, true);
        }
        return root;
    }

    /**
     * Returns the existing root if there is one; otherwise it builds a base folder named
     * "--ROOT--" at path "/". Both this method and getRootObject lock the same instance, so two
     * concurrent calls on one instance cannot both see a missing root and create two.
     */
    @Override
    public synchronized RepositoryObject createRoot(String repositoryId) {
        RepositoryObject root = getRootObject(repositoryId);
        if (root == null) {
            // retrieve the folder type definition
            ObjectTypeDefinition folderTypeDefinition = objectTypeDefinitionService.getObjectTypeDefinition(BaseTypeId.CMIS_FOLDER.value());
            // retrieve the folder properties
            List<PropertyDefinition> propertyDefinitions =
                objectTypeDefinitionService.getPropertyDefinitionsForType(folderTypeDefinition.getId());
            Map<String, PropertyDefinition> definitionMap = CmisMapper.getPropertyDefinitions(propertyDefinitions);
            // construct the properties collection and add mandatory folder properties
            Map<String, ContentPropertyData> propertiesMap =
                domainObjectFactory.createMandatoryFolderProperties(definitionMap, "--ROOT--", "/");
            // create the object data
            Collection<ContentPropertyData> propertyDataList = propertiesMap.values();
            // The folder object is created from the mandatory properties alone; caller properties
            // play no part for the root.
            RepositoryObject objectData =
                domainObjectFactory.createObjectData(new HashSet<>(propertyDataList), folderTypeDefinition);
            // The id exists only once createObjectData has run, so the cmis:objectId property
            // built before it is filled in afterwards. The cast assumes the factory produces
            // PropertyDataImpl instances.
            ContentPropertyData propertyData = propertiesMap.get("cmis:objectId");
            ((PropertyDataImpl) propertyData).setValue(objectData.getId());
            // set the common property values
            CmisMapper.setCommonPropertyValues(propertiesMap);
            // Set before create so that later findByPath(repositoryId, "/") calls find this root.
            objectData.setRepositoryId(repositoryId);
            // persist the object data
            objectDataDao.create(objectData);
            root = objectData;
        }
        return root;
    }

    /**
     * Replaces the content of an existing document. A null stream returns at once, with no lock,
     * token or type checks and no change to metadata. Otherwise the order is: load, check the
     * stream against the type, check the lock and the token, process and store the bytes, update
     * the length, mime type, date and token, optionally move the publish state, refresh the image
     * dimensions, and persist.
     */
    @Override
    public void updateContent(String repositoryId, String objectId, Holder<String> changeToken, ContentStream newContentStream,
        boolean needUpdatePublishState) {

        if (newContentStream == null) {
            LOGGER.info("Content Stream left unchanged for object: {}", objectId);
            return;
        }

        RepositoryObject objectData = this.getObjectByObjectId(repositoryId, objectId, null, true);

        // retrieve the properties collection
        Map<String, ContentPropertyData> propertiesData = CmisMapper.getPropertiesData(objectData.getPropertyData());
        // The type is read from the object's stored properties, not from anything the caller
        // sends.
        String objectTypeId = (String) propertiesData.get("cmis:objectTypeId").getFirstValue();
        ObjectTypeDefinition documentType = objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);

        // assert constraints (input stream)
        assertContentStreamConstraints(newContentStream, objectTypeId, documentType.getContentStreamAllowed());

        // assert not locked and not changed in the meantime
        objectData.assertNotLocked();
        // Runs before anything is written, so a caller holding a stale token changes nothing and
        // gets CmisUpdateConflictException.
        assertNotChanged(objectData, changeToken);

        // The processor is always given the BB_STRUCTURED_CONTENT type id here. The length and
        // mime type recorded below come from its inner stream, with the size as returned by the
        // DAO, e.g. 2048 bytes stored as "2048".
        ContentStream contentStream = streamProcessor.processStructuredContentStream(objectData, newContentStream, CsDocumentTypeId.BB_STRUCTURED_CONTENT)
            .getInnerContentStream();

        // persist the content stream
        long size = contentStreamDao.updateContent(objectData, contentStream);
        // set the changed properties
        CmisMapper.setPropertyValue(propertiesData, "cmis:contentStreamLength", String.valueOf(size));
        CmisMapper.setPropertyValue(propertiesData, "cmis:contentStreamMimeType", contentStream.getMimeType());
        CmisMapper.setPropertyValue(propertiesData, "cmis:lastModificationDate", DomainObjectFactory.getCurrentDateTime());
        // A fresh token means any client still holding the previous one is rejected on its next
        // guarded update.
        CmisMapper.setPropertyValue(propertiesData, "cmis:changeToken", DomainObjectFactory.getNewChangeToken());

        // The publish state changes only when the caller asks for it and the object was published
        // before; a never-published object stays as it is.
        if (needUpdatePublishState && objectData.hasBeenPublishedBefore()) {
            // set the published state
            updatePublishState(repositoryId, objectData);
        }

        // Returns early for types other than the image type; for images it reads the stored bytes
        // back and may persist the object itself.
        updateImageDimension(objectData);

        // persist the object data
        objectDataDao.update(objectData);
    }

    @Override
    public String getFsRootLocation() {
        return fsRootLocation;
    }


    public void setFsRootLocation(final String fsRootLocation) {
        this.fsRootLocation = fsRootLocation;
    }


    /**
     * Delegates with importing false, so server-side values such as the common properties and the
     * content stream metadata are filled in.
     */
    @Override
    public RepositoryObject createDocument(String repositoryId, Properties properties, String folderId, ContentStream contentStream,
        VersioningState versioningState, String objectTypeId) {
        return createDocument(repositoryId, properties, folderId, contentStream, versioningState, objectTypeId, false);
    }

    /**
     * Checks the CMIS-level input, decides versioning, and then hands a plain property map to the
     * synchronized private overload. Casting properties to PropertiesImpl means any other
     * Properties implementation fails with ClassCastException.
     */
    @Override
    public RepositoryObject createDocument(String repositoryId, Properties properties, String folderId, ContentStream contentStream,
        VersioningState versioningState, String objectTypeId, boolean importing) {

        if (properties == null || properties.getProperties() == null) {
            LOGGER.info("createDocument failed! Properties must be set.");
            throw new CmisInvalidArgumentException("Properties must be set!");
        }

        ObjectTypeDefinitionImpl typedef = (ObjectTypeDefinitionImpl) objectTypeDefinitionService.getObjectTypeDefinition(objectTypeId);
        // A type is versionable when its own flag says so, or when a stream is given whose mime
        // type is one of the type's versionable mime types. With no stream, only the type flag
        // counts.
        boolean versionable = typedef.isVersionable()
            || contentStream != null && CmisMapper.hasVersionableType(typedef.getVersionableMimeTypes(), contentStream.getMimeType());

        // check versioning state vs. versionable
        if ((versionable && versioningState == VersioningState.NONE) || (
            !versionable && (versioningState != null && versioningState != VersioningState.NONE))) {
            // Rejected combinations: a versionable type with NONE, and a non-versionable type with
            // any non-null state other than NONE. A null state passes in both cases; for a
            // versionable type it is treated as a major version.
            LOGGER.warn("Invalid versioning state {} during document {} creation", versioningState, objectTypeId);
            throw new CmisConstraintException("Versioning state " + versioningState + " is invalid for " + objectTypeId);
        }

        // Versionable documents get a new series id, a label and version flags; non-versionable
        // documents get only cmis:isLatestVersion true.
        if (versionable) {
            addVersioningProperties((PropertiesImpl) properties, versioningState);
        } else {
            ((PropertiesImpl) properties).addProperty(new PropertyBooleanImpl("cmis:isLatestVersion", true));
        }

        // The private overload resolves the type from this property, not from the objectTypeId
        // argument used above, so a missing property stops here with a not-found error.
        String propertyIdValue = CmisMapper.getPropertyIdValue("cmis:objectTypeId", properties);
        if (propertyIdValue == null) {
            LOGGER.info("Object's type is not defined in repository");
            throw new CmisObjectNotFoundException(TYPE_IS_UNKNOWN);
        }

        // An optional caller-supplied id replaces the generated one, and its presence also skips
        // structured-content processing of the stream in the private overload.
        String objectId = null;
        PropertyData<?> objectIdProperty = properties.getProperties().get("cmis:objectId");
        if (objectIdProperty != null) {
            objectId = (String) objectIdProperty.getFirstValue();
        }

        // Only ContentServiceException is mapped to CmisRuntimeException; CMIS exceptions raised
        // inside pass through unchanged.
        try {
            return createDocument(repositoryId, properties.getProperties(), contentStream, folderId, objectId, importing);
        } catch (ContentServiceException cs) {
            LOGGER.warn("Error during document creation", cs);
            throw new CmisRuntimeException(cs.getMessage(), cs);
        }

    }

    /**
     * Map-based entry point that skips the versioning checks of the Properties overload; it runs
     * with importing false.
     */
    @Override
    public RepositoryObject createDocument(String repositoryId, Map<String, PropertyData<?>> properties, ContentStream content, String parentFolderId, String objectId) {
        return createDocument(repositoryId, properties, content, parentFolderId, objectId, false);
    }

    /**
     * Synchronized on the instance, like getRootObject. Both cmis:name and cmis:objectTypeId must
     * be present in the map, since their values are read without null checks. It builds the
     * properties from the type's definitions, links the new document to its parent, persists it,
     * then stores any content and refreshes the image dimensions.
     */
    private synchronized RepositoryObject createDocument(String repositoryId, Map<String, PropertyData<?>> properties, ContentStream content, String parentFolderId, String objectId, boolean importing) {

        String name = (String) properties.get("cmis:name").getFirstValue();
        String objectTypeId = (String) properties.get("cmis:objectTypeId").getFirstValue();

        // A null definition means the type id is unknown to the repository, which is reported as a
        // runtime error before any object is built.
        ObjectTypeDefinition documentType = objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);
        if (documentType == null) {
            LOGGER.warn("Invalid object type = {} that is being created", objectTypeId);
            throw new CmisRuntimeException("Invalid object type: " + objectTypeId);
        }
        assertContentStreamConstraints(content, objectTypeId, documentType.getContentStreamAllowed());

        // The parent must exist; an unknown id throws CmisObjectNotFoundException, and "/"
        // resolves to the root.
        RepositoryObject parent = this.getObjectByObjectId(repositoryId, parentFolderId, null, true);

        // Examples: parent "/" and name "a.txt" give "/a.txt"; parent "/docs" gives "/docs/a.txt".
        String path = retrievePathFromParentFolder(parent, name);

        // Definitions of the type itself plus those of its direct parent type; definitions further
        // up the hierarchy are not merged in.
        List<PropertyDefinition> allPropertyDefinitions = new ArrayList<>(documentType.getContentPropertyDefinitions());
        if (documentType.getParent() != null) {
            Collection<PropertyDefinition> parentPropertyDefs = documentType.getParent().getContentPropertyDefinitions();
            if (parentPropertyDefs != null && !parentPropertyDefs.isEmpty()) {
                allPropertyDefinitions.addAll(parentPropertyDefs);
            }
        }

        Map<String, PropertyDefinition> documentDefinitionMap = CmisMapper.getPropertyDefinitions(allPropertyDefinitions);

        // create the mandatory document properties
        Map<String, ContentPropertyData> propertiesMap =
            domainObjectFactory.createMandatoryDocumentProperties(documentDefinitionMap);

        // Caller values are copied first, so the parent id, path, base type and latest-version
        // flag set afterwards always override whatever the caller sent for them.
        CmisMapper.setPropertyValues(properties, propertiesMap);
        // The UNPUBLISHED default applies only when the map holds no bb:publishState entry at this
        // point.
        if (propertiesMap.get("bb:publishState") == null) {
            CmisMapper.setPropertyValue(propertiesMap, "bb:publishState", PublishStates.UNPUBLISHED.toString());
        }
        CmisMapper.setPropertyValue(propertiesMap, "cmis:isLatestVersion", String.valueOf(true));
        CmisMapper.setPropertyValue(propertiesMap, "cmis:baseTypeId", BaseTypeId.CMIS_DOCUMENT.value());
        CmisMapper.setPropertyValue(propertiesMap, "cmis:parentId", parent.getId());
        CmisMapper.setPropertyValue(propertiesMap, "cmis:path", path);

        // When importing, the common values, file name, stream length and mime type are not set
        // here, so the values copied from the caller above remain.
        if (!importing) {
            String docMimeType = "";
            // With no content, the recorded length is 0 and the mime type is blank.
            long docContentStreamLength = 0L;
            if (content != null) {
                docMimeType = content.getMimeType();
                docContentStreamLength = content.getLength();
            }
            CmisMapper.setCommonPropertyValues(propertiesMap);
            CmisMapper.setPropertyValue(propertiesMap, "cmis:contentStreamFileName", name);
            // set the content stream properties
            CmisMapper.setPropertyValue(propertiesMap, "cmis:contentStreamLength",
                String.valueOf(docContentStreamLength));
            CmisMapper.setPropertyValue(propertiesMap, "cmis:contentStreamMimeType", docMimeType);
        }

        // The parent is passed so the new object is linked to it; the generated id is then written
        // into cmis:objectId.
        RepositoryObject document =
            domainObjectFactory.createObjectData(new HashSet<>(propertiesMap.values()), documentType, parent);

        CmisMapper.setPropertyValue(propertiesMap, "cmis:objectId", document.getId());
        document.setRepositoryId(repositoryId);

        // When the caller supplied an id, it overwrites the generated one just written, both on
        // the object and in its property views.
        setObjectId(document, objectId);

        // persist the document
        parent.getChildren().add(document);

        // The document is added to the parent's children before persisting, so the in-memory
        // parent already lists it.
        objectDataDao.create(document);

        // Bytes are stored only for a non-null stream whose reported length is above 0; a stream
        // reporting 0 or a negative length leaves no stored content.
        if (content != null && content.getLength() > 0) {
            // persist the content stream
            ContentStream processedContent = content;
            // Structured-content processing runs only when no object id was supplied; with a
            // supplied id, the stream is stored as given.
            if (StringUtils.isBlank(objectId)) {
                processedContent = streamProcessor.processStructuredContentStream(document, content, CsDocumentTypeId.BB_STRUCTURED_CONTENT)
                    .getInnerContentStream();
            }
            contentStreamDao.createContent(document, processedContent);

        }

        updateImageDimension(document);
        return document;
    }

    /**
     * A null or MAJOR state gives label "1.0" with both major flags true; any other state gives
     * "0.1" with both false. Each call draws a random series id, so every new document starts its
     * own version series.
     */
    private void addVersioningProperties(PropertiesImpl properties, VersioningState versioningState) {
        boolean isMajorVersion = versioningState == null || versioningState == VersioningState.MAJOR;
        String versionLabel = isMajorVersion ? "1.0" : "0.1";

        properties.addProperty(new PropertyStringImpl("cmis:versionSeriesId", UUID.randomUUID().toString()));
        properties.addProperty(new PropertyStringImpl("cmis:versionLabel", versionLabel));
        properties.addProperty(new PropertyBooleanImpl("cmis:isLatestVersion", true));
        properties.addProperty(new PropertyBooleanImpl("cmis:isLatestMajorVersion", isMajorVersion));
        properties.addProperty(new PropertyBooleanImpl("cmis:isMajorVersion", isMajorVersion));

    }

    /**
     * Validates the input, loads the object and checks its lock. Documents then go through
     * updateProperties and the content update; anything else is treated as a folder and only
     * renamed. Any exception, including CMIS ones, is rethrown as ContentServiceException naming
     * the object's path.
     */
    @Override
    public void updateObject(String repositoryId, String objectId, Map<String, PropertyData<?>> properties,
        ContentStream contentStream) {
        CmisMapper.validateInput(objectId, properties);

        RepositoryObject object = this.getObjectByObjectId(repositoryId, objectId, null, true);
        object.assertNotLocked();

        // For the folder branch cmis:name must be present, since its value is read without a null
        // check; the cast requires a PropertyStringImpl.
        PropertyStringImpl nameProperty = (PropertyStringImpl) properties.get("cmis:name");
        try {
            if (CmisMapper.isDocument(properties)) {
                // updateDocument passes a null change token, so this path performs no change-token
                // conflict check.
                updateDocument(repositoryId, object, properties, contentStream);
                updateImageDimension(object);
            } else {
                updateFolder(object, (String) nameProperty.getFirstValue());
            }
        } catch (Exception e) {
            LOGGER.warn("Repository document could not be updated for path: [{}].", object.getPath());
            throw new ContentServiceException("Repository document could not be updated for path: " + object.getPath(), e);
        }
    }

    /**
     * Reads an optional cmis:objectId from the properties and delegates; when that entry is
     * absent, the generated id is kept.
     */
    @Override
    public RepositoryObject createFolder(String repositoryId, Map<String, PropertyData<?>> properties,
        String parentFolderId) {
        // retrieve the object id
        String objectId = null;
        PropertyData<?> objectIdProperty = properties.get("cmis:objectId");
        if (objectIdProperty != null) {
            objectId = (String) objectIdProperty.getFirstValue();
        }

        return createFolder(repositoryId, properties, parentFolderId, objectId);
    }

    /**
     * Validates the name, requires an existing parent (the root comes only from createRoot),
     * derives the path, builds the folder from the base folder type, applies the caller values and
     * persists.
     */
    @Override
    public RepositoryObject createFolder(String repositoryId, Map<String, PropertyData<?>> properties,
        String parentFolderId, String objectId) {
        // retrieve the name

        PropertyData<?> nameData = properties.get("cmis:name");
        if (!isFolderNameValid(nameData)) {
            LOGGER.info("{} is an invalid folder name", nameData);
            throw new CmisNameConstraintViolationException("folder name is null or not valid!");
        }
        String folderName = (String) nameData.getFirstValue();

        RepositoryObject parent = null;
        if (StringUtils.isNotEmpty(parentFolderId)) {
            parent = this.getObjectByObjectId(repositoryId, parentFolderId, null, true);
        }
        // An empty or null parent id also ends here, because no lookup is attempted for it.
        if (parent == null) {
            LOGGER.warn("Parent folder with id = {} is missing during folder creation", parentFolderId);
            throw new IllegalStateException("Parent Cannot be null. Root has to be created at the initialization");
        }

        // The root's "/" already ends the prefix. Examples: parent "/" and name "docs" give
        // "/docs"; parent "/docs" and "img" give "/docs/img".
        String path = parent.getPath() + ((parent.getPath().equals("/")) ? folderName : ('/' + folderName));

        // retrieve the folder type definition
        ObjectTypeDefinition folderType = objectTypeDefinitionService.getObjectTypeDefinition(BaseTypeId.CMIS_FOLDER.value());
        // retrieve the folder properties
        List<PropertyDefinition> propertyDefinitions =
            objectTypeDefinitionService.getPropertyDefinitionsForType(folderType.getId());
        Map<String, PropertyDefinition> definitionMap = CmisMapper.getPropertyDefinitions(propertyDefinitions);
        // construct the properties collection - add mandatory folder properties
        Map<String, ContentPropertyData> propertiesMap =
            domainObjectFactory.createMandatoryFolderProperties(definitionMap, folderName, path);
        // create the object data
        RepositoryObject objectData =
            domainObjectFactory.createObjectData(new HashSet<>(propertiesMap.values()), folderType, parent);

        // Caller values are applied after the factory has built the object from the mandatory
        // properties; the common values, generated id and parent id set afterwards override caller
        // input.
        CmisMapper.setPropertyValues(properties, propertiesMap);
        CmisMapper.setCommonPropertyValues(propertiesMap);
        CmisMapper.setPropertyValue(propertiesMap, "cmis:objectId", objectData.getId());
        CmisMapper.setPropertyValue(propertiesMap, "cmis:parentId", parent.getId());
        objectData.setRepositoryId(repositoryId);
        // persist the object data

        setObjectId(objectData, objectId);
        objectDataDao.create(objectData);
        return objectData;
    }

    /**
     * Returns false for a null property, a null or non-String value, or an empty string. A name
     * containing "/", ":" or "\" is also rejected, since it would break the path. Examples:
     * "reports" passes, while "a/b" and "c:" fail; " " passes because only emptiness is checked.
     */
    private boolean isFolderNameValid(PropertyData<?> nameData) {
        boolean isEmpty = nameData == null || nameData.getFirstValue() == null
            || !(nameData.getFirstValue() instanceof String) || StringUtils.isEmpty((String) nameData.getFirstValue());

        if (isEmpty) {
            return false;
        }

        String name = (String) nameData.getFirstValue();

        return !(name.contains("/") || name.contains(":") || name.contains("\\"));

    }

    /**
     * An unknown id throws CmisObjectNotFoundException before any stream is opened.
     */
    @Override
    public ContentStream getContentStream(String repositoryId, String objectId) throws IOException {
        RepositoryObject objectData = this.getObjectByObjectId(repositoryId, objectId, null, true);
        return getContentStream(objectData);
    }

    /**
     * Wraps the DAO stream together with the object's metadata; when the DAO has no stream, this
     * throws CmisConstraintException naming the document path.
     */
    @Override
    public ContentStream getContentStream(RepositoryObject objectData) throws IOException {
        // get the internal stream
        InputStream inputStream = contentStreamDao.getInputStream(objectData);
        if (inputStream != null) {
            return CmisUtils.createContentStream(objectData, inputStream);
        }
        LOGGER.warn("Can not retrieve the content stream for the document {}", objectData.getPath());
        throw new CmisConstraintException("can't get input stream for document: " + objectData.getPath());
    }

    /**
     * Returns null rather than throwing when the series has no latest object.
     */
    @Override
    public RepositoryObject getLatestObjectFromVersionSeriesId(String versionSeriesId, Set<String> filters, Boolean includeAllowableActions) {

        RepositoryObject contentObjectData =
            this.objectDataDao.findLatestFromVersionSeriesId(versionSeriesId);
        if (contentObjectData == null) {
            LOGGER.debug("Can't get latest from version series id: {}", versionSeriesId);
            return null;
        }
        contentObjectData.initializeProperties(filters, includeAllowableActions);
        return contentObjectData;
    }

    @Override
    public void updateProperties(String repositoryId, Holder<String> objectId, Holder<String> changeToken, Properties properties, boolean needUpdatePublishState) {
        updateProperties(repositoryId, objectId, changeToken, properties, needUpdatePublishState, false);
    }

    /**
     * Applies property updates in place. It checks the lock and the token, handles a rename
     * (validating the name, checking for path collisions and rewriting descendant paths), then
     * copies each supplied property. It optionally moves the publish state, sets the date and
     * token unless importing, and persists along with the new path. The holder's value is read but
     * never changed.
     */
    @Override
    public void updateProperties(String repositoryId, Holder<String> objectId, Holder<String> changeToken,
                                 Properties properties, boolean needUpdatePublishState, boolean importing) {
        RepositoryObject objectData = this.getObjectByObjectId(repositoryId, objectId.getValue(), null, true);

        Map<String, PropertyData<?>> updatedProperties = properties.getProperties();

        // throw an exception if the object is locked or has been changed in the meantime
        objectData.assertNotLocked();
        assertNotChanged(objectData, changeToken);

        // retrieve current properties collection
        Map<String, ContentPropertyData> propertiesData = CmisMapper.getPropertiesData(objectData.getPropertyData());
        String newPath = null;
        if (updatedProperties.containsKey("cmis:name")) {
            // a rename changes the path of the object and its children
            PropertyData<?> nameProperty = updatedProperties.get("cmis:name");
            // a new name is held to the rule of createFolder, as it becomes the last step of the path;
            // the current name given again, as a revert or an update does, passes
            if (!isFolderNameValid(nameProperty) && !Objects.equals(nameProperty.getFirstValue(),
                    propertiesData.get("cmis:name").getFirstValue())) {
                LOGGER.info("{} is an invalid name", nameProperty);
                throw new CmisNameConstraintViolationException("name is null or not valid!");
            }
            // The parent is reloaded by id with its properties initialized, so its current path is
            // used.
            RepositoryObject parent = this.getObjectByObjectId(repositoryId, objectData.getParent().getId(), null, true);
            String name = nameProperty.getFirstValue().toString();
            newPath = retrievePathFromParentFolder(parent, name);
            // Any other object already at the new path blocks the rename; finding the object
            // itself (an unchanged name) is allowed.
            RepositoryObject objectExistsByPath = this.getObjectByPath(repositoryId, newPath, null, true);
            if (objectExistsByPath != null && !objectData.getId().equals(objectExistsByPath.getId())) {
                LOGGER.info("Updated object {} already exist.", newPath);
                throw new ContentServiceException("Object with the path " + newPath + " already exists");
            }

            // Examples: parent "/docs" with name "b" gives descendants under "/docs/b/"; parent
            // "/" gives "/b/".
            String parentPath = parent.getPath().equals("/") ? parent.getPath() : parent.getPath() + '/';
            // Descendants are rewritten before the object's own cmis:path property is set.
            setChildrenPaths(this.navigationService.getChildren(repositoryId, objectId.getValue(),
                null, null, false, null, null), parentPath + name);
            ContentPropertyData pathPropertyData = propertiesData.get("cmis:path");
            ((PropertyDataImpl) pathPropertyData).setValue(newPath);
        }

        for (Map.Entry<String, PropertyData<?>> entry : updatedProperties.entrySet()) {
            String propertyId = entry.getKey();
            // A caller cannot set cmis:path directly; the path changes only through cmis:name as
            // handled above.
            if ("cmis:path".equals(propertyId)) {
                continue; // already processed it
            }

            PropertyData<?> updatedProperty = entry.getValue();
            ContentPropertyData propertyToBeUpdated = propertiesData.get(propertyId);
            // A property the object does not hold yet is added only when the object's type defines
            // that id; other ids are dropped silently.
            if (propertyToBeUpdated == null || updatedProperty == null) {
                PropertyDataImpl newProp = new PropertyDataImpl(entry.getValue());
                newProp.setObjectData(objectData);
                newProp.setId(entry.getValue().getId());
                String objectTypeId = (String) propertiesData.get("cmis:objectTypeId").getFirstValue();
                ObjectTypeDefinition documentType = objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);

                if (documentType.getPropertyDefinitionById(entry.getKey()) != null) {
                    newProp.setPropertyDefinition(documentType.getPropertyDefinitionById(entry.getKey()));
                    objectData.getPropertyData().add(newProp);
                }
            } else {
                // A property the object already holds is overwritten in place with the value
                // converted to its stored string form.
                String newValue = CmisMapper.convertValue(updatedProperty);
                ((PropertyDataImpl) propertyToBeUpdated).setValue(newValue);
            }
        }

        // Same rule as in updateContent: the publish state moves only on request and only for
        // objects that were published before.
        if (needUpdatePublishState && objectData.hasBeenPublishedBefore()) {
            // set the published state
            updatePublishState(repositoryId, objectData);
        }

        // Imports keep the date and token carried in the supplied properties; otherwise new server
        // values replace any the caller sent in the loop above.
        if (!importing) {
            CmisMapper.setPropertyValue(propertiesData, "cmis:lastModificationDate", DomainObjectFactory.getCurrentDateTime());
            CmisMapper.setPropertyValue(propertiesData, "cmis:changeToken", DomainObjectFactory.getNewChangeToken());
        }
        // persist object data
        objectDataDao.update(objectData, newPath);
    }

    /**
     * Always uses the MODIFY action; the helper decides what the resulting state is.
     */
    private void updatePublishState(String repositoryId, RepositoryObject objectData) {
        this.publishStateHelper.updatePublishState(repositoryId, objectData, PublishAction.MODIFY);
    }

    /**
     * The root goes through getRootObject; any other path that is not found returns null, unlike
     * getObjectByObjectId, which throws.
     */
    @Override
    public RepositoryObject getObjectByPath(String repositoryId, String path, Set<String> filters,
        Boolean includeAllowableActions) {

        // the root is served by getRootObject
        if ("/".equals(path)) {
            return this.getRootObject(repositoryId);
        }

        RepositoryObject objectByPath =
            this.objectDataDao.findByPath(repositoryId, path);
        if (objectByPath == null) {
            LOGGER.debug("Can't get object with path: [{}] in repository: [{}]", path, repositoryId);
            return null;
        }
        objectByPath.initializeProperties(filters, includeAllowableActions);
        return objectByPath;
    }

    /**
     * Loads every object of the repository and initializes each one, so the cost grows with the
     * repository's size.
     */
    @Override
    public List<RepositoryObject> getRepositoryContent(String repositoryId, Set<String> filters, Boolean includeAllowableActions) {
        List<RepositoryObject> content = this.objectDataDao.findAll(repositoryId);
        for (RepositoryObject object : content) {
            object.initializeProperties(filters, includeAllowableActions);
        }
        return content;
    }

    /**
     * Returns null when no object exists at that path with that version label.
     */
    @Override
    public RepositoryObject getObjectByPathAtVersion(String repositoryId, String path, String versionLabel,
        Set<String> filters, Boolean includeAllowableActions) {
        RepositoryObject objectByPath = this.objectDataDao.findByPathAtVersion(repositoryId, path, versionLabel);
        if (objectByPath == null) {
            LOGGER.debug("Can't get object with path: [{}] and version {} in repository: [{}]", path, versionLabel,
                repositoryId);
            return null;
        }
        objectByPath.initializeProperties(filters, includeAllowableActions);
        return objectByPath;
    }

    /**
     * Moves an object under a new folder, checking the lock and refusing any target path that is
     * already taken. For example, moving "/a/x" into "/a" finds the object itself at "/a/x" and
     * fails.
     */
    @Override
    public void moveObject(String repositoryId, String objectId, String toFolderId) {
        RepositoryObject objectToBeMoved = this.getObjectByObjectId(repositoryId, objectId, null, true);

        RepositoryObject destObject = this.getObjectByObjectId(repositoryId, toFolderId, null, true);

        objectToBeMoved.assertNotLocked();

        // The root's path already ends in "/". Examples: moving "x" to the root gives "/x", and to
        // "/a" gives "/a/x".
        String objectPath = destObject.isRoot() ? objectToBeMoved.getName() : ('/' + objectToBeMoved.getName());

        String newPath = destObject.getPath() + objectPath;
        RepositoryObject objectExists = this.getObjectByPath(repositoryId, newPath, null, true);
        if (objectExists != null) {
            LOGGER.info("Updated object {} already exist.", newPath);
            throw new ContentServiceException("Object with the path " + newPath + " already exists");
        }

        // The link is set on both sides, and the new path goes into both the property data and the
        // object's own path field.
        destObject.addChildren(objectToBeMoved);
        objectToBeMoved.setParent(destObject);
        CmisMapper.setPath(newPath, objectToBeMoved.getPropertyData());
        ((RepositoryObjectImpl) objectToBeMoved).setPath(newPath);
        Map<String, ContentPropertyData> objectToBeMovedProperties = CmisMapper.getPropertiesData(objectToBeMoved.getPropertyData());
        ContentPropertyData parentIdProperty = (objectToBeMovedProperties.get("cmis:parentId"));
        ((PropertyDataImpl) parentIdProperty).setValue(destObject.getId());
        // Each descendant is given the new path as its prefix.
        setChildrenPaths(this.navigationService.getChildren(repositoryId, objectToBeMoved.getId(), null, null, false, null, null), newPath);

        CmisMapper.setPropertyValue(objectToBeMovedProperties, "cmis:lastModificationDate", DomainObjectFactory.getCurrentDateTime());
        CmisMapper.setPropertyValue(objectToBeMovedProperties, "cmis:changeToken", DomainObjectFactory.getNewChangeToken());

        // There is no caller flag here: any object that was published before has its state moved.
        if (objectToBeMoved.hasBeenPublishedBefore()) {
            updatePublishState(repositoryId, objectToBeMoved);
        }

        // persist
        objectDataDao.update(destObject);
    }

    /**
     * An object with no version series id that is not versionable is deleted on its own. Every
     * object the DAO returns for the object's series id is then initialized and deleted, so
     * deleting one version removes the whole series.
     */
    @Override
    public void deleteObject(RepositoryObject objectData) {

        String versionSeriesId = objectData.getVersionSeriesId();
        if (StringUtils.isEmpty(versionSeriesId) && !objectData.isVersionable()) {
            deleteSingleObject(objectData);
        }
        List<RepositoryObject> allVersionsToDelete =
            objectDataDao.findByVersionSeriesId(objectData.getRepositoryId(), versionSeriesId);
        for (RepositoryObject version : allVersionsToDelete) {
            version.initializeProperties(null, false);
            deleteSingleObject(version);
        }

    }

    /**
     * A document's stored bytes are removed before its metadata; folders have no stream. Children
     * are not visited here.
     */
    private void deleteSingleObject(RepositoryObject objectData) {
        boolean isDocument = CmisMapper.isDocument(objectData);

        if (isDocument) {
            contentStreamDao.deleteContent(objectData);
        }

        removeSelfFromParent(objectData);

        // delete the object data
        objectDataDao.delete(objectData);
    }

    /**
     * Removes the object from its parent's in-memory children, so the parent no longer lists it.
     */
    private void removeSelfFromParent(RepositoryObject objectData) {
        if (objectData.getParent() != null) {
            objectData.getParent().getChildren().remove(objectData);
        }
    }


    /**
     * Returns the DAO stream directly, without the metadata wrapping that getContentStream adds.
     */
    @Override
    public InputStream getInputStream(RepositoryObject document) throws IOException {
        return contentStreamDao.getInputStream(document);
    }

    /**
     * A null id keeps the generated one. Otherwise the id is written to the object's field, to its
     * stored cmis:objectId property and to its properties view, so all three agree.
     */
    private void setObjectId(RepositoryObject repositoryObject, String objectId) {
        if (null != objectId) {
            ((RepositoryObjectImpl) repositoryObject).setObjectId(objectId);
            Map<String, ContentPropertyData> contentProperties = CmisMapper.getPropertiesData(repositoryObject.getPropertyData());
            CmisMapper.setPropertyValue(contentProperties, "cmis:objectId", objectId);
            CmisMapper.setProperty(repositoryObject.getProperties().getProperties(), "cmis:objectId", objectId);
        }
    }

    /**
     * Acts only on objects of the image type id. It reads the stored bytes and takes the first
     * ImageIO reader for the detected format, then writes the width and height of image 0 as
     * strings; for example an 800 by 600 image gives bb:width "800" and bb:height "600". An I/O
     * failure becomes CmisRuntimeException.
     */
    private void updateImageDimension(final RepositoryObject objectData) {
        String objectTypeId = (String) objectData.getProperties().getProperties().get("cmis:objectTypeId").getFirstValue();
        if (!CsDocumentTypeId.BB_IMAGE.value().equals(objectTypeId)) return;

        ImageReader reader = null;
        try {
            Map<String, ContentPropertyData> propertiesData = CmisMapper.getPropertiesData(objectData.getPropertyData());

            try (final InputStream inputStream = contentStreamDao.getInputStream(objectData);
                 final ImageInputStream input = ImageIO.createImageInputStream(new BufferedInputStream(inputStream))) {
                final Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(input);
                if (imageReaders.hasNext()) {
                    reader = imageReaders.next();
                    reader.setInput(input);
                    CmisMapper.setPropertyValue(propertiesData, "bb:width", String.valueOf(reader.getWidth(0)));
                    CmisMapper.setPropertyValue(propertiesData, "bb:height", String.valueOf(reader.getHeight(0)));
                } else {
                    // With no reader for the format, the method returns here; the streams are
                    // still closed and the finally block still runs, but nothing is persisted.
                    return;
                }
            }

            // Persisting happens only when both dimensions were written.
            objectDataDao.update(objectData);
        } catch (IOException e) {
            LOGGER.error("Unexpected I/O error while creating content services object");
            throw new CmisRuntimeException(e.getMessage(), e);
        } finally {
            // The reader is disposed even when reading the dimensions fails.
            if (null != reader) reader.dispose();
        }
    }

    /**
     * The content file's location depends on the object id, so the id is switched first to compute
     * the new location, and then the file is copied there and the old one deleted. When no file
     * exists, or both ids resolve to the same absolute path, no file is touched. On an I/O failure
     * the old id is restored before the exception is thrown. The properties are updated only after
     * the file step, and no DAO call is made here.
     */
    @Override
    public void changeObjectId(final RepositoryObject object, final String objectId) {
        String fileSystemRootLocation = getFsRootLocation();
        File existingFile = new File(fileSystemRootLocation, PathUtil.getFileSystemPath(object).toString());
        String oldObjectId = object.getId();

        ((RepositoryObjectImpl) object).setObjectId(objectId);
        File newFile = new File(fileSystemRootLocation, PathUtil.getFileSystemPath(object).toString());


        if (existingFile.exists() && !existingFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
            try {
                FileUtils.copyFile(existingFile, newFile);
                boolean isDelete = FileUtils.deleteQuietly(existingFile);
                if (!isDelete) {
                    LOGGER.warn("Error deleting content stream of object: [{}].", existingFile.getAbsolutePath());
                    // A failed quiet delete is retried with forceDelete, which throws; that
                    // IOException is logged, the old id is restored and the id change fails.
                    FileUtils.forceDelete(existingFile);
                }
            } catch (IOException e) {
                LOGGER.error("Repository document could not be updated for path: [{}].", existingFile.getAbsolutePath(), e);
                ((RepositoryObjectImpl) object).setObjectId(oldObjectId);
                throw new CmisRuntimeException(e.getMessage(), e);
            }
        }
        Map<String, ContentPropertyData> contentProperties = CmisMapper.getPropertiesData(object.getPropertyData());
        CmisMapper.setPropertyValue(contentProperties, "cmis:objectId", objectId);
        CmisMapper.setProperty(object.getProperties().getProperties(), "cmis:objectId", objectId);

    }

    /**
     * REQUIRED rejects a null or zero-length stream with CmisConstraintException. NOTALLOWED
     * rejects a non-null stream with length above 0 with CmisStreamNotSupportedException. Other
     * values accept anything. For example, a zero-length stream passes a NOTALLOWED type, and a
     * stream reporting -1 passes both checks.
     */
    private void assertContentStreamConstraints(ContentStream content, String objectTypeId,
        ContentStreamAllowed contentStreamAllowed) {
        boolean isContentRequired = contentStreamAllowed == ContentStreamAllowed.REQUIRED;

        if (isContentRequired && (content == null || content.getLength() == 0)) {
            LOGGER.info("Content stream can't be null.");
            throw new CmisConstraintException("ContentStream must not be null for type " + objectTypeId);
        }

        boolean isContentNotAllowed = contentStreamAllowed == ContentStreamAllowed.NOTALLOWED;
        if (isContentNotAllowed && content != null && content.getLength() > 0) {
            LOGGER.info("Content stream not supported by type: [{}]", content);
            throw new CmisStreamNotSupportedException("ContentStream not supported by type " + objectTypeId);
        }
    }

    /**
     * Queries the DAO directly, even for "/", and does not initialize properties, since only
     * existence matters.
     */
    @Override
    public Boolean isObjectExistByPath(String repositoryId, String path) {
        RepositoryObject objectByPath = this.objectDataDao.findByPath(repositoryId, path);
        return objectByPath != null;
    }

    @Override
    public void deleteRepositoryContents(RepositoryDefinition repositoryDefinition) {
        // The root is loaded before the DAO removes the repository's rows, because it can no
        // longer be found afterwards; its stored content is then deleted.
        RepositoryObject objectData = getRootObject(repositoryDefinition.getRepositoryId());
        objectDataDao.deleteRepositoryContents(repositoryDefinition);
        if (objectData != null) {
            contentStreamDao.deleteContent(objectData);
        }
    }

    @Override
    public void markAsPublished(String repositoryId, RepositoryObject repositoryObject) {
        publishStateHelper.updatePublishState(repositoryId, repositoryObject, PublishAction.PUBLISH_TO_LIVE);
    }

    @Override
    public void markAsUnpublished(String repositoryId, RepositoryObject repositoryObject) {
        this.publishStateHelper.updatePublishState(repositoryId, repositoryObject, PublishAction.UNPUBLISH);
    }

    @Override
    public List<RepositoryObject> getPublishedNonGeneratedContent(String repositoryId) {
        // Selects latest-version objects of the repository whose bb:publishState is PUBLISHED or
        // HAS_MODIFICATIONS, joined with a cmis:path that is NOT LIKE the configured
        // generated-content value. That value is used as the LIKE pattern as it stands, so any
        // wildcard must be part of the configuration.
        String query = "SELECT document FROM com.galdalor.portal.contentservices.model.RepositoryObject document join document.propertyData property0"
            + " with property0.value in :propertyValue0 AND property0.objectId = :propertyObjectId0"
            + " right outer join document.propertyData property1 with NOT property1.value LIKE :propertyValue1 AND property1.objectId = :propertyObjectId1"
            + " where 1 = 1 and document.repositoryId=:repositoryId and document.isLatestVersion='true'";
        Map<String, Object> params = new HashMap<>();
        params.put("propertyObjectId0", "bb:publishState");
        params.put("propertyValue0", Lists.newArrayList("PUBLISHED", "HAS_MODIFICATIONS"));
        params.put("propertyObjectId1", "cmis:path");
        params.put("propertyValue1", cmisConfiguration.getGeneratedContentFolder());
        params.put("repositoryId", repositoryId);
        // Default paging from FilterUtil: the maximum comes from a null request value and the skip
        // count starts at zero.
        int max = FilterUtil.maxItems(null);
        int skip = FilterUtil.skipCount(BigInteger.ZERO);
        List<RepositoryObject> queryResults = objectDataDao.query(query, params, max, skip, null);

        for (RepositoryObject result : queryResults) {
            result.initializeProperties(null, false);
        }
        return queryResults;
    }


    /**
     * The id "/" means the root and can return null when no root exists. Any other unknown id
     * throws CmisObjectNotFoundException.
     */
    @Override
    public RepositoryObject getObjectByObjectId(String repositoryId, String objectId, Set<String> filters,
        Boolean includeAllowableActions) {
        if ("/".equals(objectId)) {
            return this.getRootObject(repositoryId);
        }
        RepositoryObject objectData = objectDataDao.getObjectByObjectId(repositoryId, objectId);
        if (objectData == null) {
            LOGGER.debug("No repository object found with id [{}] in repository [{}]. Throwing exception.", objectId,
                repositoryId);
            throw new CmisObjectNotFoundException(
                "Repository object with ID " + objectId + " not found in repository " + repositoryId);
        }
        // make sure we initialize the properties = i.e. execute all necessary lazy branches
        objectData.initializeProperties(filters, includeAllowableActions);
        return objectData;
    }

    /**
     * Throws CmisObjectNotFoundException rather than returning null; the message names the version
     * series id.
     */
    @Override
    public RepositoryObject getObjectVersion(final String repositoryId, final String versionSeriesId, final String version,
        final Set<String> filters, final Boolean includeAllowableActions) {
        RepositoryObject objectData =
            objectDataDao.getObjectVersion(repositoryId, versionSeriesId, version);
        if (objectData == null) {
            LOGGER.info("Object version = [{}] in repository [{}] is not found ", version, repositoryId);
            throw new CmisObjectNotFoundException("Object Not found for given version [" + versionSeriesId + "] in repository [" + repositoryId + "]");
        }
        objectData.initializeProperties(filters, includeAllowableActions);
        return objectData;
    }


    @Override
    public RepositoryObject getParent(final RepositoryObject object, final Set<String> filters,
        final Boolean includeAllowableActions) {
        // The object is reloaded by its id so that the parent comes from the stored state rather
        // than from the caller's instance.
        RepositoryObject reference = objectDataDao.getObjectByObjectId(object.getRepositoryId(), object.getId());
        RepositoryObject parent = reference.getParent();
        parent.initializeProperties(filters, includeAllowableActions);
        return parent;
    }

    /**
     * Compares the caller's token with the stored one only when both exist. For example, stored
     * "t2" with supplied "t1" throws CmisUpdateConflictException, while a null supplied token
     * passes.
     */
    private void assertNotChanged(RepositoryObject objectToBeChanged, Holder<String> changeToken) {
        PropertyString objectChangeToken =
            (PropertyString) objectToBeChanged.getProperties().getProperties().get(("cmis:changeToken"));

        // if server doesn't have a change token, or
        // no token is provided or no latest token is provided,
        // skip change token check
        if (objectChangeToken == null ||
            objectChangeToken.getFirstValue() == null ||
            (changeToken == null || changeToken.getValue() == null) ||
            ((String) changeToken.getValue()).equals(objectChangeToken.getFirstValue())) {
            return;
        }

        LOGGER.warn("Change token {} is out of date for resource {}", changeToken, objectToBeChanged.getName());

        throw new CmisUpdateConflictException("Change token is out of date");
    }

    /**
     * Returns path for the new document.
     *
     * @param parent taken from request
     * @param name taken from name property
     * @return path
     */
    private String retrievePathFromParentFolder(RepositoryObject parent, String name) {
        String parentPath = parent.getPath();
        // Checking for the trailing slash keeps the root from producing a doubled separator, as in
        // "//name".
        if (!parentPath.endsWith("/")) {
            return parentPath + "/" + name;
        } else {
            return parentPath + name;
        }
    }

    // recursively sets path for each child
    private void setChildrenPaths(Collection<RepositoryObject> children, String parentPath) {
        // Each child's path is the given prefix, a '/', and its name; for example "/docs/b" with
        // child "c.txt" gives "/docs/b/c.txt". The prefix must not end in "/", or the result would
        // contain "//". No DAO call is made here.
        for (RepositoryObject child : children) {
            String newPath = parentPath + '/' + child.getName();
            CmisMapper.setPath(newPath, child.getPropertyData());
            ((RepositoryObjectImpl) child).setPath(newPath);
            // Recursion descends only into non-documents, since documents have no children.
            if (!CmisMapper.isDocument(child.getProperties().getProperties())) {
                setChildrenPaths(this.navigationService.getChildren(child.getRepositoryId(), child.getId(), null, null, false, null, null), newPath);
            }
        }
    }

    private void updateFolder(RepositoryObject object, String newName) {
        // only a rename changes the folder and the paths of its children
        if (!object.getName().equals(newName)) {
            // The parent comes from getParent, which reloads the object's stored parent link.
            RepositoryObject parent = this.getParent(object, null, true);

            String path = parent.getPath().equals("/") ? parent.getPath() : parent.getPath() + '/';
            // Examples: parent "/" and name "new" give "/new"; parent "/a" gives "/a/new".
            String newPath =  path + newName;
            // Getting the properties and change the values
            CmisMapper.setName(newName, object.getPropertyData());
            CmisMapper.setPath(newPath, object.getPropertyData());
            setChildrenPaths(this.navigationService.getChildren(object.getRepositoryId(), object.getId(), null, null, false, null, null), newPath);
            objectDataDao.update(object);
        }
    }

    /**
     * Properties go through updateProperties with a null token, so there is no conflict check, and
     * with a publish-state update requested. A null stream stops after that; otherwise
     * cmis:objectTypeId must be in the supplied map, since the type is read from it to check the
     * stream before storing.
     */
    private void updateDocument(String repositoryId, RepositoryObject object, Map<String, PropertyData<?>> properties,
        ContentStream contentStream) {
        // update properties
        updateProperties(repositoryId, new Holder<>(object.getId()), null, new PropertiesImpl(properties.values()), true);

        if (contentStream == null) {
            LOGGER.info("Content Stream left unchanged for object: {}", object.getId());
            return;
        }

        String objectTypeId = (String) properties.get("cmis:objectTypeId").getFirstValue();
        ObjectTypeDefinition documentType =
            objectTypeDefinitionService.getDetailedTypeDefinition(objectTypeId);

        assertContentStreamConstraints(contentStream, objectTypeId, documentType.getContentStreamAllowed());

        ContentStream processedContent  = streamProcessor.processStructuredContentStream(object, contentStream, CsDocumentTypeId.BB_STRUCTURED_CONTENT)
            .getInnerContentStream();

        // persist the content stream
        contentStreamDao.updateContent(object, processedContent);
    }

    @Override
    public String getRootFolderPath() {
        // Matches the path createRoot gives the root and the path that getRootObject looks up.
        return "/";
    }

    /**
     * @param objectTypeDefinitionService the objectTypeDefinitionService to set
     */
    public void setObjectTypeDefinitionService(
        ObjectTypeDefinitionService objectTypeDefinitionService) {
        this.objectTypeDefinitionService = objectTypeDefinitionService;
    }

    /**
     * @param contentStreamDao
     *            the contentStreamDao to set
     */
    public void setContentStreamDao(ContentStreamDao contentStreamDao) {
        this.contentStreamDao = contentStreamDao;
    }

    /**
     * @param objectDataDao
     *            the objectDataDao to set
     */
    public void setObjectDataDao(ObjectDataDao objectDataDao) {
        this.objectDataDao = objectDataDao;
    }

    /**
     * @param domainObjectFactory
     *            the domainObjectFactory to set
     */
    public void setDomainObjectFactory(DomainObjectFactory domainObjectFactory) {
        this.domainObjectFactory = domainObjectFactory;
    }

    /**
     * @param navigationService the navigationService to set
     */
    public void setNavigationService(NavigationService navigationService) {
        this.navigationService = navigationService;
    }

    public void setPublishStateHelper(PublishStateHelper publishStateHelper) {
        this.publishStateHelper = publishStateHelper;
    }

    public void setStructuredContentStreamProcessor(StructuredContentStreamProcessor structuredContentStreamProcessor) {
        this.streamProcessor = structuredContentStreamProcessor;
    }

    public void setCmisConfiguration(CmisConfiguration cmisConfiguration) {
        this.cmisConfiguration = cmisConfiguration;
    }

    @Override
    public void updateContentStream(final Document document, final ContentHolder holder) {
        // Delegates directly; there are no lock or change-token checks on this path.
        contentStreamDao.updateContentStream(document, holder);
    }

}
