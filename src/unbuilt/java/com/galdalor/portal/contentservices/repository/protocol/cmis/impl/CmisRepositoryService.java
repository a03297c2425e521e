/*
 * Implements CMIS operations by resolving, for every call, the RepositoryService that the injected
 * factory holds for the given repository id, and passing the call on. Around that hand-off it
 * rejects missing ids, blank paths and null properties, and splits comma-separated filters into
 * lists with FilterUtil. It turns some ContentServiceException cases into CMIS exceptions.
 * Returned objects are rebuilt through initializeRenditions, which goes back through this class's
 * own getRenditions. Apart from the factory no state is kept, so calls need no particular order.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectList;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.RenditionData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.IncludeRelationships;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.VersioningState;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.server.AbstractCmisService;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.server.CmisService;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;
import com.galdalor.portal.contentservices.util.FilterUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Repository;

/**
 * The Class CmisRepositoryService.
 */
@Repository("cmisRepositoryService")
@Scope("prototype")
public class CmisRepositoryService extends AbstractCmisService implements CmisService {

    /**
     * CMIS service that delegates each call to the repository service resolved per repository id
     * by the factory. Prototype scope gives each injection point its own instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CmisRepositoryService.class);

    /**
     * This is the only collaborator, and every method looks up its repository service afresh from
     * it.
     */
    private final RepositoryFactory repositoryFactory;


    /**
     * Instantiates a new instance of {@link CmisRepositoryService}
     *
     * @param repositoryFactory repositoryFactory
     */
    @Autowired
    public CmisRepositoryService(@Qualifier("repositoryFactory") RepositoryFactory repositoryFactory) {
        // The qualifier picks the bean named repositoryFactory, so any other RepositoryFactory
        // bean is not used here.
        this.repositoryFactory = repositoryFactory;
    }

    /**
     * Package-private. An unknown repository id propagates RepositoryNotFoundException from the
     * factory.
     */
    List<TypeDefinitionContainer> getTypeDescendants(final String repositoryId, final String typeId, final BigInteger depth,
                                                     final Boolean includePropertyDefinitions) {
        // The service takes depth before typeId, the reverse of this method's parameter order.
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
        return repositoryService.getTypeDescendants(depth, typeId, includePropertyDefinitions);
    }

    /**
     * ContentServiceException becomes object-not-found. Any other failure, including an unknown
     * repository, becomes CmisRuntimeException. The first catch must stay first, or it would be
     * swallowed by the generic one.
     */
    public void deleteObjectOrCancelCheckOut(final String repositoryId, final String objectId) {
        try {
            final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
            repositoryService.deleteObjectOrCancelCheckOut(objectId);
        } catch (final ContentServiceException cse) {
            LOGGER.warn("Deleting object with cancelling checkout failed, object id = {}, repository id = {}", objectId, repositoryId);
            throw new CmisObjectNotFoundException(cse.getMessage(), cse);
        } catch (final Exception ex) {
            LOGGER.error("Unexpected error while deleting object with cancelling checkout, object id = {}, repository id = {}", objectId, repositoryId);
            // The original exception is kept as the cause even when its message is null.
            throw new CmisRuntimeException(ex.getMessage(), ex);
        }

    }

    @Override
    public void setContentStream(final String repositoryId, final Holder<String> objectId, final Boolean overwriteFlag,
                                 final Holder<String> changeToken, final ContentStream contentStream) {
        // Calls from the CMIS interface are always treated as not coming from an import.
        setContentStream(repositoryId, objectId, overwriteFlag, changeToken, contentStream, false);
    }

    /**
     * The import flag goes unchanged to updateContent; objectId is read from its holder, and
     * nothing is written back into it here.
     */
    public void setContentStream(final String repositoryId, final Holder<String> objectId, final Boolean overwriteFlag,
                                 final Holder<String> changeToken, final ContentStream contentStream, boolean fromImport) {
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
        // Exceptions from the factory or the service are not mapped and reach the caller as
        // thrown.
        repositoryService.updateContent(objectId.getValue(), overwriteFlag, changeToken, contentStream, fromImport);
    }

    @Override
    public TypeDefinition getTypeDefinition(final String repositoryId, final String typeId) {
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
        // The result and any exception pass through unchanged.
        return repositoryService.getTypeDefinition(typeId);
    }

