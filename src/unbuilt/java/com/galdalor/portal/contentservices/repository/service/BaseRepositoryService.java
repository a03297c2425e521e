/*
 * Fronts content-repository operations for one configured repository by delegating to injected
 * navigation, object, versioning, relationship, rendition, type-definition and generated-content
 * services, with each public operation wrapped in a Spring transaction. Reads run in read-only
 * transactions that do not roll back on exceptions, and many of them attach structured-content
 * relationships through includeRelationships after the object is loaded. Property, content and
 * move updates first load the object, ask the generated-content service about it, and snapshot a
 * new version through createNewVersion before the change is applied. Lock, unlock, publish and
 * unpublish walk a set of content refs, checking content out or cancelling its checkout and, for
 * publish and unpublish, then marking each object. The repositoryId field must be set before use
 * because most delegate calls are scoped by it.
 */
package com.galdalor.portal.contentservices.repository.service;

import com.galdalor.portal.commons.api.content.ContentRefs;
import com.galdalor.portal.commons.api.content.ContentRefs.ContentRef;
import com.galdalor.portal.commons.api.content.exceptions.ContentItemCannotBeDeletedException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectList;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.RenditionData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.IncludeRelationships;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.VersioningState;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.model.ContentHolder;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;
import com.galdalor.portal.contentservices.repository.exception.LockingException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.api.NavigationService;
import com.galdalor.portal.contentservices.repository.service.api.ObjectService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;
import com.galdalor.portal.contentservices.repository.service.api.RenditionService;
import com.galdalor.portal.contentservices.repository.service.api.VersioningService;
import com.galdalor.portal.contentservices.util.FilterUtil;
import com.galdalor.portal.contentservices.util.RepositoryObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean implementing RepositoryService by delegation; as an InitializingBean it loads object
 * type definitions once its fields are injected.
 */
