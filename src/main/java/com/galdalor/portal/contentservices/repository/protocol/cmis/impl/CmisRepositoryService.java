/*
 * Exposes a content repository through the Apache Chemistry OpenCMIS server interface by turning
 * each CMIS call into a call on the RepositoryService that RepositoryFactory returns for the given
 * repository id. Most write operations call NotificationSender before and after the repository
 * change, and several turn ContentServiceException into CMIS exceptions. Read operations rebuild
 * returned objects without renditions, attach the renditions the rendition filter asks for, and
 * record ObjectInfo entries in a per-instance map that the Chemistry framework reads through
 * getObjectInfo. The map, the addObjectInfos flag and the call context are instance state, and the
 * bean is prototype-scoped, so each lookup of it gets its own copy of that state.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.commons.RepositoryConstants;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.notification.NotificationSender;
import com.galdalor.portal.contentservices.repository.protocol.cmis.ContextCallAware;
import com.galdalor.portal.contentservices.repository.protocol.cmis.CustomCmisService;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.ObjectBuilder;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.structuredcontent.stream.StructuredContentStream;
import com.galdalor.portal.contentservices.structuredcontent.stream.StructuredContentStreamProcessor;
import com.galdalor.portal.contentservices.util.FilterUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.FailedToDeleteData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionList;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.FailedToDeleteDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderContainerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectParentDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.TypeDefinitionListImpl;
import org.apache.chemistry.opencmis.commons.impl.server.AbstractCmisService;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.ObjectInfo;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * CMIS service bean registered as prototype-scoped and exposed through an interface proxy. It
 * holds mutable per-instance state (call context, ObjectInfo map, recording flag), so one instance
 * is meant to serve one sequence of calls rather than being shared across requests.
 */
@Repository("cmisRepositoryService")
@Scope(value = "prototype", proxyMode = ScopedProxyMode.INTERFACES)
public class CmisRepositoryService extends AbstractCmisService implements ContextCallAware, CustomCmisService {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(CmisRepositoryService.class);
    /**
     * Depth used by getDescendants and getFolderTree when the caller passes null; a depth of one
     * returns only the direct children of the folder.
     */
    private static final BigInteger DEFAULT_DEPTH = BigInteger.ONE;

    /**
     * Set by setCallContext and returned unchanged by getCallContext; nothing else in this class
     * reads it.
     */
    private CallContext context;

    @Autowired
    @Qualifier("repositoryFactory")
    private RepositoryFactory repositoryFactory;
    @Autowired
    private StructuredContentStreamProcessor structuredContentStreamProcessor;
    /**
     * ObjectInfo entries keyed by object id. It stays null until getObjectInfoMap first creates
     * it, and clearObjectInfos sets it back to null so the next access starts empty.
     */
    private Map<String, ObjectInfo> objectInfoMap;
    /**
     * When false, addObjectInfo discards every entry. getObjectInfo turns it off around its own
     * internal getObject call so that call does not store an entry before getObjectInfo stores it,
     * and restores it afterwards.
     */
    private boolean addObjectInfos = true;

    @Autowired
    private NotificationSender notificationSender;

    @Override
    public List<TypeDefinitionContainer> getTypeDescendants(final String repositoryId, final String typeId, final BigInteger depth,
            final Boolean includePropertyDefinitions, final ExtensionsData extension) {
        // Argument order differs from the CMIS signature: depth goes first and typeId second. The
        // extension data is not passed on.
        return getRepositoryService(repositoryId).getTypeDescendants(depth, typeId, includePropertyDefinitions);
    }

    @Override
    public void deleteObject(final String repositoryId, final String objectId, final Boolean allVersions, final ExtensionsData extension) {
        // Notifications bracket the delete: listeners hear about it before the object goes away,
        // and the after-delete notice is only sent if the delete returns without throwing.
        notificationSender.notifyBeforeDelete(repositoryId, objectId);
        super.deleteObject(repositoryId, objectId, allVersions, extension);
        notificationSender.notifyAfterDelete(repositoryId, objectId);
    }

    @Override
    public void deleteObjectOrCancelCheckOut(String repositoryId, String objectId, Boolean allVersions, ExtensionsData extension) {
        // The before-delete notice goes out before the try block, so it is sent even when the
        // delete then fails.
        notificationSender.notifyBeforeDelete(repositoryId, objectId);

        try {
            // The after-delete notification sits inside the try block, so a failure raised by it
            // is converted by the catch blocks below just like a failed delete.
            getRepositoryService(repositoryId).deleteObjectOrCancelCheckOut(objectId, allVersions);
            notificationSender.notifyAfterDelete(repositoryId, objectId);
        } catch (ContentServiceException cse) {
            LOGGER.error(LogEvents.ERROR.DELETE_OBJECT_OR_CANCEL_CHECKOUT, repositoryId, objectId);
            // Only the message of the ContentServiceException is carried into the CMIS exception;
            // the original exception is not attached as its cause.
            throw new CmisObjectNotFoundException(cse.getMessage());
        } catch (Exception ex) {
            LOGGER.error(LogEvents.ERROR.DELETE_OBJECT_OR_CANCEL_CHECKOUT_UNEXPECTED, repositoryId, objectId);
            // Any other exception, including CMIS exceptions from the repository service or from
            // the after-delete notice, is turned into a CmisRuntimeException carrying only the
            // message.
            throw new CmisRuntimeException(ex.getMessage());
        }
    }