    @Override
    public List<RepositoryObject> getChildren(final String repositoryId, final String folderId, final String filter, final String orderBy,
                                              final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
                                              final String renditionFilter, final BigInteger maxItems, final BigInteger skipCount) {

        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
        // FilterUtil.splitFilter(filter, true) turns the comma-separated filter into a list before
        // the call. Every child is then copied with renditions applied, so the returned list never
        // holds the service's own objects.
        final List<RepositoryObject> children = repositoryService.getChildren(folderId, FilterUtil.splitFilter(filter, true),
            orderBy, includeRelationships, includeAllowableActions, maxItems, skipCount);

        List<RepositoryObject> childrenWithRenditions = new ArrayList<>();

        // Each child triggers its own getRenditions call, so with a rendition filter, n children
        // cost n more factory lookups and service calls.
        for (RepositoryObject child : children) {
            final RepositoryObject childWithRenditions = initializeRenditions(repositoryId, renditionFilter, child);
            childrenWithRenditions.add(childWithRenditions);
        }
        return childrenWithRenditions;
    }

    @Override
    public RepositoryObject getObject(final String repositoryId, final String objectId, final String filter,
                                      final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
                                      final String renditionFilter) {
        // Rejected before any repository lookup, so a null id never reaches the service.
        if (objectId == null) {
            LOGGER.error("ObjectId is not provided.");
            // Thrown outside the try below, so it stays an invalid-argument error and is not
            // turned into object-not-found.
            throw new CmisInvalidArgumentException("objectId should be provided");
        }

        // Only ContentServiceException is mapped to object-not-found; any other exception
        // propagates unchanged.
        try {
            final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
            final RepositoryObject repositoryObject = repositoryService.getObjectByObjectId(objectId, FilterUtil.splitFilter(filter, true),
                    includeRelationships, includeAllowableActions);
            // The renditions are fetched inside the try, so a ContentServiceException raised while
            // fetching them also becomes object-not-found.
            final RepositoryObject result = initializeRenditions(repositoryId, renditionFilter, repositoryObject);
            return result;
        } catch (final ContentServiceException cse) {
            LOGGER.error("Object [{}] doesn't exist in repository [{}]", objectId, repositoryId);
            throw new CmisObjectNotFoundException(cse.getMessage(), cse);
        }

    }

    /**
     * Always returns a copy without renditions. They are added back only for a non-null filter
     * other than "cmis:none" (case-insensitive), with no paging limits. A null object here would
     * throw.
     */
    private RepositoryObject initializeRenditions(final String repositoryId, final String renditionFilter,
                                                  final RepositoryObject repositoryObject) {
        final RepositoryObject result = repositoryObject.copyWithoutRenditions();

        // For example, a null filter or "CMIS:NONE" returns the bare copy, while "*" fetches
        // renditions with maxItems and skipCount both null.
        if (renditionFilter != null && !renditionFilter.equalsIgnoreCase("cmis:none")) {

            // Renditions are looked up by the id of the object passed in, through getRenditions,
            // which resolves the repository service again.
            final List<RenditionData> renditions = getRenditions(repositoryId, repositoryObject.getId(), renditionFilter, null, null);

            // A null or empty result leaves the copy with whatever rendition list
            // copyWithoutRenditions gave it.
            if (CollectionUtils.isNotEmpty(renditions)) {
                result.getRenditions().addAll(renditions);
            }
        }
        return result;
    }

    @Override
    public RepositoryObject getObjectByPath(final String repositoryId, final String path, final String filter,
                                            final Boolean includeAllowableActions, final IncludeRelationships includeRelationships,
                                            final String renditionFilter) throws CmisObjectNotFoundException {
        // Blank covers null, empty and whitespace-only text, so a path of " " is rejected before
        // any lookup.
        if (StringUtils.isBlank(path)) {
            throw new CmisInvalidArgumentException("Path parameter must be provided.");
        }
        // Here an unknown repository id propagates from the factory, unlike in
        // checkIfObjectExistsByPath.
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
        final RepositoryObject objectByPath = repositoryService.getObjectByPath(path, FilterUtil.splitFilter(filter, true),
            includeRelationships, includeAllowableActions);

        // The service signals a missing path with null rather than an exception.
        if (objectByPath == null) {
            LOGGER.error("Repository object with path: [{}] doesn't exist in repository [{}]", path, repositoryId);
            throw new CmisObjectNotFoundException(String.format("Object with path: [%s] doesn't exist in repository [%s]", path, repositoryId));
        }
        // Renditions are applied only after the null check, because initializeRenditions needs an
        // object.
        return initializeRenditions(repositoryId, renditionFilter, objectByPath);
    }

    @Override
    public boolean checkIfObjectExistsByPath(final String repositoryId, final String path) {
        // The blank check comes before the repository lookup, so a blank path throws even when the
        // repository is unknown.
        if (StringUtils.isBlank(path)) {
            throw new CmisInvalidArgumentException("Path parameter must be provided.");
        }
        final RepositoryService repositoryService;
        try {
            // An unknown repository answers false instead of failing.
            repositoryService = repositoryFactory.getRepositoryService(repositoryId);
        } catch (RepositoryNotFoundException e) {
            // the repository may not be known yet, e.g. when the database is not yet initialized
            return false;
        }
        // Existence check only, so no filter, relationships or allowable actions are requested.
        final RepositoryObject objectByPath = repositoryService.getObjectByPath(path, null, IncludeRelationships.NONE,
                false);
        // Any object returned counts as present.
        return objectByPath != null;
    }

