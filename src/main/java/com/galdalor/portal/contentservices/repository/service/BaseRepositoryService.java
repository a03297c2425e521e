/*
 * Fronts one content repository: nearly every call is forwarded to a specialised service (object,
 * navigation, versioning, discovery, relationship, rendition or type definition) with the
 * repositoryId field filled in. Read methods then attach structured-content relationships to the
 * returned objects through includeRelationships. Methods that change an existing object first load
 * it, check whether it sits under the configured generated-content directory, and may create a new
 * version before applying the change. Spring calls afterPropertiesSet to load type definitions.
 * modelBootStrap then ensures a root object exists and creates the folders and documents described
 * in the object schema resources. repositoryId must be set through setRepositoryId or
 * createRepository before the methods that use it are called.
 */
package com.galdalor.portal.contentservices.repository.service;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.exceptions.ContentItemCannotBeDeletedException;
import com.galdalor.portal.commons.api.content.impl.ContentRefsImpl;
import com.galdalor.portal.commons.api.content.jaxb.object.CmisObjectType;
import com.galdalor.portal.commons.api.content.jaxb.object.CmisObjects;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.contentservices.bootstrap.ObjectModelBootstrap;
import com.galdalor.portal.contentservices.importexport.domain.impl.RelationshipTarget;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.rendition.service.RenditionService;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;
import com.galdalor.portal.contentservices.repository.exception.LockingException;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.notification.NotificationSender;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.api.DiscoveryService;
import com.galdalor.portal.contentservices.repository.service.api.NavigationService;
import com.galdalor.portal.contentservices.repository.service.api.ObjectService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;
import com.galdalor.portal.contentservices.repository.service.api.RenditionBusinessService;
import com.galdalor.portal.contentservices.repository.service.api.VersioningService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;
import javax.xml.bind.JAXBException;
import javax.xml.transform.sax.SAXSource;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Transactional;
import org.xml.sax.InputSource;

/**
 * Spring calls the InitializingBean and ApplicationContextAware hooks on this bean, which supply
 * the type definitions and the resource loader that the bootstrap methods rely on.
 */
public class BaseRepositoryService implements RepositoryService, InitializingBean, ApplicationContextAware {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(BaseRepositoryService.class);

    /**
     * Shared by almost every method as the target repository; it stays null until setRepositoryId
     * or createRepository assigns it, and bootstrapObjects and createRelationship dereference it
     * directly.
     */
    private String repositoryId;

    @Autowired
    private NavigationService navigationService;

    @Autowired
    private ObjectService objectService;

    @Autowired
    private VersioningService versioningService;

    @Autowired
    private DiscoveryService discoveryService;

    @Autowired
    private RelationshipService relationshipService;

    /**
     * Read only by isGeneratedContent, for the generated-content directory key.
     */
    @Autowired
    BackbaseConfiguration backbaseConfiguration;

    @Autowired
    NotificationSender notificationSender;

    @Autowired
    private ObjectTypeDefinitionService objectTypeDefinitionService;

    @Autowired
    private RenditionBusinessService renditionBusinessService;

    @Autowired
    private ObjectModelBootstrap objectModelBootstrap;

    /**
     * Injected by Spring through setApplicationContext; used to resolve bootstrap schema resources
     * and document resource paths.
     */
    private ApplicationContext applicationContext;


    /**
     * Protected accessors let subclasses reach the injected services without touching the private
     * fields.
     */
    protected DiscoveryService discoveryService() {
        return discoveryService;
    }

    protected ObjectService objectService() {
        return objectService;
    }