    @Override
    public void updateObject(final String repositoryId, final java.lang.String objectId, final Properties properties,
            final ContentStream contentStream, final boolean createVersion) {
        // properties must not be null, because its property map is read directly. Unlike the CMIS
        // update calls, only an after-update notification is sent here.
        getRepositoryService(repositoryId).updateObject(objectId, properties.getProperties(), contentStream,
                createVersion);
        notificationSender.notifyAfterUpdateObject(repositoryId, objectId);
    }

    @Override
    public FailedToDeleteData deleteTree(final String repositoryId, final String folderId, final Boolean allVersions,
            final UnfileObject unfileObjects, final Boolean continueOnFailure, final ExtensionsData extension) {
        // The whole folder is removed through a single repository deleteObject call. unfileObjects
        // and continueOnFailure are not read.
        notificationSender.notifyBeforeDelete(repositoryId, folderId);
        getRepositoryService(repositoryId).deleteObject(folderId, allVersions, extension);
        notificationSender.notifyAfterDelete(repositoryId, folderId);
        // A new FailedToDeleteDataImpl with no ids set is returned, so the caller learns of a
        // failure only through an exception thrown above.
        return new FailedToDeleteDataImpl();
    }

    @Override
    public void setContentStream(final String repositoryId, final Holder<String> objectId, final Boolean overwriteFlag,
            final Holder<String> changeToken, final ContentStream contentStream, final ExtensionsData extension) {
        // The object id is read from the holder but the holder is never updated, so callers keep
        // the id they passed in. The change token holder is handed to the repository service
        // unchanged.
        notificationSender.notifyBeforeUpdateContentStream(repositoryId, objectId.getValue(), contentStream);
        getRepositoryService(repositoryId).updateContent(objectId.getValue(), overwriteFlag, changeToken, contentStream);
        notificationSender.notifyAfterUpdateContentStream(repositoryId, objectId.getValue(), contentStream);
    }

    @Override
    public RepositoryInfo getRepositoryInfo(final String repositoryId, final ExtensionsData extension) {
        // Repository metadata comes straight from the factory, without resolving a per-repository
        // RepositoryService.
        return repositoryFactory.getRepositoryInfo(repositoryId);
    }

    @Override
    public List<RepositoryInfo> getRepositoryInfos(final ExtensionsData extension) {
        return repositoryFactory.getRepositoryInfos();
    }

    @Override
    public TypeDefinitionList getTypeChildren(final String repositoryId, final String typeId,
            final Boolean includePropertyDefinitions, final BigInteger maxItems, final BigInteger skipCount,
            final ExtensionsData extension) {
        // Builds one page of type definitions. maxItems and skipCount are not used for paging:
        // every matching type is returned, hasMoreItems is forced to false and numItems simply
        // echoes maxItems.
        final TypeDefinitionListImpl typeDefinitionContainer = new TypeDefinitionListImpl();
        final List<TypeDefinition> typeDefinitionList = new ArrayList<TypeDefinition>();
        final RepositoryService repositoryService = getRepositoryService(repositoryId);
        // A null or empty typeId means the caller asked for the top of the hierarchy, so one
        // definition is returned for each base type listed in
        // RepositoryConstants.SUPPORTED_BASE_TYPES.
        if (StringUtils.isEmpty(typeId)) {
            for (final BaseTypeId baseType : RepositoryConstants.SUPPORTED_BASE_TYPES) {
                typeDefinitionList.add(repositoryService.getTypeDefinition(baseType.value()));
            }
        } else {
            // A descendant query with depth one yields exactly the direct subtypes of typeId. A
            // null includePropertyDefinitions counts as false.
            for (final TypeDefinitionContainer child : repositoryService.getTypeDescendants(BigInteger.ONE, typeId,
                    Boolean.TRUE.equals(includePropertyDefinitions))) {
                typeDefinitionList.add(child.getTypeDefinition());
            }
        }

        typeDefinitionContainer.setList(typeDefinitionList);
        typeDefinitionContainer.setHasMoreItems(false);
        typeDefinitionContainer.setNumItems(maxItems);

        // When property definitions were not requested (null or false), each returned definition's
        // property map is emptied in place. This also covers the base type definitions from the
        // empty-typeId branch, which are fetched with their properties.
        if (!Boolean.TRUE.equals(includePropertyDefinitions)) {
            for (final TypeDefinition type : typeDefinitionContainer.getList()) {
                type.getPropertyDefinitions().clear();
            }
        }
        return typeDefinitionContainer;
    }

    @Override
    public TypeDefinition getTypeDefinition(final String repositoryId, final String typeId, final ExtensionsData extension) {
        return getRepositoryService(repositoryId).getTypeDefinition(typeId);
    }