    public ObjectList getObjectRelationships(final String repositoryId, final String objectId, final Boolean includeSubRelationshipTypes,
                                             final RelationshipDirection relationshipDirection, final String typeId, final String filter,
                                             final Boolean includeAllowableActions, final BigInteger maxItems, final BigInteger skipCount) {
        // No exception mapping here, so failures from the factory or the service reach the caller
        // as thrown.
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
        // Subtype flag, type id, filter, allowable actions and paging are accepted but not passed
        // to the service.
        return repositoryService.getObjectRelationships(objectId, relationshipDirection);
    }

    public void updateProperties(final String repositoryId, final Holder<String> objectId, final Holder<String> changeToken,
                                 final Properties properties) {
        // The holders themselves, not their values, are handed to the service. Only
        // ContentServiceException is wrapped.
        try {
            final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
            repositoryService.updateProperties(objectId, changeToken, properties);
        } catch (ContentServiceException e) {
            // The fixed message replaces the service's message, which survives only in the cause.
            throw new CmisRuntimeException("Error updating properties", e);
        }
    }

    @Override
    public String createDocument(final String repositoryId, final Properties properties, final String folderId,
                                 final ContentStream contentStream, final VersioningState versioningState) {
        // The type id is read from the properties before the repository lookup and passed
        // separately to the service.
        String objectTypeId = CmisMapper.getPropertyIdValue("cmis:objectTypeId", properties);
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);

        final RepositoryObject document = repositoryService.createDocument(properties, folderId, contentStream, versioningState,
            objectTypeId);
        // Only the new document's id goes back to the caller.
        return document.getId();
    }


    public String createFolder(final String repositoryId, final Properties properties, final String parentFolderId) {

        // Null is rejected before any lookup, because properties.getProperties() would fail
        // otherwise.
        if (properties == null) {
            LOGGER.error("Null properties during folder creation");
            throw new CmisInvalidArgumentException("null properties are passed while creating folder!");
        }
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);

        // The inner property collection is passed, not the Properties wrapper.
        final RepositoryObject folder = repositoryService.createFolder(properties.getProperties(), parentFolderId);
        return folder.getId();
    }

    public List<RenditionData> getRenditions(final String repositoryId, final String objectId, final String renditionFilter,
                                             final BigInteger maxItems, final BigInteger skipCount) {
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
        // maxItems and skipCount go straight to the service; initializeRenditions passes both as
        // null.
        return repositoryService.getRenditions(objectId, renditionFilter, maxItems, skipCount);
    }

    @Override
    public ContentStream getContentStream(final String repositoryId, final String objectId, final String streamId,
                                          final BigInteger offset, final BigInteger length) {
        final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
        // Offset and length are not passed on, so the whole stream is always returned.
        return repositoryService.getContentStream(objectId, streamId);
    }

    @Override
    public RepositoryObject getObjectOfLatestVersion(String repositoryId, String objectId, String versionSeriesId, Boolean major,
                                                     String filter, Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter) {
        // The version series is taken from the object, so only objectId has to be provided.
        if (objectId == null) {
            LOGGER.error("ObjectId is not provided.");
            throw new CmisInvalidArgumentException("objectId should be provided");
        }

        // Two lookups are made: first the object itself, to learn its version series, then the
        // latest version of that series.
        try {
            final RepositoryService repositoryService = repositoryFactory.getRepositoryService(repositoryId);
            // Only the version series id of this fetch is used, so no filter or relationships are
            // requested.
            final String objectVersionSeriesId = repositoryService.getObjectByObjectId(objectId, null, IncludeRelationships.NONE, true).getVersionSeriesId();
            // The caller's includeRelationships applies only to the latest version returned;
            // filter, major, includeAllowableActions and versionSeriesId are not passed on.
            final RepositoryObject repositoryObject = repositoryService.getObjectOfLatestVersion(objectVersionSeriesId, includeRelationships);
            return initializeRenditions(repositoryId, renditionFilter, repositoryObject);

        } catch (final ContentServiceException cse) {
            LOGGER.error("Object [{}] doesn't exist in repository [{}]", objectId, repositoryId);
            // As in getObject, only ContentServiceException is mapped. It covers both lookups and
            // the rendition fetch.
            throw new CmisObjectNotFoundException(cse.getMessage(), cse);
        }
    }
}