    /**
     * Read-only transactions here use noRollbackFor = Exception.class, so an exception thrown from
     * a lookup does not mark the surrounding transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryDefinition getRepositoryDefinition(final String repositoryId) {
        return objectService.getRepositoryDefinition(repositoryId);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Map<String, RepositoryDefinition> getRepositoriesDefinitions() {
        // Keyed by each definition's own repository id; if two definitions share an id, the later
        // one in the list wins.
        Map<String, RepositoryDefinition> result = new HashMap<String, RepositoryDefinition>();
        List<RepositoryDefinition> repositoriesDefinitions = objectService.getRepositoriesDefinitions();
        for (RepositoryDefinition repositoryDefinition : repositoriesDefinitions) {
            result.put(repositoryDefinition.getRepositoryId(), repositoryDefinition);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getObjectByObjectId(final String objectId, final Set<String> filters,
                                                IncludeRelationships includeRelationships,
                                                final Boolean includeAllowableActions) {
        RepositoryObject result = null;
        result = objectService.getObjectByObjectId(repositoryId, objectId, filters, includeAllowableActions);
        // includeRelationships returns at once for a null result or for IncludeRelationships.NONE,
        // so a missing object comes back as null rather than failing here.
        includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);
        return result;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public boolean isReferencedObjectExists(final RelationshipTarget relationshipTarget) {
        // Existence is checked in the target's own repository, which may differ from the
        // repository this service is bound to.
        return objectService.isObjectExists(relationshipTarget.getContentId(), relationshipTarget.getRepositoryId());
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ObjectData getRelationshipObject(String objectId) {
        return relationshipService.getRelationship(objectId);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<RepositoryObject> getAllVersions(final String versionSeriesId, final String filter,
                                                 final Boolean includeAllowableActions, final ExtensionsData extension) {
        return versioningService.getAllVersions(repositoryId, versionSeriesId, filter, includeAllowableActions);
    }

    @Override
    @Transactional
    public String checkIn(final String objectId, final Boolean major, final Properties properties,
                          final ContentStream contentStream, final String checkinComment) {
        return versioningService.checkIn(repositoryId, objectId, major, properties, contentStream, checkinComment);
    }

    @Override
    @Transactional
    public String checkIn(final RepositoryObject existingDocument, final Boolean major, final Properties properties,
                          final ContentStream contentStream, final String checkinComment) {
        return versioningService.checkIn(repositoryId, existingDocument, major, properties, contentStream,
                checkinComment);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getObjectByPath(final String path, final Set<String> filters,
                                            IncludeRelationships includeRelationships,
                                            final Boolean includeAllowableActions) {
        RepositoryObject result = objectService.getObjectByPath(repositoryId, path, filters, includeAllowableActions);
        includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);
        return result;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getObjectByPathVersion(final String path, final String version, final Set<String> filters,
                                                   IncludeRelationships includeRelationships,
                                                   final Boolean includeAllowableActions) {
        RepositoryObject result = objectService.getObjectByPathAtVersion(repositoryId, path, version, filters,
                includeAllowableActions);
        includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);
        return result;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ObjectList getObjectRelationships(String objectId, Boolean includeSubRelationshipTypes,
                                             RelationshipDirection relationshipDirection) {
        // The relationship type is fixed to structured content. The caller's
        // includeSubRelationshipTypes is overwritten with FALSE, and paging arguments are passed
        // as null.
        String typeId = RelationshipType.STRUCTURED_CONTENT.value();
        Boolean includeAllowableActions = Boolean.FALSE;
        // TODO: handle creation of subrelationshipTypes
        includeSubRelationshipTypes = Boolean.FALSE;
        // TODO: handle max items, skip count, etc
        return relationshipService.getObjectRelationships(repositoryId, objectId, includeSubRelationshipTypes,
                relationshipDirection, typeId, null, includeAllowableActions, null, null, null);
    }

    @Override
    @Transactional
    public void revertVersion(String objectId, String version, boolean pageRevert) {
        // The object is loaded only to decide whether it lies in the generated-content directory;
        // that flag travels to the versioning service together with the revert request.
        RepositoryObject repositoryObject = objectService.getObjectByObjectId(repositoryId, objectId, null, true);
        boolean generatedContent = isGeneratedContent(repositoryObject);
        versioningService.revertVersion(repositoryId, objectId, version, generatedContent, pageRevert);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getRootObject() {
        return objectService.getRootObject(repositoryId);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getRootFolder() {
        // Same result as getRootObject; kept as a second name for the same lookup.
        return getRootObject();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getFolderByPath(final String path) {
        // Returns whatever object the path resolves to, with allowable actions and without
        // relationships; no check is made that it is a folder.
        return getObjectByPath(path, null, IncludeRelationships.NONE, true);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<RepositoryObject> getChildren(final String folderId, final Set<String> filters, final String orderBy,
                                              IncludeRelationships includeRelationships, final Boolean includeAllowableActions,
                                              final BigInteger maxItems, final BigInteger skipCount) {
        List<RepositoryObject> results = navigationService.getChildren(repositoryId, folderId, filters, orderBy,
                includeAllowableActions, maxItems, skipCount);
        // Relationships are loaded per child, so a page of N children costs N extra relationship
        // queries unless includeRelationships is NONE.
        for (RepositoryObject result : results) {
            includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);
        }
        return results;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<RepositoryObject> getRepositoryContent(String pRepositoryId) {
        List<RepositoryObject> repositoryContent = objectService.getRepositoryContent(pRepositoryId);
        for(RepositoryObject repositoryObject : repositoryContent){
            // Every object gets its relationships in the SOURCE direction, regardless of any
            // caller preference.
            includeRelationships(repositoryObject, IncludeRelationships.SOURCE, RelationshipType.STRUCTURED_CONTENT);
        }
        return repositoryContent;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public InputStream getInputStream(String objectId) throws IOException {
        // Loads the object without allowable actions, since only its content is needed, then
        // streams that content.
        return objectService.getInputStream(objectService.getObjectByObjectId(repositoryId,objectId,null,false));
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public InputStream getInputStream(RepositoryObject document) throws IOException {
        return objectService.getInputStream(document);
    }

    @Override
    @Transactional
    public void moveObject(String objectId, String toFolderId) throws ContentServiceException {
        RepositoryObject repositoryObject = objectService.getObjectByObjectId(repositoryId, objectId, null, true);
        // The version step runs before the move and is skipped for non-versionable objects and for
        // objects in the generated-content directory.
        boolean isGeneratedContent = isGeneratedContent(repositoryObject);
        createNewVersion(repositoryObject, isGeneratedContent);
        objectService.moveObject(repositoryId, objectId, toFolderId);
    }

    @Override
    @Transactional
    public void updateProperties(Holder<String> objectId, Holder<String> changeToken, Properties properties, ExtensionsData extension) throws ContentServiceException {
        RepositoryObject repositoryObject = objectService.getObjectByObjectId(repositoryId, objectId.getValue(), null, true);
        boolean isGeneratedContent = isGeneratedContent(repositoryObject);
        createNewVersion(repositoryObject, isGeneratedContent);
        // The trailing flag is true only for objects outside the generated-content directory,
        // matching the case in which a version was just created.
        objectService.updateProperties(repositoryId, objectId, changeToken, properties, !isGeneratedContent);
    }

    @Override
    @Transactional
    public void createRendition(RenditionService renditionService, final ObjectData objectData) {
        renditionBusinessService.createRendition(repositoryId, renditionService, objectData);
    }

    @Override
    @Transactional
    public void updateRendition(RenditionService renditionService, ObjectData objectData) {
        renditionBusinessService.updateRendition(repositoryId, renditionService, objectData);
    }

    @Override
    @Transactional
    public void deleteRendition(RenditionService renditionService, ObjectData objectData) {
        renditionBusinessService.deleteRendition(repositoryId, renditionService, objectData);
    }

    @Override
    @Transactional
    public ContentStream getRenditionContentStream(String objectId, String streamId) {
        return renditionBusinessService.getRenditionContentStream(objectId, streamId);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<RenditionData> getRenditions(final String objectId, final String renditionFilter,
                                             final BigInteger maxItems, final BigInteger skipCount, ExtensionsData extension) {
        return renditionBusinessService.getRenditions(repositoryId, objectId, renditionFilter, maxItems, skipCount);
    }

    @Override
    @Transactional
    public void updateObject(final String objectId,
                              final Map<String, PropertyData<?>> properties,
                              final ContentStream contentStream, final boolean createVersion) {
        // Loaded with allowable actions; the stored properties are needed below even when no
        // version is created.
        final RepositoryObject repositoryObject = objectService.getObjectByObjectId(repositoryId, objectId, null, true);
    	if(createVersion) {
    		boolean isGeneratedContent = isGeneratedContent(repositoryObject);
    		// The new content stream is handed to the version step, so the version is created with
    		// the incoming content rather than none.
    		createNewVersion(repositoryObject, isGeneratedContent, contentStream);
    	}
        Map<String, PropertyData<?>> propertyDataMap = repositoryObject.getProperties().getProperties();
        // The caller's properties are copied into a fresh PropertiesImpl; the stored base type id
        // and object type id are then added under their own ids, replacing any values the caller
        // supplied for those two.
        PropertiesImpl updatedProperties = new PropertiesImpl(properties.values());
        updatedProperties.addProperty(propertyDataMap.get(PropertyIds.BASE_TYPE_ID));
        updatedProperties.addProperty(propertyDataMap.get(PropertyIds.OBJECT_TYPE_ID));
        objectService.updateObject(repositoryId, objectId, updatedProperties.getProperties(), contentStream);
    }
    
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getParent(final RepositoryObject object, final Set<String> filters,
                                      IncludeRelationships includeRelationships,
                                      final Boolean includeAllowableActions) {
        RepositoryObject result = objectService.getParent(object, filters, includeAllowableActions);
        includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);
        return result;
    }

    @Override
    @Transactional
    public synchronized RepositoryObject createFolder(final Map<String, PropertyData<?>> properties, final String parentFolderId) {
        return objectService.createFolder(repositoryId, properties, parentFolderId);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<RepositoryObject> query(final String cmisQuery, final Boolean showAllVersions, final Set<String> filters,
                                        IncludeRelationships includeRelationships,
                                        final Boolean includeAllowableActions, final BigInteger maxItems, final BigInteger skipCount) {
        // Paging and filtering are done by the discovery service; relationships are attached
        // afterwards to each returned object.
        List<RepositoryObject> results = discoveryService.query(repositoryId, cmisQuery, showAllVersions, filters,
                includeAllowableActions, maxItems, skipCount);
        for (RepositoryObject result : results) {
            includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);
        }
        return results;
    }

    @Override
    @Transactional
    public void updateContent(String objectId, Boolean overwriteFlag, Holder<String> changeToken,
                              ContentStream contentStream) {
        RepositoryObject repositoryObject = objectService.getObjectByObjectId(repositoryId, objectId, null, true);
        boolean isGeneratedContent = isGeneratedContent(repositoryObject);
        // Unlike updateProperties, the version step receives the new content stream before the
        // content itself is replaced.
        createNewVersion(repositoryObject, isGeneratedContent, contentStream);
        objectService.updateContent(repositoryId, objectId, overwriteFlag, changeToken, contentStream,
                !isGeneratedContent);
    }


    @Override
    @Transactional
    public void checkOut(final String objectId, final Boolean contentCopied) {
        versioningService.checkOut(repositoryId, objectId, contentCopied);
    }

    @Override
    @Transactional
    public void checkOut(final RepositoryObject content, final Boolean contentCopied) {
        versioningService.checkOut(content, contentCopied);
    }

    @Override
    @Transactional
    public void cancelCheckOut(final String objectId) {
        versioningService.cancelCheckOut(repositoryId, objectId);
    }

    @Override
    @Transactional
    public void deleteObjectOrCancelCheckOut(final String objectId, final Boolean allVersions) {
        versioningService.deleteObjectOrCancelCheckOut(repositoryId, objectId, allVersions);
    }

    @Override
    @Transactional
    public void deleteAllRenditions() {
        renditionBusinessService.deleteAllRenditions();
    }

    @Override
    @Transactional
    public void deleteObject(final String objectId, final Boolean allVersions, final ExtensionsData extension) {
        // Loaded with allowable actions, since CmisMapper.assertCanDelete is called on this object
        // below.
        RepositoryObject objectToBeDeleted = objectService.getObjectByObjectId(repositoryId, objectId, null, true);

        // Check relationships
        ObjectList relationships = getObjectRelationships(objectId, null, RelationshipDirection.TARGET);
        // Only incoming (TARGET) relationships are gathered, so an object is treated as in use
        // when another object points at it.
        objectToBeDeleted.setRelationships(relationships.getObjects());


        List<RepositoryObject> latestVersionChildren = new LinkedList<RepositoryObject>();

        // Deleting the root is refused quietly: it is logged and the method returns without an
        // exception.
        if (objectToBeDeleted.isRoot()) {
            LOGGER.error(LogEvents.ERROR.ROOT_CANT_BE_DELETED_ERROR);
            return;
        }

        // Any incoming relationship blocks deletion with ContentItemCannotBeDeletedException
        // before any child is looked at.
        if (!relationships.getObjects().isEmpty()){
            LOGGER.error(LogEvents.ERROR.DELETING_OBJECT_FAILED_OBJECT_IS_USED);
            throw new ContentItemCannotBeDeletedException(LogEvents.ERROR.DELETING_OBJECT_FAILED_OBJECT_IS_USED.getMessage());
        }

        CmisMapper.assertCanDelete(objectToBeDeleted);

        // Every child is checked first, with its properties initialised and its incoming
        // relationships attached, so a child that fails assertCanDelete throws before the
        // recursive deletions below begin.
        for (RepositoryObject child : objectToBeDeleted.getChildren()) {
            // Check if relationships exist for the children that are also leaving in the object tree of the one to delete
            child.initializeProperties(null, true);
            child.setRelationships(getObjectRelationships(child.getId(), null, RelationshipDirection.TARGET).getObjects());

            CmisMapper.assertCanDelete(child);
            // Latest-version documents and all folders are deleted, each through this method with all its
            // versions and its own children. Older versions are expected to go with their version series.
            if (child.isLatestVersion() || !CmisMapper.isDocument(child)){
                latestVersionChildren.add(child);
            }
        }

        if (!latestVersionChildren.isEmpty()) {
            for (RepositoryObject child : latestVersionChildren) {
                    // Each child is deleted with allVersions forced to true, whatever the caller
                    // passed, and reloaded by id inside the recursive call. The recursion repeats
                    // the root, relationship and assertCanDelete checks at every level.
                    deleteObject(child.getId(), true, extension);
            }
        }
        // The parent goes last, after its subtree, using the caller's allVersions flag.
        objectService.deleteObject(repositoryId, objectToBeDeleted, allVersions);
    }

    @Override
    @Transactional
    public void deleteObject(final RepositoryObject objectData, final Boolean allVersions) {
        // Deletes directly: none of the root, relationship or child checks of the id-based
        // overload run here.
        objectService.deleteObject(repositoryId, objectData, allVersions);
    }

    @Override
    @Transactional
    public ObjectData createDocument(final Properties properties, final String folderId,
                                     final ContentStream contentStream, final VersioningState versioningState, final String objectTypeId) {
        return objectService.createDocument(repositoryId, properties, folderId, contentStream, versioningState, objectTypeId);
    }

    @Override
    @Transactional
    public ObjectData createFolder(final Properties properties, final String parentId, final String objectId) {
        // Delegates using the map form of the properties; the id of the new folder is assigned by
        // the object service.
        return objectService.createFolder(repositoryId, properties.getProperties(), parentId);
    }

    @Override
    @Transactional
    public ObjectData createRelationship(Properties properties) {
        // A relationship must originate in this repository. When bb:sourceRepositoryId is absent
        // it is added with this repository's id, which needs properties to be a PropertiesImpl for
        // the cast. When present and different, for example "repoB" while bound to "repoA",
        // CmisNotSupportedException is thrown.
        PropertyData<?> sourceRepositoryId = properties.getProperties().get("bb:sourceRepositoryId");
        if (sourceRepositoryId == null) {
        	sourceRepositoryId = new PropertyIdImpl("bb:sourceRepositoryId", repositoryId);
        	((PropertiesImpl) properties).addProperty(sourceRepositoryId);
        } else if (!repositoryId.equals(sourceRepositoryId.getFirstValue())) {
			throw new CmisNotSupportedException(
					"Cannot create relationship in "
							+ repositoryId
							+ ". Specified source object is in a different repository: "
							+ sourceRepositoryId.getFirstValue());
		}

        return relationshipService.createRelationship(properties);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<TypeDefinitionContainer> getTypeDescendants(final BigInteger depth, final String typeId,
                                                            final Boolean includePropertyDefinitions) {

        return objectTypeDefinitionService
                .getTypeDescendants(depth, typeId, includePropertyDefinitions);
    }

    @Override
    @Transactional
    public RepositoryObject createDocument(final Map<String, PropertyData<?>> properties,
                                           final ContentStream content, final String parentFolderId) {
        return objectService.createDocument(repositoryId, properties, content, parentFolderId, null);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ContentStream getContentStream(String objectId, String streamId, BigInteger offset, BigInteger length) {
        // A non-empty streamId selects a rendition stream; otherwise streamId is null or empty and
        // the primary content is read with the given offset and length.
        if (StringUtils.isNotEmpty(streamId)) {
            return renditionBusinessService.getRenditionContentStream(objectId, streamId);
        }

        try {
            return objectService.getContentStream(repositoryId, objectId, streamId, offset, length);
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_STREAM_RETRIEVAL_ERROR, e);
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ContentStream getContentStream(RepositoryObject objectData) {
        try {
            return objectService.getContentStream(objectData);
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_STREAM_RETRIEVAL_ERROR, e);
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public String getBaseType(final String objectTypeId) {
        return objectTypeDefinitionService.getBaseType(objectTypeId);
    }

    @Override
    public TypeDefinition getTypeDefinition(String typeId) {
        // getTypeById's result is dereferenced directly, so the type id must be known to the type
        // definition service.
        return objectTypeDefinitionService.getTypeById(typeId).getTypeDefinition();
    }

    private void createRoot() {
        objectService.createRoot(repositoryId);
    }

    @Override
    @Transactional
    public void lockContent(final ContentRefs pContentRefs) {
        // Refs are processed in order. A missing object is logged and skipped. A versionable
        // object that is not yet checked out is checked out without copying content. A conflict
        // aborts the remaining refs with LockingException.
        for (ContentRefsImpl.ContentRef contentRef : pContentRefs.getAllRefs()) {
            // Calls this class's own method directly, so the lookup joins the current transaction
            // instead of opening a read-only one.
            RepositoryObject content = getObjectByObjectId(contentRef.getObjectId(), null, IncludeRelationships.NONE, true);
            if (content == null) {
                LOGGER.info("content for path {} could not be found for locking",
                        contentRef.getCmisPath());
                continue;
            }
            try {
                if (content.isVersionable() && !isCheckedOut(content)) {
                    versioningService.checkOut(content, Boolean.FALSE); // no
                    // content
                    // preparation
                }
            } catch (CmisUpdateConflictException e) {
                LOGGER.error(LogEvents.ERROR.UNEXPECTED_LOCKING_EXCEPTION, e);
                throw new LockingException(e.getMessage());
            }
        }
    }

    @Override
    @Transactional
    public void unlockContent(final ContentRefs pContentRefs) {
        // Mirror of lockContent: versionable objects that are currently checked out have their
        // checkout cancelled, and a conflict stops the loop with LockingException.
        for (ContentRefsImpl.ContentRef contentRef : pContentRefs.getAllRefs()) {
            RepositoryObject content = getObjectByObjectId(contentRef.getObjectId(), null, IncludeRelationships.NONE, true);
            if (content == null) {
                LOGGER.info("content for path {} could not be found for unlocking",
                        contentRef.getCmisPath());
                continue;
            }
            try {
                if (content.isVersionable() && isCheckedOut(content)) {
                    versioningService.cancelCheckOut(content);
                }
            } catch (CmisUpdateConflictException e) {
                LOGGER.error(LogEvents.ERROR.UNEXPECTED_UNLOCKING_EXCEPTION, e);
                throw new LockingException(e.getMessage());
            }
        }
    }

    /**
     * Reads cmis:isVersionSeriesCheckedOut from the object's current properties through
     * CmisMapper; no versioning service call is made.
     */
    private boolean isCheckedOut(final RepositoryObject content) {
        Map<String, PropertyData<?>> properties = content.getProperties().getProperties();
        return CmisMapper.getBooleanPropertyOrFalse(properties,
                PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
    }

    @Override
    @Transactional
    public void unlockPublishedContent(ContentRefs contentRefs) {
        // The count is boxed explicitly because the logger takes object arguments.
        LOGGER.debug("unlockPublishedContent({} items)", Integer.valueOf(contentRefs.getAllRefs().size()));
        performLockingAction(contentRefs, ObjectServiceAction.PUBLISH);
    }

    @Override
    @Transactional
    public void unlockUnpublishedContent(ContentRefs contentRefs) {
        LOGGER.debug("unlockUnpublishedContent({} items)", Integer.valueOf(contentRefs.getAllRefs().size()));
        performLockingAction(contentRefs, ObjectServiceAction.UNPUBLISH);
    }

    /**
     * Both unlock flavours first release any checkout and then apply the publish or unpublish
     * marking. The marking also applies to non-versionable objects. On a conflict the
     * LockingException keeps the original exception as its cause.
     */
    private void performLockingAction(final ContentRefs contentRefs, final ObjectServiceAction action) {
        LOGGER.debug("performLockingAction(paths, {})", action);
        for (ContentRefsImpl.ContentRef contentRef : contentRefs.getAllRefs()) {
            RepositoryObject content = getObjectByObjectId(contentRef.getObjectId(), null, IncludeRelationships.NONE, true);
            if (content == null) {
                LOGGER.info("content for objectId {} could not be found for (un)locking",
                        contentRef.getObjectId());
                continue;
            }
            try {
                if (content.isVersionable() && isCheckedOut(content)) {
                    versioningService.cancelCheckOut(content);
                }
            } catch (CmisUpdateConflictException e) {
                LOGGER.error(LogEvents.ERROR.UNEXPECTED_LOCKING_ACTION_EXCEPTION, e);
                throw new LockingException(e.getMessage(), e);
            }
            action.perform(objectService, repositoryId, content);
        }
    }

    private boolean isObjectExistByPath(final String lookByPath) {
        return objectService.isObjectExistByPath(repositoryId, lookByPath);
    }

    /**
     * Setters let wiring or tests replace the autowired instance.
     */
    public void setObjectService(final ObjectService pObjectService) {
        this.objectService = pObjectService;
    }

    public void setObjectTypeDefinitionService(
            final ObjectTypeDefinitionService objectTypeDefinitionService) {
        this.objectTypeDefinitionService = objectTypeDefinitionService;
    }

    @Override
    @Transactional
    public void createRootRepositoryObject() throws IOException, JAXBException {
        LOGGER.debug("Loading default objects...");
        // Idempotent: the root is created only when getRootObject finds none.
        if (getRootObject() == null) {
            createRoot();
        }
    }
    
    /**
     * Creates the root object if missing and bootstraps the objects described in the
     * object schema resources into this repository.
     */
    @Override
    @Transactional
    public void modelBootStrap() throws IOException, JAXBException {
        LOGGER.debug("modelBootStrap()");
        if (getRootObject() == null) {
            createRoot();
        }

        // The schema location may match several resources; each one that exists is unmarshalled
        // into CmisObjects and bootstrapped in the order returned.
        Resource[] resources = applicationContext.getResources(objectModelBootstrap.getObjectSchema());
        LOGGER.debug("process {} Resources", Integer.valueOf(resources.length));
        for (Resource resource : resources) {
            LOGGER.debug("bootstrapping from [{}]", resource.getFilename());
            if (resource.exists()) {
                LOGGER.debug("Bootstrapping object models from " + resource.getFilename());
                SAXSource source = new SAXSource(new InputSource(resource.getInputStream()));
                CmisObjects cmisObjects = objectModelBootstrap.getUnmarshaller()
                        .unmarshal(source, CmisObjects.class).getValue();
                bootstrapObjects(cmisObjects);
            }
        }
    }

    @Override
    @Transactional
    public void createRepository(CmisRepositoryType repository) {
        // The field is assigned only after the object service returns, so a failed creation leaves
        // the current binding unchanged.
        objectService.createRepository(repository);
        repositoryId = repository.getRepositoryId();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<PropertyDefinition> getDefinitionsForType(String typeId) {
        return objectTypeDefinitionService.getPropertyDefinitionsForType(typeId);
    }

    private void bootstrapObjects(CmisObjects cmisObjects) {
        // The schema's repositoryId is compiled as a regular expression that must match the whole
        // bound id. For example "content.*" applies the file to "contentRepository", and entries
        // for other repositories are ignored.
        Pattern pattern = Pattern.compile(cmisObjects.getRepositoryId());
        Matcher matcher = pattern.matcher(repositoryId);
        if(matcher.matches()) {

            // Get all of the objects in the repository specification file
            List<CmisObjectType> objects = cmisObjects.getCmisObject();

            for (CmisObjectType object : objects) {
                // Extract the properties from the jaxb object.
                Map<String, PropertyData<?>> transformedProperties = objectModelBootstrap
                        .transformProperties(object.getProperties());

                // Every entry must carry cmis:name; its first value is used without a null check.
                String name = transformedProperties.get(PropertyIds.NAME).getFirstValue().toString();

                // if no path is set use name to construct one
                String path ;
                // Without cmis:path the object is placed at the top level, for example name
                // "images" gives path "/images".
                if(transformedProperties.get(PropertyIds.PATH) == null) {
                    path = "/" + name;
                } else {
                    path = transformedProperties.get(PropertyIds.PATH).getFirstValue().toString();
                }

                // A plain suffix test between path and name; entries whose path does not end with
                // the name are only logged.
                if (path.endsWith(name)) {
                    LOGGER.debug("bootstrapping object: {}", name);
                    // Objects already present at the path are skipped, so bootstrapping can run
                    // again without duplicating content.
                    if (!isObjectExistByPath(path)) {
                        PropertyData<?> propertyData = transformedProperties.get(PropertyIds.OBJECT_TYPE_ID);
                        // Entries without cmis:objectTypeId are skipped silently, and base types
                        // other than folder and document create nothing.
                        if(propertyData != null) {
                            String objectTypeValue = propertyData.getFirstValue().toString();
                            TypeDefinition typeDefinition = getTypeDefinition(objectTypeValue);
                            // "/" is the fallback parent id when the parent path cannot be
                            // resolved: silently for folders, with an error log for documents.
                            String parentId = "/";
                            if (BaseTypeId.CMIS_FOLDER.value().equals(typeDefinition.getBaseTypeId().value())) {
                                String parentPath = "/";
                                // Parent path is everything before the last slash, for example
                                // "/a/b" gives "/a", while "/b" gives "" and falls back to "/".
                                // The path must contain a slash, or substring(0, -1) throws.
                                String tmp = path.substring(0, path.lastIndexOf('/'));
                                if(!tmp.isEmpty()) {
                                    parentPath = tmp;
                                }
                                // The parent must already exist, so schema entries have to list
                                // parents before their children.
                                RepositoryObject parent = getObjectByPath(parentPath, null, IncludeRelationships.NONE, false);
                                parentId = parent != null ? parent.getId() : parentId;
                                createFolder(transformedProperties, parentId);
                            } else if (BaseTypeId.CMIS_DOCUMENT.value().equals(typeDefinition.getBaseTypeId().value())) {

                                ContentStream contentStream = null;
                                // Content is optional; without a bootstrap resource path the
                                // document is created with a null stream.
                                if (object.getBootStrap() != null && object.getBootStrap().getResourcePath() != null) {
                                    contentStream = getContentStreamFromResource(object.getBootStrap().getResourcePath());
                                }
                                String parentPath = "/";
                                String tmp = path.substring(0, path.lastIndexOf('/'));
                                if(!tmp.isEmpty()) {
                                    parentPath = tmp;
                                }
                                RepositoryObject parent = getObjectByPath(parentPath, null, IncludeRelationships.NONE, false);

                                if (parent != null) {
                                    parentId = parent.getId();
                                }
                                else {
                                    LOGGER.error(LogEvents.ERROR.CONTENT_PARENT_FOLDER_NOT_FOUND, parentPath);
                                }
                                LOGGER.debug("creating document: {}, with content-stream: {}", name, contentStream);
                                // The transformed schema properties, path included, are passed
                                // unchanged to document creation.
                                createDocument(transformedProperties, contentStream, parentId);
                            }
                        }
                    } else {
                        LOGGER.debug("Skipping bootstrapping of object: " + name + ", it already exist");
                    }
                } else {
                    LOGGER.debug("name isn't in object's path: '{}', '{}'", name, path);
                }
            }
        }
    }

    /**
     * Returns null when the resource is missing or cannot be read; the document is then created
     * without content.
     */
    private ContentStream getContentStreamFromResource(String resourcePath) {
        try {
            Resource resource = applicationContext.getResource(resourcePath);

            if (resource.exists()) {
                MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
                // The type is looked up from the file name. Each read consumes the stream, so the
                // resource is opened twice: once to count bytes for the length, and a fresh stream
                // is handed to ContentStreamImpl unread.
                String mimeType = mimeTypesMap.getContentType(resource.getFilename());
                long length = IOUtils.toByteArray(resource.getInputStream()).length;
                BigInteger biLength = BigInteger.valueOf(length);
                return new ContentStreamImpl(resource.getFilename(), biLength, mimeType, resource.getInputStream());

            } else {
                LOGGER.debug("can't locate resource: " + resourcePath);
            }
        } catch (FileNotFoundException e) {
            LOGGER.debug("can't find resource: {}", resourcePath);
        } catch (IOException e) {
            LOGGER.debug("error reading resource: {}", resourcePath);
        }

        return null;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once after injection, so type definitions are loaded before getTypeDefinition and
        // getBaseType are used during bootstrap.
        objectTypeDefinitionService.loadObjectTypeDefinitions();
    }

	@Override
	public void setApplicationContext(ApplicationContext pApplicationContext)
			throws BeansException {
		this.applicationContext = pApplicationContext;
	}

	@Override
	public String getRepositoryId() {
		return this.repositoryId;
	}

	@Override
	public void setRepositoryId(String pRepositoryId) {
		this.repositoryId = pRepositoryId;
	}

	@Override
	@Transactional
	public void deleteRepository(String repositoryId) throws IOException {
		// Uses the given id, not the bound one; the repositoryId field is left unchanged.
		objectService.deleteRepository(repositoryId);
	}

    public void setVersioningService(VersioningService versioningService) {
        this.versioningService = versioningService;
    }

    /**
     * Selects which publish-state call performLockingAction makes after the checkout is released;
     * each constant forwards to one ObjectService method.
     */
    private enum ObjectServiceAction {
        PUBLISH {
            void perform(final ObjectService objectService, final String repositoryId, final RepositoryObject repositoryObject) {
                objectService.markAsPublished(repositoryId, repositoryObject);
            }
        },
        UNPUBLISH {
            void perform(final ObjectService objectService, final String repositoryId, final RepositoryObject repositoryObject) {
                objectService.markAsUnpublished(repositoryId, repositoryObject);
            }
        };

        abstract void perform(ObjectService objectService, String repositoryId, RepositoryObject repositoryObject);
    }

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public RepositoryObject getObjectOfLatestVersion(String objectId, String versionSeriesId, IncludeRelationships includeRelationships) {
	    // The version series id sent to the versioning service is read from the stored object, so
	    // the object must exist.
	    RepositoryObject objectData = getObjectByObjectId(objectId, null, IncludeRelationships.NONE, true);
		RepositoryObject result = versioningService.getObjectOfLatestVersion(objectId, objectData.getVersionSeriesId());
		includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);
		return result;
	}

	@Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public boolean isGeneratedContent(RepositoryObject object) {
		// Decided by RepositoryObject.isParent against the configured
		// backbase.generatedContent.dir. Such objects skip automatic versioning and get a false
		// flag on property and content updates.
		return object.isParent(backbaseConfiguration.getString("backbase.generatedContent.dir"));
	}

    @Override
    @Transactional
	public String createFolderTree(String folderPath) {
        LOGGER.debug("createFolderTree({})", folderPath);
        // A single trailing slash is dropped, so "/a/b/" and "/a/b" resolve alike, and "/" becomes
        // "", which maps to the root.
        if (folderPath.length() > 0 && folderPath.charAt(folderPath.length() - 1) == '/') {
            folderPath = folderPath.substring(0, folderPath.length() - 1);
        }
        Stack<String> foldersToCreate = new Stack<String>();

        String pathCandidate = folderPath;
        RepositoryObject folderCandidate = getContentObjectData(folderPath);
        // Walks upward until an existing object is found. For "/a/b/c" with only "/a" present, it
        // pushes "c" and then "b" and stops at "/a"; if nothing exists it ends at "" and uses the
        // root. The path must start with "/" and the root must exist, or substring(0, -1) throws.
        while (folderCandidate == null) {
            int lastSlash = pathCandidate.lastIndexOf("/");
            String lastpart = pathCandidate.substring(lastSlash + 1);
            LOGGER.debug("push({})",lastpart);
            foldersToCreate.push(lastpart);
            pathCandidate = pathCandidate.substring(0, lastSlash);
            folderCandidate = getContentObjectData(pathCandidate);
        }

        String folderId = folderCandidate.getId();
        // Pops in reverse, so "b" is created under "/a" and "c" under "b"; the id of the deepest
        // folder is returned. If the full path already exists, nothing is created and its id is
        // returned.
        while (!foldersToCreate.empty()) {
            String folderName = foldersToCreate.pop();
            LOGGER.debug("pop({})",folderName);
            Map<String, PropertyData<?>> newProps = new HashMap<String, PropertyData<?>>();
            newProps.put(PropertyIds.NAME, new PropertyStringImpl(PropertyIds.NAME, folderName));
            RepositoryObject newFolder = createFolder(newProps, folderId);
            folderId = newFolder.getId();
        }
        return folderId;
	}
	
	
	@Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
	public RepositoryObject getContentObjectData(String path) {
		RepositoryObject folderCandidate = null;
		// An empty path stands for the root, since getObjectByPath is not asked to resolve "".
		if (path.length() == 0) {
			folderCandidate = getRootObject();
		} else {
			folderCandidate = getObjectByPath(path, null, IncludeRelationships.NONE, true);
		}
		return folderCandidate;
	}

	/**
	 * A null stream means the new version is created without replacement content.
	 */
	private void createNewVersion(RepositoryObject repositoryObject, boolean isGeneratedContent) {
		createNewVersion(repositoryObject, isGeneratedContent, null);
	}

	private void createNewVersion(RepositoryObject repositoryObject, boolean isGeneratedContent,
			ContentStream stream) {
		// Only versionable objects outside the generated-content directory get a new version; all
		// others pass through unchanged.
		if (repositoryObject.isVersionable() && !isGeneratedContent) {
			versioningService.createNewVersion(repositoryId, repositoryObject.getId(), null, stream);
		}
	}

    private void includeRelationships(ObjectData repositoryObject, IncludeRelationships includeRelationships, RelationshipType... relationshipTypes) {
        // Lookups that found nothing pass null here, so null is tolerated rather than treated as
        // an error.
        if(repositoryObject == null) {
            return;
        }
        RelationshipType relationshipType = RelationshipType.STRUCTURED_CONTENT;
        // At least one type must be given, since relationshipTypes[0] is read even for an empty
        // array. Only a single STRUCTURED_CONTENT is accepted; anything else throws
        // CmisNotSupportedException.
        if (relationshipTypes.length <= 1 && RelationshipType.STRUCTURED_CONTENT.equals(relationshipTypes[0])) {
            if (includeRelationships != null && !IncludeRelationships.NONE.equals(includeRelationships)) {
                RelationshipDirection direction;
                // TARGET maps to TARGET, BOTH to EITHER, and SOURCE or any other value to SOURCE.
                switch (includeRelationships) {
                    case TARGET:
                        direction = RelationshipDirection.TARGET;
                        break;
                    case BOTH:
                        direction = RelationshipDirection.EITHER;
                        break;
                    default:
                        direction = RelationshipDirection.SOURCE;
                }
                // The object must be a RepositoryObjectImpl for the cast below. Relationships are
                // looked up in the bound repository, not in the object's own.
                List<RepositoryRelationship> relationships = relationshipService.getRelationships(repositoryId, repositoryObject.getId(), relationshipType, direction);

                ((RepositoryObjectImpl)repositoryObject).setRelationships(relationships);
            }
        } else {
            throw new CmisNotSupportedException("Not implemented. Only Structured Content Relationships are supported");
        }
    }
    
	@Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public RepositoryObject getRootFolder(String theRepositoryId) {
		// Looks up the root of the given repository, not the bound one.
		return objectService.getRootObject(theRepositoryId);
	}

}