    @Override
    public ObjectInFolderList getChildren(final String repositoryId, final String folderId, final String filter, final String orderBy,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includePathSegment, final BigInteger maxItems,
            final BigInteger skipCount, final ExtensionsData extension) {
        // Fetches the requested page of children. The filter string is split into a set of
        // property names before it is passed on.
        List<RepositoryObject> children = getRepositoryService(repositoryId).getChildren(folderId,
                FilterUtil.splitFilter(filter, true), orderBy, includeRelationships, includeAllowableActions, maxItems, skipCount);
        List<ObjectData> childrenWithRenditions = new ArrayList<ObjectData>();
        for (RepositoryObject child : children) {
            // Each child is rebuilt with the requested renditions, and its ObjectInfo is recorded
            // when recording is on, so the framework can later build links for it.
            final ObjectData childWithRenditions = initializeRenditions(repositoryId, renditionFilter, extension, child);

            if (addObjectInfos) {
                addObjectInfo(getObjectInfoIntern(repositoryId, childWithRenditions));
            }
            childrenWithRenditions.add(childWithRenditions);
        }
        // The cast relies on CmisMapper.getChildren returning an ObjectInFolderListImpl, which is
        // needed to set numItems below.
        final ObjectInFolderListImpl objectInFolderList = (ObjectInFolderListImpl) CmisMapper.getChildren(childrenWithRenditions);

        // numItems is the total child count, taken from a second getChildren call without filter
        // or paging. For example, a folder with 30 children queried with maxItems 10 returns 10
        // objects with numItems 30.
        objectInFolderList.setNumItems(new BigInteger(Integer.toString(
                getRepositoryService(repositoryId).getChildren(folderId, null, null, IncludeRelationships.NONE, false, null, null).size())));
        return objectInFolderList;
    }

    @Override
    public List<ObjectParentData> getObjectParents(final String repositoryId, final String objectId, final String filter,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includeRelativePathSegment, final ExtensionsData extension) {
        final RepositoryService repositoryService = getRepositoryService(repositoryId);
        // The object itself is loaded without a filter, only to check whether it is the root and
        // to read its name for the path segment.
        final RepositoryObject objectData = repositoryService.getObjectByObjectId(objectId, null, IncludeRelationships.NONE,
                includeAllowableActions);
        // The root folder has no parent, so an empty list is returned instead of an error.
        if (objectData.isRoot()) {
            return new ArrayList<ObjectParentData>();
        }
        // Each object has at most one parent here, so the result is a single-element list holding
        // that parent.
        final RepositoryObject parent = repositoryService.getParent(objectData, FilterUtil.splitFilter(filter, true),
                includeRelationships, includeAllowableActions);
        final ObjectData parentWithRenditions = initializeRenditions(repositoryId, renditionFilter, extension, parent);

        if (addObjectInfos) {
            addObjectInfo(getObjectInfoIntern(repositoryId, parentWithRenditions));
        }
        final ObjectParentDataImpl result = new ObjectParentDataImpl();
        result.setObject(parentWithRenditions);
        // The relative path segment is the child's name, meaning the name under which the object
        // appears inside the returned parent.
        result.setRelativePathSegment(objectData.getName());

        // Collections.singletonList returns an immutable list, so callers cannot add to or remove
        // from the result.
        return Collections.singletonList((ObjectParentData) result);
    }

    @Override
    public ObjectData getObject(final String repositoryId, final String objectId, final String filter,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includePolicyIds,
            final Boolean includeAcl, final ExtensionsData extension) {
        // A null id is rejected up front with IllegalArgumentException rather than a CMIS
        // exception.
        if (objectId == null) {
            LOGGER.error(LogEvents.ERROR.OBJECT_ID_IS_NOT_PROVIDED_ERROR);
            throw new IllegalArgumentException("objectId should be provided");
        }

        ObjectData result;
        try {
            final ObjectData objectData = getRepositoryService(repositoryId).getObjectByObjectId(objectId,
                    FilterUtil.splitFilter(filter, true), includeRelationships, includeAllowableActions);
            result = initializeRenditions(repositoryId, renditionFilter, extension, objectData);
            if (addObjectInfos) {
                addObjectInfo(getObjectInfoIntern(repositoryId, result));
            }
        } catch (CmisObjectNotFoundException e) {
            LOGGER.debug("No repository object found with id {}. Searching for a relationship object next.", objectId);
            result = getRepositoryService(repositoryId).getRelationshipObject(objectId);
            if (result == null) {
                LOGGER.error(LogEvents.ERROR.OBJECT_CAN_NOT_BE_FOUND_ERROR, objectId);
                throw e;
            } else {
                LOGGER.debug("Relationship with id = {} was found. Returning relationship object.", objectId);
            }
        } catch (ContentServiceException cse) {
            // A ContentServiceException is logged at debug level only and reported to the client
            // as object-not-found.
            LOGGER.debug(LogEvents.ERROR.OBJECT_CAN_NOT_BE_FOUND_ERROR, objectId, repositoryId);
            throw new CmisObjectNotFoundException(cse.getMessage());
        }

        return result;
    }

    private ObjectData initializeRenditions(final String repositoryId, final String renditionFilter, final ExtensionsData extension,
            final ObjectData objectData) {
        // Starts from a copy with no renditions, so the result holds only what this call's filter
        // selects and the passed object keeps its own renditions untouched.
        final ObjectData result = ObjectBuilder.cloneObjectDataWithoutRenditions(objectData);
        // A null filter or "cmis:none" (any letter case) skips the lookup and leaves the rendition
        // list empty. Any other value is passed on as-is to getRenditions for the original
        // object's id.
        if ((renditionFilter != null) && !renditionFilter.equalsIgnoreCase("cmis:none")) {
            final List<RenditionData> renditions = getRenditions(repositoryId, objectData.getId(), renditionFilter, null, null,
                    extension);
            if (!CollectionUtils.isEmpty(renditions)) {
                result.getRenditions().addAll(renditions);
            }
        }

        return result;
    }