public class BaseRepositoryService implements RepositoryService, InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseRepositoryService.class);

    /**
     * Shared scope for most delegate calls; stays null until setRepositoryId runs, so calls made
     * before that pass a null repository id.
     */
    private String repositoryId;

    /**
     * Collaborators are field-injected; objectService and objectTypeDefinitionService can also be
     * replaced through the setters further down.
     */
    @Autowired
    private NavigationService navigationService;

    @Autowired
    private ObjectService objectService;

    @Autowired
    private VersioningService versioningService;

    @Autowired
    private RelationshipService relationshipService;

    @Autowired
    private RenditionService renditionService;

    @Autowired
    private ObjectTypeDefinitionService objectTypeDefinitionService;

    @Autowired
    private GeneratedContentService generatedContentService;

    /**
     * Loads the object, then attaches structured-content relationships only when
     * includeRelationships asks for them; a null result is returned unchanged because
     * includeRelationships ignores null.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public RepositoryObject getObjectByObjectId(
        final String objectId,
        final Set<String> filters,
        final IncludeRelationships includeRelationships,
        final Boolean includeAllowableActions
    ) {
        // Relationship inclusion is not passed to the object service; it is applied as a separate
        // query afterwards.
        RepositoryObject result =
            objectService.getObjectByObjectId(
                repositoryId,
                objectId,
                filters,
                includeAllowableActions
            );

        includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);

        return result;
    }

    /**
     * Pure delegation; unlike the object reads, the filter is handed on as a raw string and no
     * relationships are attached.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public List<RepositoryObject> getAllVersions(
        final String versionSeriesId,
        final String filter,
        final Boolean includeAllowableActions
    ) {
        return
            versioningService.getAllVersions(
                repositoryId,
                versionSeriesId,
                filter,
                includeAllowableActions
            );
    }

    @Transactional
    @Override
    public String checkIn(
        final String objectId,
        final Boolean major,
        final Properties properties,
        final ContentStream contentStream,
        final String checkinComment
    ) {
        return
            versioningService.checkIn(
                repositoryId,
                objectId,
                major,
                properties,
                contentStream,
                checkinComment
            );
    }

    /**
     * Variant for a caller that already holds the loaded document, so no lookup by id happens
     * here; the trailing false is a flag of VersioningService.checkIn.
     */
    @Transactional
    @Override
    public String checkIn(
        final RepositoryObject existingDocument,
        final Boolean major,
        final Properties properties,
        final ContentStream contentStream,
        final String checkinComment
    ) {
        return
            versioningService.checkIn
                (
                    repositoryId,
                    existingDocument,
                    major,
                    properties,
                    contentStream,
                    checkinComment,
                    false
                );
    }

    /**
     * Path-based twin of getObjectByObjectId with the same post-load relationship step.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public RepositoryObject getObjectByPath(
        final String path,
        final Set<String> filters,
        final IncludeRelationships includeRelationships,
        final Boolean includeAllowableActions
    ) {
        RepositoryObject result =
            objectService.getObjectByPath(
                repositoryId,
                path,
                filters,
                includeAllowableActions
            );

        includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);

        return result;
    }

    /**
     * Resolves the object at a given path as it was at the given version label, then attaches
     * relationships like the other reads.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public RepositoryObject getObjectByPathVersion(
        final String path,
        final String version,
        final Set<String> filters,
        final IncludeRelationships includeRelationships,
        final Boolean includeAllowableActions
    ) {
        RepositoryObject result =
            objectService.getObjectByPathAtVersion(
                repositoryId,
                path,
                version,
                filters,
                includeAllowableActions
            );

        includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);

        return result;
    }

    /**
     * Always restricts the query to the structured-content relationship type, without sub-types or
     * allowable actions; deleteObject uses it with TARGET to find relationships pointing at an
     * object.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public ObjectList getObjectRelationships(
        final String objectId, final RelationshipDirection relationshipDirection
    ) {
        String typeId = RelationshipType.STRUCTURED_CONTENT.value();
        Boolean includeAllowableActions = Boolean.FALSE;
        Boolean defaultIncludeSubRelationshipTypes = Boolean.FALSE;

        return relationshipService.getObjectRelationships(
            repositoryId,
            objectId,
            defaultIncludeSubRelationshipTypes,
            relationshipDirection,
            typeId,
            null,
            includeAllowableActions,
            null,
            null
        );
    }

    /**
     * Loads the object with allowable actions only to decide whether it is generated content; that
     * flag is passed so the versioning service can treat generated content differently when
     * reverting.
     */
    @Transactional
    @Override
    public void revertVersion(final String objectId, final String version) {
        final RepositoryObject repositoryObject =
            objectService.getObjectByObjectId(repositoryId, objectId, null, true);

        boolean generatedContent = generatedContentService.isGeneratedContent(repositoryObject);

        versioningService.revertVersion(repositoryId, objectId, version, generatedContent);
    }

    private RepositoryObject getRootObject() {
        return objectService.getRootObject(repositoryId);
    }

    /**
     * Returns whatever the object service holds as root; this may be null until
     * createRootRepositoryObject has run.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public RepositoryObject getRootFolder() {
        return getRootObject();
    }

    /**
     * Reports an object that exists at the path but is not a folder as null, so callers cannot
     * tell it apart from an empty path result.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public RepositoryObject getFolderByPath(final String path) {
        final RepositoryObject repositoryObject =
            getObjectByPath(
                path,
                null,
                IncludeRelationships.NONE,
                true
            );

        return RepositoryObjectUtils.isObjectFolder(repositoryObject) ? repositoryObject : null;
    }

    /**
     * Relationships are looked up per child, so a page of N children costs N extra relationship
     * queries when inclusion is requested.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public List<RepositoryObject> getChildren(
        final String folderId,
        final Set<String> filters,
        final String orderBy,
        final IncludeRelationships includeRelationships,
        final Boolean includeAllowableActions,
        final BigInteger maxItems,
        final BigInteger skipCount
    ) {
        final List<RepositoryObject> results =
            navigationService.getChildren(
                repositoryId,
                folderId,
                filters,
                orderBy,
                includeAllowableActions,
                maxItems,
                skipCount
            );

        for (final RepositoryObject result : results) {
            includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);
        }

        return results;
    }

    /**
     * The parameter shadows the field, so this reads the repository named by the caller rather
     * than the configured one, and SOURCE relationships are always attached whatever the caller
     * wants.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public List<RepositoryObject> getRepositoryContent(final String repositoryId) {
        List<RepositoryObject> content =
            objectService.getRepositoryContent(repositoryId, null, true);

        for (RepositoryObject repositoryObject : content) {
            includeRelationships(
                repositoryObject,
                IncludeRelationships.SOURCE,
                RelationshipType.STRUCTURED_CONTENT
            );
        }

        return content;
    }

    /**
     * Looks the object up without allowable actions and streams its primary content.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public InputStream getInputStream(final String objectId) throws IOException {
        return objectService.getInputStream(
            objectService.getObjectByObjectId(repositoryId, objectId, null, false));
    }

    /**
     * The version snapshot is taken before the move, so for versionable, non-generated objects the
     * pre-move state survives as a version.
     */
    @Transactional
    @Override
    public void moveObject(final String objectId, final String toFolderId) {
        final RepositoryObject repositoryObject =
            objectService.getObjectByObjectId(repositoryId, objectId, null, true);

        final boolean isGeneratedContent =
            generatedContentService.isGeneratedContent(repositoryObject);

        createNewVersion(repositoryObject, isGeneratedContent, false);

        objectService.moveObject(repositoryId, objectId, toFolderId);
    }

    /**
     * Public entry point; always snapshots a version first by passing importing as false.
     */
    @Transactional
    @Override
    public void updateProperties(
        final Holder<String> objectId,
        final Holder<String> changeToken,
        final Properties properties
    ) {
        updateProperties(objectId, changeToken, properties, false);
    }

    /**
     * Shared by normal and import updates; imports skip the version snapshot, and the object
     * service receives the inverse of the generated-content check together with the import flag.
     */
    private void updateProperties(
        final Holder<String> objectId,
        final Holder<String> changeToken,
        final Properties properties,
        final boolean importing
    ) {
        final RepositoryObject repositoryObject =
            objectService.getObjectByObjectId(repositoryId, objectId.getValue(), null, true);

        final boolean isGeneratedContent =
            generatedContentService.isGeneratedContent(repositoryObject);

        if (!importing) {
            createNewVersion(repositoryObject, isGeneratedContent, false);
        }

        objectService.updateProperties(
            repositoryId,
            objectId,
            changeToken,
            properties,
            !isGeneratedContent,
            importing
        );
    }

    /**
     * Import path: same lookup and generated-content check as updateProperties, but no new version
     * is created before the properties change.
     */
    @Transactional
    @Override
    public void updatePropertiesForImport(
        final Holder<String> objectId,
        final Holder<String> changeToken,
        final Properties properties
    ) {
        updateProperties(objectId, changeToken, properties, true);
    }

    /**
     * Returns null for a cmis:none filter or when the object has no renditions; otherwise pages
     * first and filters second, so a page can hold fewer than maxItems entries.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public List<RenditionData> getRenditions(
        final String objectId,
        final String renditionFilter,
        final BigInteger maxItems,
        final BigInteger skipCount
    ) {
        if (renditionFilter != null && renditionFilter.equals("cmis:none")) {
            return null;
        }

        // Copied into a new list so the indexed access below works on a stable list of the
        // service's renditions.
        final List<RenditionData> renditionDataList = new ArrayList<>(
            renditionService.getRenditions(objectId));

        if (renditionDataList.isEmpty()) {
            return null;
        }

        final List<RenditionData> resultList = new ArrayList<>();
        final Set<String> filters = FilterUtil.splitFilter(renditionFilter, false);
        final int skip = FilterUtil.skipCount(skipCount);
        // Worked example: 4 renditions, skipCount 2, maxItems 3 gives skip 2 and end min(5, 4) =
        // 4, so indexes 2 and 3 are checked against the filter; with skipCount 4 or more the loop
        // is skipped and an empty list, not null, is returned.
        if (skip < renditionDataList.size()) {
            for (int i = skip; i < Math.min(skip + FilterUtil.maxItems(maxItems),
                renditionDataList.size()); i++) {
                RenditionData renditionData = renditionDataList.get(i);
                if (FilterUtil.isRenditionIncluded(filters, renditionData)) {
                    resultList.add(renditionData);
                }
            }
        }

        return resultList;
    }

    /**
     * Direct delegation with no generated-content check and no version snapshot, unlike
     * updateContent.
     */
    @Transactional
    @Override
    public void updateObject(
        final String objectId,
        final Map<String, PropertyData<?>> properties,
        final ContentStream contentStream) {
        objectService.updateObject(repositoryId, objectId, properties, contentStream);
    }

    /**
     * The parent is resolved from the given object, so no repository id is passed; relationships
     * are attached afterwards as in the other reads.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public RepositoryObject getParent(
        final RepositoryObject object,
        final Set<String> filters,
        final IncludeRelationships includeRelationships,
        final Boolean includeAllowableActions
    ) {
        final RepositoryObject result = objectService.getParent(object, filters, includeAllowableActions);

        includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);

        return result;
    }

    @Transactional
    @Override
    public RepositoryObject createFolder(
        final Map<String, PropertyData<?>> properties,
        final String parentFolderId
    ) {
        return objectService.createFolder(repositoryId, properties, parentFolderId);
    }


    /**
     * Creates every missing folder along the path and returns the id of the deepest one. Example:
     * with /a existing but not /a/b, the input /a/b/c/ is trimmed to /a/b/c, c and b are pushed
     * while walking up to /a, then b is created under /a and c under the new b.
     */
    @Transactional
    @Override
    public String createFolderTree(final String folderPath) {
        LOGGER.debug("createFolderTree({})", folderPath);

        String s = folderPath;
        // Drops one trailing slash so the last path segment is not empty.
        if ((s.length() > 0) && (s.charAt(s.length() - 1) == '/')) {
            s = s.substring(0, s.length() - 1);
        }

        Deque<String> foldersToCreate = new ArrayDeque<>();
        String pathCandidate = s;
        RepositoryObject folderCandidate = getContentRepositoryObject(s);

        // Walks upward until an existing object is found; this relies on a missing path yielding
        // null, and a leading slash eventually reduces the path to empty, which resolves to the
        // root.
        while (folderCandidate == null) {
            final int lastSlash = pathCandidate.lastIndexOf('/');
            final String lastpart = pathCandidate.substring(lastSlash + 1);
            LOGGER.debug("push({})", lastpart);
            // Pushing deepest-first on a stack makes pop return the shallowest missing folder
            // first, which is the order they must be created in.
            foldersToCreate.push(lastpart);
            pathCandidate = pathCandidate.substring(0, lastSlash);
            folderCandidate = getContentRepositoryObject(pathCandidate);
        }

        String folderId = folderCandidate.getId();

        // Each new folder's id becomes the parent of the next one; when nothing was missing the
        // loop is skipped and the existing folder's id is returned.
        while (!foldersToCreate.isEmpty()) {
            String folderName = foldersToCreate.pop();
            LOGGER.debug("pop({})", folderName);
            Map<String, PropertyData<?>> newProps = new HashMap<>();
            // Only the name property is supplied, and the folder type is left to the object
            // service.
            newProps.put("cmis:name", new PropertyStringImpl("cmis:name", folderName));
            RepositoryObject newFolder = createFolder(newProps, folderId);
            folderId = newFolder.getId();
        }

        return folderId;
    }

    /**
     * Snapshots a version first, passing fromImport so the versioning service can tell imports
     * apart, then writes the new stream with the inverse generated-content flag.
     */
    @Transactional
    @Override
    public void updateContent(
        final String objectId,
        final Boolean overwriteFlag,
        final Holder<String> changeToken,
        final ContentStream contentStream,
        final boolean fromImport) {
        final RepositoryObject repositoryObject =
            objectService.getObjectByObjectId(repositoryId, objectId, null, true);

        final boolean isGeneratedContent =
            generatedContentService.isGeneratedContent(repositoryObject);

        createNewVersion(repositoryObject, isGeneratedContent, fromImport);

        objectService.updateContent(
            repositoryId,
            objectId,
            changeToken,
            contentStream,
            !isGeneratedContent
        );
    }

    /**
     * Delegates by id; the contentCopied argument is not passed on.
     */
    @Transactional
    @Override
    public void checkOut(final String objectId, final Boolean contentCopied) {
        versioningService.checkOut(repositoryId, objectId);
    }

    /**
     * Overload for an already loaded object, so the versioning service needs no repository id.
     */
    @Transactional
    @Override
    public void checkOut(final RepositoryObject content, final Boolean contentCopied) {
        versioningService.checkOut(content);
    }

    @Transactional
    @Override
    public void deleteObjectOrCancelCheckOut(final String objectId) {
        versioningService.deleteObjectOrCancelCheckOut(repositoryId, objectId);
    }

    /**
     * Not-found errors do not roll back the transaction. The root is left alone with only a log
     * entry, while any incoming structured-content relationship aborts with
     * ContentItemCannotBeDeletedException.
     */
    @Transactional(noRollbackFor = CmisObjectNotFoundException.class)
    @Override
    public void deleteObject(final String objectId) {
        // Getting object
        RepositoryObject objectToBeDeleted = objectService.getObjectByObjectId(repositoryId, objectId, null, true);
        // Getting object relationships
        ObjectList relationships = getObjectRelationships(objectId, RelationshipDirection.TARGET);
        // The incoming relationships are set on the object before the checks that follow run
        // against it.
        objectToBeDeleted.setRelationships(relationships.getObjects());

        List<RepositoryObject> latestVersionChildren = new LinkedList<>();

        if (objectToBeDeleted.isRoot()) {
            LOGGER.error("ROOT folder can't be deleted");
            return;
        }
        if (!relationships.getObjects().isEmpty()) {
            String msg = "Can not delete object. Has " + relationships.getObjects().size() + " relationships.";
            LOGGER.error(msg);
            throw new ContentItemCannotBeDeletedException(msg);
        }

        // Every child is checked before anything is deleted, so a child that fails assertCanDelete
        // stops the whole delete with nothing removed.
        CmisMapper.assertCanDelete(objectToBeDeleted);

        for (RepositoryObject child : objectToBeDeleted.getChildren()) {
            // Each child gets its properties initialized and its incoming relationships attached
            // before it is checked, mirroring what was done for the parent object.
            child.initializeProperties(null, true);
            child.setRelationships(getObjectRelationships(child.getId(), RelationshipDirection.TARGET).getObjects());
            CmisMapper.assertCanDelete(child);

            // Only children flagged as latest version are deleted explicitly; the others are left
            // to the object service's delete of the parent.
            if (child.isLatestVersion()) {
                latestVersionChildren.add(child);
            }
        }

        if (!latestVersionChildren.isEmpty()) {
            for (RepositoryObject child : latestVersionChildren) {
                objectService.deleteObject(child);
            }
        }

        // The parent is deleted last, after its latest-version children.
        objectService.deleteObject(objectToBeDeleted);

    }

    /**
     * Regular creation; importDocument differs only by the trailing true flag passed to the object
     * service.
     */
    @Transactional
    @Override
    public RepositoryObject createDocument(
        final Properties properties,
        final String folderId,
        final ContentStream contentStream,
        final VersioningState versioningState,
        final String objectTypeId) {
        return objectService.createDocument(
            repositoryId,
            properties,
            folderId,
            contentStream,
            versioningState,
            objectTypeId
        );
    }

    /**
     * Same creation path as createDocument but flagged as an import to the object service.
     */
    @Transactional
    @Override
    public RepositoryObject importDocument(
        final Properties properties,
        final String folderId,
        final ContentStream contentStream,
        final VersioningState versioningState,
        final String objectTypeId) {
        return objectService.createDocument(
            repositoryId,
            properties,
            folderId,
            contentStream,
            versioningState,
            objectTypeId,
            true
        );
    }

    /**
     * Pure delegation to the type-definition service for the type hierarchy below typeId.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public List<TypeDefinitionContainer> getTypeDescendants(
        final BigInteger depth,
        final String typeId,
        final Boolean includePropertyDefinitions
    ) {
        return objectTypeDefinitionService.getTypeDescendants(
            depth,
            typeId,
            includePropertyDefinitions
        );
    }

    /**
     * A non-empty streamId selects a rendition and the objectId is ignored; otherwise the primary
     * stream is read, and an IOException is logged and turned into a null result.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public ContentStream getContentStream(final String objectId, final String streamId) {
        if (StringUtils.isNotEmpty(streamId)) {
            return renditionService.getContentStream(streamId);
        }

        try {
            return objectService.getContentStream(repositoryId, objectId);
        } catch (final IOException e) {
            LOGGER.error("Error getting content stream [objectId:{}, streamId:{}].", objectId, streamId, e);
            return null;
        }
    }

    /**
     * Same routing as the id-based overload, but reads the primary stream from the already loaded
     * object.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public ContentStream getContentStream(final RepositoryObject repositoryObject, final String streamId) {
        if (StringUtils.isNotEmpty(streamId)) {
            return renditionService.getContentStream(streamId);
        }

        try {
            return objectService.getContentStream(repositoryObject);
        } catch (final IOException e) {
            LOGGER.error("Error getting content stream for Repository Object [repositoryObject:{}].", repositoryObject, e);
            return null;
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public String getBaseType(final String objectTypeId) {
        return objectTypeDefinitionService.getBaseType(objectTypeId);
    }

    /**
     * Unlike getBaseType this runs without a transaction annotation and dereferences the looked-up
     * type directly.
     */
    @Override
    public TypeDefinition getTypeDefinition(final String typeId) {
        return objectTypeDefinitionService.getTypeById(typeId).getTypeDefinition();
    }

    private void createRoot() {
        objectService.createRoot(repositoryId);
    }

    /**
     * For each ref, missing content is logged and skipped, and versionable content not yet checked
     * out is checked out, so refs that are already locked are left as they are.
     */
    @Transactional
    @Override
    public void lockContent(final ContentRefs contentRefs) {
        for (final ContentRef contentRef : contentRefs.getAllRefs()) {
            final RepositoryObject content = getObjectByObjectId(
                contentRef.getObjectId(),
                null,
                IncludeRelationships.NONE,
                true
            );

            if (content == null) {
                LOGGER.info(
                    "content for path {} could not be found for locking",
                    contentRef.getCmisPath()
                );

                continue;
            }

            try {
                if (content.isVersionable() && !isCheckedOut(content)) {
                    versioningService.checkOut(content);
                }
            } catch (final CmisUpdateConflictException e) {
                LOGGER.warn("Unexpected exception while locking content {}", contentRef, e);

                throw new LockingException(e.getMessage());
            }
        }
    }

    /**
     * Mirror of lockContent: cancels the checkout of versionable content that is currently checked
     * out and skips refs whose content cannot be found.
     */
    @Transactional
    @Override
    public void unlockContent(final ContentRefs contentRefs) {
        for (final ContentRef contentRef : contentRefs.getAllRefs()) {
            final RepositoryObject content = getObjectByObjectId(
                contentRef.getObjectId(),
                null,
                IncludeRelationships.NONE,
                true
            );

            if (content == null) {
                LOGGER.info(
                    "content for path {} could not be found for unlocking",
                    contentRef.getCmisPath()
                );

                continue;
            }

            try {
                if (content.isVersionable() && isCheckedOut(content)) {
                    versioningService.cancelCheckOut(content);
                }
            } catch (final CmisUpdateConflictException e) {
                LOGGER.warn("Unexpected exception while unlocking content {}", contentRef, e);

                throw new LockingException(e.getMessage());
            }


        }
    }

    /**
     * Reads cmis:isVersionSeriesCheckedOut through the mapper helper, which supplies false by its
     * contract when the property is absent.
     */
    private boolean isCheckedOut(RepositoryObject content) {
        Map<String, PropertyData<?>> properties = content.getProperties().getProperties();
        Boolean is = CmisMapper.getBooleanPropertyOrFalse(properties, "cmis:isVersionSeriesCheckedOut");
        return is;
    }

    /**
     * Cancels any checkout and marks each referenced object as published.
     */
    @Transactional
    @Override
    public void unlockPublishedContent(ContentRefs contentRefs) {
        LOGGER.debug("unlockPublishedContent({} items)", contentRefs.getAllRefs().size());

        performLockingAction(contentRefs, ObjectServiceAction.PUBLISH);
    }

    /**
     * Cancels any checkout and marks each referenced object as unpublished.
     */
    @Transactional
    @Override
    public void unlockUnpublishedContent(ContentRefs contentRefs) {
        LOGGER.debug("unlockUnpublishedContent({} items)", contentRefs.getAllRefs().size());

        performLockingAction(contentRefs, ObjectServiceAction.UNPUBLISH);
    }

    /**
     * Runs without a transaction annotation of its own and delegates to the object service for the
     * configured repository.
     */
    @Override
    public List<RepositoryObject> getPublishedNonGeneratedContent() {
        LOGGER.debug("getPublishedNonGeneratedContent()");

        return objectService.getPublishedNonGeneratedContent(repositoryId);
    }


    /**
     * Unlocks each ref before applying the action; the publish or unpublish step runs for every
     * found object, versionable or not, and a conflict aborts the remaining refs.
     */
    private void performLockingAction(ContentRefs contentRefs, ObjectServiceAction action) {
        LOGGER.debug("performLockingAction(paths, {})", action);

        for (ContentRef contentRef : contentRefs.getAllRefs()) {
            RepositoryObject content = getObjectByObjectId(contentRef.getObjectId(), null, IncludeRelationships.NONE, true);

            if (content == null) {
                LOGGER.info("content for objectId {} could not be found for (un)locking", contentRef.getObjectId());

                continue;
            }

            try {
                if (content.isVersionable() && isCheckedOut(content)) {
                    versioningService.cancelCheckOut(content);
                }
            } catch (CmisUpdateConflictException e) {
                LOGGER.warn("Unexpected exception while performing locking action {}", contentRef, e);

                throw new LockingException(e.getMessage(), e);
            }

            action.perform(objectService, repositoryId, content);
        }
    }

    public void setObjectService(ObjectService objectService) {
        this.objectService = objectService;
    }

    public void setObjectTypeDefinitionService(ObjectTypeDefinitionService objectTypeDefinitionService) {
        this.objectTypeDefinitionService = objectTypeDefinitionService;
    }

    /**
     * Each constant maps to one object-service call, so performLockingAction stays the same for
     * publish and unpublish.
     */
    private enum ObjectServiceAction {
        PUBLISH {
            @Override
            void perform(ObjectService objectService, String repositoryId, RepositoryObject repositoryObject) {
                objectService.markAsPublished(repositoryId, repositoryObject);
            }
        },

        UNPUBLISH {
            @Override
            void perform(ObjectService objectService, String repositoryId, RepositoryObject repositoryObject) {
                objectService.markAsUnpublished(repositoryId, repositoryObject);
            }
        };

        abstract void perform(ObjectService objectService, String repositoryId, RepositoryObject repositoryObject);
    }

    /**
     * Idempotent: the root is created only when the object service reports none.
     */
    @Transactional
    @Override
    public void createRootRepositoryObject() {
        LOGGER.debug("Loading default objects...");

        if (getRootObject() == null) {
            createRoot();
        }
    }

    @Override
    public String getRepositoryId() {
        return repositoryId;
    }

    @Override
    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * Returns the id of an existing cmis:folder at the path, throws when a non-folder already uses
     * it, and otherwise creates the folder under parentId; the caller must keep path and parentId
     * consistent, as they are not checked against each other.
     */
    @Transactional
    @Override
    public String createFolder(String folderName, String parentId, String path) {
        RepositoryObject repositoryObject = getObjectByPath(path, null, IncludeRelationships.NONE, false);

        if (repositoryObject != null) {
            // The type id is compared case-insensitively with cmis:folder, so an object of any
            // other type id at that path is treated as a name conflict.
            if (StringUtils.equalsIgnoreCase(BaseTypeId.CMIS_FOLDER.value(), repositoryObject.getObjectTypeId())) {
                return repositoryObject.getId();
            }

            throw new ContentServicesRuntimeException("Names conflict. Non-folder object with name [{}] already exists");
        }

        Map<String, PropertyData<?>> properties = new HashMap<>();
        properties.put("cmis:name", new PropertyStringImpl("cmis:name", folderName));

        final RepositoryObject folder = createFolder(properties, parentId);

        return folder.getId();
    }

    /**
     * Ensures every folder above the document exists and returns the id of its immediate parent,
     * or the root id when the path is blank.
     */
    @Transactional
    @Override
    public String ensureParentFoldersExist(Document document) {
        final String rootFolderId = getRootFolder().getId();

        String path = document.path();

        if (StringUtils.isBlank(path)) {
            return rootFolderId;
        }

        final String foldersPath = StringUtils.substringBeforeLast(path, "/");
        // Example: /docs/guides/intro.md gives /docs/guides, which splits into an empty segment,
        // docs and guides; the blank segment is skipped below.
        final String[] foldersNames = foldersPath.split("/");

        String parentId = rootFolderId;
        // The joiner's leading slash builds /docs and then /docs/guides, the absolute paths
        // createFolder looks up.
        StringJoiner currentFolderPath = new StringJoiner("/", "/", "");

        for (String folderName : foldersNames) {
            if (!StringUtils.isBlank(folderName)) {
                currentFolderPath.add(folderName);
                // Each returned id, whether existing or new, becomes the parent of the next
                // segment.
                parentId = createFolder(folderName, parentId, currentFolderPath.toString());
            }
        }

        return parentId;
    }

    /**
     * Loads the newest version of the series and attaches relationships like the other reads.
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public RepositoryObject getObjectOfLatestVersion(String versionSeriesId, IncludeRelationships includeRelationships) {
        RepositoryObject result = versioningService.getObjectOfLatestVersion(versionSeriesId);
        includeRelationships(result, includeRelationships, RelationshipType.STRUCTURED_CONTENT);

        return result;
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public boolean isGeneratedContent(RepositoryObject object) {
        return generatedContentService.isGeneratedContent(object);
    }

    /**
     * An empty path stands for the root, which is where createFolderTree ends up after stripping
     * every segment of an absolute path.
     */
    private RepositoryObject getContentRepositoryObject(String path) {
        RepositoryObject folderCandidate;
        if (path.length() == 0) {
            folderCandidate = getRootObject();
        } else {
            folderCandidate = getObjectByPath(path, null, IncludeRelationships.NONE, true);
        }
        return folderCandidate;
    }

    /**
     * Only versionable objects that are not generated content get a new version; the others change
     * without any snapshot.
     */
    private void createNewVersion(
        final RepositoryObject repositoryObject,
        final boolean isGeneratedContent,
        final boolean fromImport
    ) {
        if (repositoryObject.isVersionable() && !isGeneratedContent) {
            versioningService.createNewVersion(
                repositoryId,
                repositoryObject.getId(),
                null,
                fromImport
            );
        }
    }

    /**
     * Leaves the object untouched when it is null or when inclusion is null or NONE, and accepts
     * only a single structured-content type, otherwise throwing CmisNotSupportedException.
     */
    private void includeRelationships(
        final RepositoryObject repositoryObject,
        final IncludeRelationships includeRelationships,
        final RelationshipType... relationshipTypes
    ) {
        if (repositoryObject == null) {
            return;
        }

        final RelationshipType relationshipType = RelationshipType.STRUCTURED_CONTENT;

        if (relationshipTypes.length <= 1 && RelationshipType.STRUCTURED_CONTENT.equals(relationshipTypes[0])) {
            if (includeRelationships != null && !IncludeRelationships.NONE.equals(includeRelationships)) {
                RelationshipDirection direction;

                // TARGET keeps its direction, BOTH maps to EITHER, and every other value, meaning
                // SOURCE, maps to SOURCE.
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

                // Replaces any relationships already on the object with the fresh
                // structured-content query result.
                final List<RepositoryRelationship> relationships =
                    relationshipService.getRelationships(
                        repositoryId,
                        repositoryObject.getId(),
                        relationshipType,
                        direction
                    );

                repositoryObject.setRelationships(relationships);
            }
        } else {
            throw new CmisNotSupportedException("Not implemented. Only Structured Content Relationships are supported");
        }
    }

    /**
     * Runs once after injection, so type definitions are loaded before any request reaches this
     * bean.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        this.objectTypeDefinitionService.loadObjectTypeDefinitions();
    }

    /**
     * Writes the holder's content for the document directly, with no generated-content check,
     * version snapshot or repository id.
     */
    @Override
    public void updateContentStream(Document document, ContentHolder contentHolder) {
        objectService.updateContentStream(document, contentHolder);
    }

}