    @Override
    public ObjectData getObjectByPath(final String repositoryId, final String path, final String filter,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includePolicyIds,
            final Boolean includeAcl, final ExtensionsData extension) {
        // A null, empty or whitespace-only path is rejected before any repository lookup.
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Path parameter must be provided.");
        }

        // A missing repository service and a missing object both end in the same
        // CmisObjectNotFoundException without a message. Unlike getObject, no ObjectInfo entry is
        // recorded for an object found by path.
        final RepositoryService repositoryService = getRepositoryService(repositoryId);
        if (repositoryService != null) {
            final RepositoryObject objectByPath = repositoryService.getObjectByPath(path, FilterUtil.splitFilter(filter, true),
                    includeRelationships, includeAllowableActions);
            if (objectByPath != null) {
                return initializeRenditions(repositoryId, renditionFilter, extension, objectByPath);
            }
        }
        LOGGER.debug(LogEvents.ERROR.OBJECT_BY_PATH_NOT_FOUND_ERROR, path);
        throw new CmisObjectNotFoundException();
    }

    @Override
    public ObjectList getObjectRelationships(final String repositoryId, final String objectId,
            final Boolean includeSubRelationshipTypes, final RelationshipDirection relationshipDirection, final String typeId,
            final String filter, final Boolean includeAllowableActions, final BigInteger maxItems,
            final BigInteger skipCount, final ExtensionsData extension) {

        // Uses a relationship-specific log event when the repository is missing. Only objectId,
        // includeSubRelationshipTypes and relationshipDirection are passed on; typeId, filter,
        // allowable actions and paging are not.
        return repositoryFactory
                .getRepositoryService(repositoryId, LogEvents.ERROR.REPOSITORY_NOT_FOUND_FOR_RELATION)
                .getObjectRelationships(objectId, includeSubRelationshipTypes, relationshipDirection);
    }

    @Override
    public String create(final String repositoryId, final Properties properties, final String folderId,
            final ContentStream contentStream, final VersioningState versioningState,
            final List<String> policies, final ExtensionsData extension) {

        // The before-create notice goes out before the type is checked, so it is sent even when
        // creation is then rejected for a missing or unsupported type.
        notificationSender.notifyBeforeCreate(repositoryId, properties, folderId, contentStream);
        final String objectTypeId = ObjectBuilder.getPropertyIdValue(PropertyIds.OBJECT_TYPE_ID, properties);
        if (objectTypeId == null) {
            LOGGER.error(LogEvents.ERROR.OBJECT_UNKNOWN_TYPE_ERROR);
            throw new CmisObjectNotFoundException("Verify that type is defined for the object.");
        }

        try {
            // The base type of the declared object type decides which creation path runs: a
            // document type leads to createDocument, a folder type to createFolder.
            final String baseType = getBaseType(repositoryId, objectTypeId);

            ObjectData objectData;

            if (BaseTypeId.CMIS_DOCUMENT.value().equals(baseType)) {
                objectData = getRepositoryService(repositoryId).createDocument(properties, folderId, contentStream,
                        versioningState, objectTypeId);
            } else if (BaseTypeId.CMIS_FOLDER.value().equals(baseType)) {
                objectData = getRepositoryService(repositoryId).createFolder(properties, folderId, null);
            } else {
                LOGGER.error(LogEvents.ERROR.OBJECT_OF_TYPE_CREATION_ERROR, baseType);
                throw new CmisObjectNotFoundException("Can't create object of type [" + baseType + "]");
            }

            // The after-create notice is sent only once an object has been created, and it
            // receives the full created object, not just its id.
            notificationSender.notifyAfterCreate(repositoryId, objectData);

            return objectData.getId();
        } catch (ContentServiceException cs) {
            LOGGER.error(LogEvents.ERROR.UNEXPECTED_CS_EXCEPTION_DURING_OBJECT_OF_TYPE_CREATION_ERROR);
            throw new CmisRuntimeException(cs.getMessage(), cs);
        }
    }

    /**
     * Returns the base type id as a string, which create compares against BaseTypeId values.
     */
    private String getBaseType(final String repositoryId, final String objectTypeId) {
        return getRepositoryService(repositoryId).getBaseType(objectTypeId);
    }

    @Override
    public void moveObject(final String repositoryId, final Holder<String> objectId, final String targetFolderId,
            final String sourceFolderId, final ExtensionsData extension) {
        // targetFolderId must not be null, because equals is called on it. Moving an object into
        // itself is rejected with a ContentServiceException before any notification is sent.
        if (targetFolderId.equals(objectId.getValue())) {
            LOGGER.error(LogEvents.ERROR.FOLDER_MOVE_TO_ITSELF, targetFolderId, objectId);
            throw new ContentServiceException("Can't move folder to itself");
        }

        // sourceFolderId is only handed to the notifications; the repository move uses just the
        // object id and the target folder.
        notificationSender.notifyBeforeMove(repositoryId, objectId.getValue(), targetFolderId, sourceFolderId);
        try {
            getRepositoryService(repositoryId).moveObject(objectId.getValue(), targetFolderId);
        } catch (ContentServiceException cse) {
            LOGGER.error(LogEvents.ERROR.OBJECT_MOVE_ERROR);
            throw new CmisRuntimeException(cse.getMessage(), cse);
        }
        // The object id holder is not changed, so the caller keeps the id it passed in.
        notificationSender.notifyAfterMove(repositoryId, objectId.getValue(), targetFolderId, sourceFolderId);
    }

    @Override
    public void updateProperties(final String repositoryId, final Holder<String> objectId, final Holder<String> changeToken,
            final Properties properties, final ExtensionsData extension) {

        // The before notice reads the id from the holder as passed in by the caller.
        notificationSender.notifyBeforeUpdateProperties(repositoryId, objectId.getValue(), properties);
        try {
            // Both holders are passed through to the repository service, and the after notice
            // reads the object id again afterwards, so it sees any value the service stored in the
            // holder.
            getRepositoryService(repositoryId).updateProperties(objectId, changeToken, properties, extension);
        } catch (ContentServiceException e) {
            LOGGER.error(LogEvents.ERROR.OBJECT_PROPERTIES_UPDATE_ERROR, e);
            throw new CmisRuntimeException(e.getMessage(), e);
        }
        notificationSender.notifyAfterUpdateProperties(repositoryId, objectId.getValue(), properties);

    }

    @Override
    public String createDocument(final String repositoryId, final Properties properties, final String folderId,
            final ContentStream contentStream, final VersioningState versioningState,
            final List<String> policies, final Acl addAces, final Acl removeAces, final ExtensionsData extension) {

        // Unlike create, this path sends no before-create notice and does not check that a type id
        // is present; a null type id is passed through as-is. Policies and ACLs are not used.
        final String objectTypeId = ObjectBuilder.getPropertyIdValue(PropertyIds.OBJECT_TYPE_ID, properties);
        final ObjectData document = getRepositoryService(repositoryId).createDocument(properties, folderId, contentStream,
                versioningState, objectTypeId);
        notificationSender.notifyAfterCreate(repositoryId, document);
        return document.getId();
    }

    @Override
    public String createDocumentFromSource(final String repositoryId, final String sourceId, final Properties properties,
            final String folderId, final VersioningState versioningState,
            final List<String> policies, final Acl addAces, final Acl removeAces, final ExtensionsData extension) {

        // The source is loaded through getObject with allowable actions and source-side
        // relationships, which also records an ObjectInfo entry for it.
        final ObjectData sourceObject = getObject(repositoryId, sourceId, null, Boolean.TRUE, IncludeRelationships.SOURCE,
                null, null, null, null);

        // The source's own Properties object is modified in place and becomes the property set of
        // the new document; the cast requires it to be a PropertiesImpl.
        final Properties sourceProperties = sourceObject.getProperties();
        // We don't copy source object id. So we have to remove it. Copy
        // all other properties from source.
        ((PropertiesImpl) sourceProperties).removeProperty(PropertyIds.OBJECT_ID);
        // Redefine those properties that are redefined by new
        // 'properties'.
        if ((properties != null) && (properties.getPropertyList() != null)) {
            // replaceProperty swaps in a property with the same id, or adds it if missing. For
            // example, a source named "a" copied with new properties holding cmis:name "b" yields
            // a document named "b" that keeps every other source property.
            for (final PropertyData<?> property : properties.getPropertyList()) {
                ((PropertiesImpl) sourceProperties).replaceProperty(property);
            }
        }

        // The source content is read in full (no stream id, offset or length) and passed through
        // the structured content processor, which turns relationship references into content
        // references before the copy is stored.
        final ContentStream sourceContentStream = getContentStream(repositoryId, sourceId, null, null, null, null);
        final StructuredContentStream contentStream = structuredContentStreamProcessor.convertRelationshipRefsToContentRefs((RepositoryObject) sourceObject,
                sourceContentStream, CsDocumentTypeId.BB_STRUCTURED_CONTENT);
        // Delegates to createDocument, which sends the after-create notification; no before-create
        // notice is sent for a copy.
        return createDocument(repositoryId, sourceProperties, folderId, contentStream, versioningState,
                policies, addAces, removeAces, extension);
    }

    @Override
    public String createFolder(final String repositoryId, final Properties properties, final String parentFolderId,
            final List<String> policies, final Acl addAces, final Acl removeAces, final ExtensionsData extension) {
        // Only an after-create notification is sent here; the before-create notice that create
        // sends is not part of this path.
        final ObjectData folder = getRepositoryService(repositoryId).createFolder(properties, parentFolderId, null);
        notificationSender.notifyAfterCreate(repositoryId, folder);
        return folder.getId();
    }

    @Override
    public String createRelationship(final String repositoryId, final Properties properties,
            final List<String> policies, final Acl addAces, final Acl removeAces, final ExtensionsData extension) {

        // The relationship's endpoints and type come from the given properties. Policies and ACLs
        // are not used.
        final ObjectData relationship = getRepositoryService(repositoryId).createRelationship(properties);
        notificationSender.notifyAfterCreate(repositoryId, relationship);
        return relationship.getId();
    }

    @Override
    public List<RenditionData> getRenditions(final String repositoryId, final String objectId, final String renditionFilter,
            final BigInteger maxItems, final BigInteger skipCount, final ExtensionsData extension) {
        // Paging arguments and extension data are passed through unchanged to the repository
        // service.
        return getRepositoryService(repositoryId).getRenditions(objectId, renditionFilter, maxItems, skipCount, extension);
    }

    @Override
    public ContentStream getContentStream(final String repositoryId, final String objectId, final String streamId,
            final BigInteger offset, final BigInteger length, final ExtensionsData extension) {
        // Offset and length are passed on unchanged, so any partial-range behaviour is decided by
        // the repository service.
        return getRepositoryService(repositoryId).getContentStream(objectId, streamId, offset, length);
    }

    /**
     * Runs inside a Spring transaction, so every repository call made while building the result
     * shares one transaction.
     */
    @Transactional
    @Override
    public ObjectList query(final String repositoryId, final String statement, final Boolean searchAllVersions,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final BigInteger maxItems, final BigInteger skipCount,
            final ExtensionsData extension) {
        try {
            final RepositoryService repositoryService = getRepositoryService(repositoryId);
            // The third query argument is passed as null.
            final List<RepositoryObject> results = repositoryService.query(statement, searchAllVersions, null,
                    includeRelationships, includeAllowableActions, maxItems, skipCount);

            // Each hit is rebuilt with the requested renditions. No ObjectInfo entries are
            // recorded for query results, and numItems and hasMoreItems are not set on the
            // returned list.
            final List<ObjectData> resultWithRenditions = new ArrayList<>();
            for (final RepositoryObject repositoryObject : results) {
                resultWithRenditions.add(initializeRenditions(repositoryId, renditionFilter, extension,
                        repositoryObject));
            }

            final ObjectListImpl queryResults = new ObjectListImpl();
            queryResults.setObjects(new ArrayList<ObjectData>(resultWithRenditions));
            return queryResults;
        } catch (ContentServiceException cse) {
            LOGGER.error(LogEvents.ERROR.REPOSITORY_OBJECT_QUERY_FAILED, cse);
            throw new CmisRuntimeException(cse.getMessage(), cse);
        }
    }

    @Override
    public AllowableActions getAllowableActions(final String repositoryId, final String objectId, final ExtensionsData extension) {
        final RepositoryService repositoryService = getRepositoryService(repositoryId);
        // Loads the object with allowable actions computed, which is the only thing this method
        // returns from it.
        final RepositoryObject data = repositoryService.getObjectByObjectId(objectId, null, IncludeRelationships.NONE, true);

        // A null result is reported as an invalid argument, naming both the repository and the
        // object id, rather than as object-not-found.
        if (data == null) {
            LOGGER.error(LogEvents.ERROR.GETTING_ALLOWABLE_ACTIONS, objectId, repositoryId);
            throw new CmisInvalidArgumentException(
                    String.format("Cannot check allowable actions of non existing object [repository: %s id: %s]",
                            repositoryId, objectId));
        }
        return data.getAllowableActions();
    }

    @Override
    public ObjectList getCheckedOutDocs(final String repositoryId, final String folderId, final String filter,
            final String orderBy, final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final BigInteger maxItems, final BigInteger skipCount,
            final ExtensionsData extension) {
        // Returns an empty list for every argument combination: no checked-out documents are ever
        // reported, hasMoreItems is false and numItems is zero.
        final ObjectListImpl result = new ObjectListImpl();
        result.setHasMoreItems(false);
        result.setNumItems(BigInteger.valueOf(0));
        result.setObjects(Collections.emptyList());
        return result;
    }

    /**
     * Builds the nested container tree for getDescendants and getFolderTree. Only children whose
     * base type is in allowedTypes are kept, and only kept children are searched for further
     * children.
     */
    private List<ObjectInFolderContainer> getChildrenRecursive(final String repositoryId, final String folderId, final BigInteger depth,
            final String filter, final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includePathSegment, final ExtensionsData extension,
            final Set<BaseTypeId> allowedTypes) {
        final List<ObjectInFolderContainer> result = new ArrayList<>();

        // Depth rules: null becomes DEFAULT_DEPTH, -1 means unlimited and stays -1 at every level,
        // and any positive value shrinks by one per level. Zero or any other negative value yields
        // an empty list. For example, depth 2 returns children with their own children, and the
        // third level is called with 0 and stays empty.
        BigInteger tempDepth = depth;
        if (tempDepth == null) {
            tempDepth = DEFAULT_DEPTH;
        }

        if ((tempDepth.compareTo(BigInteger.ONE.negate()) == 0) || (tempDepth.compareTo(BigInteger.ZERO) > 0)) {
            // Each level goes through the public getChildren, so every level also performs the
            // extra count query and records ObjectInfo entries for its children.
            final ObjectInFolderList list = getChildren(repositoryId, folderId, filter, null, includeAllowableActions,
                    includeRelationships, renditionFilter, includePathSegment, null, null, extension);
            for (final ObjectInFolderData data : list.getObjects()) {
                final ObjectInFolderContainerImpl container = new ObjectInFolderContainerImpl(data);
                if (allowedTypes.contains(container.getObject().getObject().getBaseTypeId())) {
                    result.add(container);
                    // With -1 the recursion ends only when a level has no kept children, so the
                    // full subtree below the folder is loaded.
                    final BigInteger nextDepth = (tempDepth.compareTo(BigInteger.ONE.negate()) == 0) ? tempDepth
                            : tempDepth.subtract(BigInteger.ONE);
                    // Descendants are nested inside their parent's container.
                    container.setChildren(getChildrenRecursive(repositoryId, data.getObject().getId(), nextDepth, filter,
                            includeAllowableActions, includeRelationships, renditionFilter, includePathSegment,
                            extension, allowedTypes));
                }
            }
        }
        return result;
    }

    @Override
    public List<ObjectInFolderContainer> getDescendants(final String repositoryId, final String folderId, final BigInteger depth,
            final String filter, final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includePathSegment, final ExtensionsData extension) {
        // Keeps both documents and folders, and each kept entry, document or folder alike, is
        // queried for children of its own.
        return getChildrenRecursive(repositoryId, folderId, depth, filter, includeAllowableActions, includeRelationships,
                renditionFilter, includePathSegment, extension, new HashSet<BaseTypeId>() {
                    {
                        add(BaseTypeId.CMIS_DOCUMENT);
                        add(BaseTypeId.CMIS_FOLDER);
                    }
                });
    }

    @Override
    public List<ObjectInFolderContainer> getFolderTree(final String repositoryId, final String folderId, final BigInteger depth,
            final String filter, final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includePathSegment, final ExtensionsData extension) {
        // Keeps only folders, so documents are neither returned nor descended into.
        return getChildrenRecursive(repositoryId, folderId, depth, filter, includeAllowableActions, includeRelationships,
                renditionFilter, includePathSegment, extension, new HashSet<BaseTypeId>() {
                    {
                        add(BaseTypeId.CMIS_FOLDER);
                    }
                });
    }

    @Override
    public ObjectData getFolderParent(final String repositoryId, final String folderId, final String filter, final ExtensionsData extension) {
        // The folder is loaded with allowable actions so the parent lookup below works from a
        // complete object.
        final RepositoryObject objectData = getRepositoryService(repositoryId).getObjectByObjectId(folderId,
                FilterUtil.splitFilter(filter, true), IncludeRelationships.NONE, true);
        final ObjectData folderParent;
        // For the root folder the folder itself is returned as its own parent instead of raising
        // an error.
        if (objectData.isRoot()) {
            folderParent = objectData;
        } else {
            folderParent = getRepositoryService(repositoryId).getParent(objectData, FilterUtil.splitFilter(filter, true),
                    IncludeRelationships.NONE, true);
        }
        // Records ObjectInfo for whichever object is returned, the parent or the root itself.
        if (addObjectInfos) {
            addObjectInfo(getObjectInfoIntern(repositoryId, folderParent));
        }

        return folderParent;
    }

    @Override
    public void checkOut(final String repositoryId, final Holder<String> objectId, final ExtensionsData extension,
            Holder<Boolean> contentCopied) {
        // A null holder is replaced by a local one holding false; the caller never sees that
        // holder, and its value is only read here, never written back.
        if (contentCopied == null) {
            contentCopied = new Holder<>(false);
        }

        try {
            // Neither holder is updated after the checkout, so no private working copy id is
            // returned to the caller through objectId.
            getRepositoryService(repositoryId).checkOut(objectId.getValue(), contentCopied.getValue());
        } catch (ContentServiceException ce) {
            LOGGER.error(LogEvents.ERROR.CHECKING_OUT, objectId, repositoryId);
            // Repository failures are reported as a constraint violation, with the original
            // exception kept as the cause.
            throw new CmisConstraintException(ce.getMessage(), ce);
        }
    }

    @Override
    public void checkIn(final String repositoryId, final Holder<String> objectId, final Boolean major, final Properties properties,
            final ContentStream contentStream, final String checkinComment,
            final List<String> policies, final Acl addAces, final Acl removeAces, final ExtensionsData extension) {
        getRepositoryService(repositoryId);

        // The repository returns the id of the new version it created when checking in.
        final String newObjectId = getRepositoryService(repositoryId).checkIn(objectId.getValue(), major, properties, contentStream,
                checkinComment);
        // Writes the new version's id back into the holder, so the caller ends up holding the id
        // of the checked-in version rather than the one it passed.
        objectId.setValue(newObjectId);

    }

    @Override
    public ObjectData getObjectOfLatestVersion(final String repositoryId, final String objectId,
            final String versionSeriesId,
            final Boolean major, final String filter,
            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
            final String renditionFilter, final Boolean includePolicyIds,
            final Boolean includeAcl, final ExtensionsData extension) {
        // A null objectId is rejected even when a versionSeriesId is supplied.
        if (objectId == null) {
            LOGGER.error(LogEvents.ERROR.OBJECT_ID_IS_NOT_PROVIDED_ERROR);
            throw new IllegalArgumentException("objectId should be provided");
        }

        try {
            // Only objectId, versionSeriesId and includeRelationships reach the repository; major
            // and filter are not passed on.
            final RepositoryObject objectData = getRepositoryService(repositoryId).getObjectOfLatestVersion(objectId,
                    versionSeriesId, includeRelationships);
            final ObjectData result = initializeRenditions(repositoryId, renditionFilter, extension, objectData);
            if (addObjectInfos) {
                addObjectInfo(getObjectInfoIntern(repositoryId, result));
            }
            return result;
        } catch (ContentServiceException cse) {
            LOGGER.error(LogEvents.ERROR.OBJECT_CAN_NOT_BE_FOUND_ERROR, objectId, repositoryId);
            throw new CmisObjectNotFoundException(cse.getMessage());
        }
    }

    @Override
    public List<ObjectData> getAllVersions(final String repositoryId, final String objectId,
            final String versionSeriesId, final String filter,
            final Boolean includeAllowableActions, final ExtensionsData extension) {

        // A binding may name the document by its object id alone; its version series is then read
        // from that object.
        final String seriesId = versionSeriesId != null ? versionSeriesId : getRepositoryService(repositoryId)
                .getObjectByObjectId(objectId, null, IncludeRelationships.NONE, true).getVersionSeriesId();
        // The filter string is passed on unsplit, unlike the other read methods, which split it
        // into property names first.
        final List<? extends ObjectData> allVersions = getRepositoryService(repositoryId).getAllVersions(seriesId, filter,
                includeAllowableActions, extension);

        // Every version gets all of its renditions, whatever the caller asked for, and no
        // ObjectInfo entries are recorded for them.
        final String renditionFilter = "*";

        final List<ObjectData> result = new ArrayList<>(allVersions.size());
        for (final ObjectData objectData : allVersions) {
            result.add(initializeRenditions(repositoryId, renditionFilter, extension, objectData));
        }
        return result;
    }

    // ///////////////////////////////////////
    // //// methods from Apache Chemistry ///

    @Override
    public ObjectInfo getObjectInfo(final String repositoryId, final String objectId) {
        // Serves cached entries first. On a miss, the object is loaded with allowable actions,
        // source relationships and all renditions, and its ObjectInfo is built and cached.
        final Map<String, ObjectInfo> oim = getObjectInfoMap();
        ObjectInfo info = oim.get(objectId);
        if (info == null) {
            try {
                // Turning recording off keeps the nested getObject call from storing an entry
                // itself, so the entry is added exactly once, by the explicit call below.
                addObjectInfos = false;
                final ObjectData object = getObject(repositoryId, objectId, null, Boolean.TRUE, IncludeRelationships.SOURCE,
                        "*", Boolean.TRUE, Boolean.FALSE, null);
                info = getObjectInfoIntern(repositoryId, object);

                // The flag has to be back on before addObjectInfo, which ignores entries while it
                // is off.
                addObjectInfos = true;
                addObjectInfo(info);
            } catch (final Exception e) {
                // Any failure, including object-not-found, ends with null being returned instead
                // of an exception reaching the caller.
                info = null;
                return info;
            } finally {
                // Restores the flag on every path, including failures, so later reads record
                // ObjectInfo again.
                addObjectInfos = true;
            }
        }

        return info;
    }

    @Override
    public void addObjectInfo(final ObjectInfo objectInfo) {
        // While recording is off, entries are dropped silently. A null entry or one without an id
        // is ignored as well; an entry with an existing id replaces the old one.
        if (!addObjectInfos) {
            return;
        }

        if ((objectInfo != null) && (objectInfo.getId() != null)) {
            getObjectInfoMap().put(objectInfo.getId(), objectInfo);
        }
    }

    @Override
    public void clearObjectInfos() {
        // Drops the whole map; the next access creates a fresh empty one.
        objectInfoMap = null;
    }

    // //////////////////
    // //// utils ///
    private Map<String, ObjectInfo> getObjectInfoMap() {
        // Created lazily, so an instance that never records ObjectInfo never allocates a map.
        if (objectInfoMap == null) {
            objectInfoMap = new HashMap<String, ObjectInfo>();
        }

        return objectInfoMap;
    }

    protected RepositoryService getRepositoryService(final String repositoryId) {
        // Every CMIS call except getObjectRelationships and the repository-info calls resolves its
        // service here, with a shared log event for a missing service.
        return repositoryFactory.getRepositoryService(repositoryId, LogEvents.ERROR.REPOSITORY_MISSING_REPOSITORY_SERVICE);
    }

    @Override
    public void setCallContext(final CallContext context) {
        // Stores the context for getCallContext; the service methods in this class never read it.
        this.context = context;
    }

    @Override
    public CallContext getCallContext() {
        return context;
    }

    public void createFolder(final String repositoryId, final Properties properties, final String parent) {
        // Null properties are rejected with CmisInvalidArgumentException. Unlike the CMIS
        // createFolder, this version sends no notifications and returns nothing, not even the new
        // folder's id.
        if (properties == null) {
            LOGGER.error(LogEvents.ERROR.FOLDER_CREATION_NULL_PROPERTIES);
            throw new CmisInvalidArgumentException("null properties are passed while creating folder!");
        }
        getRepositoryService(repositoryId).createFolder(properties, parent, null);
    }
}
