/*
 * Answers document queries by loading repository objects through HQL on ObjectDataDao and turning
 * them into Document objects, with children, relationships, inlined related content and renditions
 * added on request. query keeps only public repositories and delegates to queryUnrestricted, which
 * splits large path or id lists into batches of 25 and runs executeQuery once per batch.
 * executeQuery calls loadByQuery for the requested objects, then optionally resolves related
 * documents up to 10 levels deep, loads children the store reports as unloaded, and attaches
 * renditions. The QueryRequest is mutated in place along this path: its repositories and requested
 * objects are replaced, and ids resolved from paths are written into it.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import org.apache.chemistry.opencmis.commons.data.RenditionData;
import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.configuration.DocumentQueryConfiguration;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.DocumentRelationship;
import com.galdalor.portal.contentservices.content.domain.DocumentStore;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.content.domain.RelationshipCollection;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryObjectCompositeKey;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.exception.RepositoryNotFoundException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiDocumentService;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiQueryService;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.transaction.annotation.Transactional;

public class ContentApiQueryServiceImpl implements ContentApiQueryService {

    private static final Logger LOG = LoggerFactory.getLogger(ContentApiQueryServiceImpl.class);

    private static final String ROOT_PATH = "/";

    /**
     * Depth limit for resolving related documents, so relationship cycles end; it is also handed
     * to every DocumentStore.
     */
    private static final int MAX_RECURSIVE_RELATIONSHIPS_RESOLVE_LEVEL = 10;
    /**
     * Largest number of paths or ids sent in one query; larger requests are split into batches of
     * this size.
     */
    private static final int MAX_QUERY_PARTITION_SIZE = 25;

    private final ObjectDataDao objectDataDao;
    private final ContentApiDocumentService documentService;
    private final DocumentQueryConfiguration documentQueryConfiguration;
    private final RepositoryFactory repositoryFactory;

    public ContentApiQueryServiceImpl(ObjectDataDao objectDataDao, ContentApiDocumentService documentService,
                                      DocumentQueryConfiguration documentQueryConfiguration, RepositoryFactory repositoryFactory) {
        this.objectDataDao = objectDataDao;
        this.documentService = documentService;
        this.documentQueryConfiguration = documentQueryConfiguration;
        this.repositoryFactory = repositoryFactory;
    }

    /**
     * Narrows the requested repositories to public ones. If the caller named repositories but none
     * is public, it returns an empty set without querying. If none was named, the set stays empty
     * and the query runs over all repositories.
     */
    @Override
    @Transactional(readOnly = true)
    @Cacheable(value = "queryContent", key = "#queryRequest.key")
    public Collection<Document> query(QueryRequest queryRequest) {
        Set<String> originalRepositoriesRequested = queryRequest.repositories();
        Set<String> repositoriesToQuery = originalRepositoriesRequested
                .stream()
                .filter(repositoryFactory::checkIsPublicRepository)
                .collect(Collectors.toSet());
        if (!originalRepositoriesRequested.isEmpty() && repositoriesToQuery.isEmpty()) {
            return Collections.emptySet();
        }
        // The caller's request now holds only the public repositories.
        queryRequest.clearRepositoriesFromRequest().repositories(repositoriesToQuery);

        Collection<Document> documents = queryUnrestricted(queryRequest);
        // Filtering the results again drops documents from non-public repositories, which matters
        // when no repository was named and the query was unrestricted.
        return documents.stream()
                .filter(document -> repositoryFactory.checkIsPublicRepository(document.repositoryId()))
                .collect(Collectors.toList());
    }

    /**
     * The id "/" is rejected with RepositoryNotFoundException. When both lists fit in one batch, a
     * single query runs. Otherwise, for example, 60 ids run as batches of 25, 25 and 10. The
     * request's requested objects are cleared and only the batch is set each time. Results merge
     * into a HashSet, so documents equal across batches appear once and order is lost.
     */
    @Override
    @Transactional(readOnly = true)
    @Cacheable(value = "queryContent", key = "'unrestricted:' + #queryRequest.key")
    public Collection<Document> queryUnrestricted(QueryRequest queryRequest) {
        if (queryRequest.ids().contains(ROOT_PATH)) {
            throw new RepositoryNotFoundException(ROOT_PATH);
        }
        if (queryRequest.paths().size() <= MAX_QUERY_PARTITION_SIZE
                && queryRequest.ids().size() <= MAX_QUERY_PARTITION_SIZE) {
            return executeQuery(queryRequest);
        }
        Collection<Document> result = new HashSet<>();
        Iterable<List<String>> iterablePaths = Iterables.partition(queryRequest.paths(), MAX_QUERY_PARTITION_SIZE);
        Iterable<List<String>> iterableIds = Iterables.partition(queryRequest.ids(), MAX_QUERY_PARTITION_SIZE);
        iterablePaths.forEach(path -> result.addAll(executeQuery(queryRequest.clearRequestedObjects().paths(path))));
        iterableIds.forEach(id -> result.addAll(executeQuery(queryRequest.clearRequestedObjects().ids(id))));
        return result;
    }

    private Collection<Document> executeQuery(QueryRequest queryRequest) {
        LOG.debug("received query request {}", queryRequest);

        Collection<Document> documents = loadByQuery(queryRequest);

        // The store holds the primary documents; related content and children are attached to it
        // by the steps below.
        DocumentStore documentStore = new DocumentStore(documents, MAX_RECURSIVE_RELATIONSHIPS_RESOLVE_LEVEL);

        if (queryRequest.inlineRelationshipsContent()) {
            Collection<Document> relatedDocuments = loadRelatedDocuments(documents, MAX_RECURSIVE_RELATIONSHIPS_RESOLVE_LEVEL);
            documentStore.inlineRelationships(relatedDocuments);
        }

        // Content ids of children that the loaded documents reference but that were not loaded
        // themselves.
        Set<String> unloadedChildren = documentStore.unloadedChildren().stream()
                .map(RepositoryObjectCompositeKey::getContentId)
                .collect(Collectors.toSet());
        if (!unloadedChildren.isEmpty()) {
            boolean loadChildrenRecursive = queryRequest.loadChildrenRecursive();
            // The deprecated recursive flag takes effect only when configuration allows it;
            // otherwise children are loaded one level only.
            if (loadChildrenRecursive) {
                LOG.warn("[DEPRECATED] Query uses 'loadChildrenRecursive=true' that is deprecated and marked for removal. " +
                        "Search by path or query with multiple paths");
                if (!documentQueryConfiguration.isAllowLoadChildrenRecursive()) {
                    LOG.warn("[DEPRECATED] Flag 'loadChildrenRecursive=true' is ignored, because it is not allowed " +
                            "in current configuration. This flag is not allowed in current configuration, if you are sure you need this then " +
                            "set property [contentservices.content.document.allowLoadChildrenRecursive] to 'true'.");
                    loadChildrenRecursive = false;
                }

            }
            // The same request object is reused: its requested objects become the unloaded child
            // ids. Its other flags still hold, so the checks below read the caller's settings.
            Collection<Document> children = loadByQuery(queryRequest.clearRequestedObjects()
                    .loadChildren(loadChildrenRecursive)
                    .ids(unloadedChildren));
            if (queryRequest.inlineRelationshipsContent()) {
                Collection<Document> relatedChildrenDocuments = loadRelatedDocuments(children, MAX_RECURSIVE_RELATIONSHIPS_RESOLVE_LEVEL);
                // Children get their own related content inlined in a separate store before that
                // store is merged into the main one.
                documentStore.addChildren(new DocumentStore(children, MAX_RECURSIVE_RELATIONSHIPS_RESOLVE_LEVEL)
                        .inlineRelationships(relatedChildrenDocuments));
            } else {
                documentStore.addChildren(children);
            }
        }
        if (queryRequest.loadRenditions()) {
            // Runs after children are added, so renditions are loaded for the ids of children as
            // well as the primary documents.
            Map<String, Collection<RenditionData>> renditionsMap = documentService.loadRenditions(documentStore.collectIds());
            documentStore.addRenditions(renditionsMap);
        }
        return documentStore.values();
    }

    /**
     * Load documents related to the given documents
     * @param documents for which the related documents need to be loaded
     * @param resolveLevel the current resolve level, requests with level/depth > 10 will be ignored.
     *                     Use to prevent infinite relationship loop
     * @return the documents related to initial list of documents
     */
    private Collection<Document> loadRelatedDocuments(Collection<Document> documents, int resolveLevel) {
        LOG.debug("Resolving relationships at level [{}]", resolveLevel);
        // Each nested call passes the level minus one. Starting at 10, the call that receives 0
        // returns empty, so at most 10 rounds of loading happen.
        if (resolveLevel == 0) {
            LOG.debug("Exceed maximum resolve level [{}].", MAX_RECURSIVE_RELATIONSHIPS_RESOLVE_LEVEL);
            return Collections.emptySet();
        }
        if (documents == null || documents.isEmpty()) {
            return Collections.emptySet();
        }
        // Only relationship targets that are not already in the given set are fetched. For
        // example, documents A and B with relationships A→B and A→C yield {C}.
        Set<String> docIds = documents.stream().map(Document::id).collect(Collectors.toSet());
        Set<String> relatedDocIds = documents.stream()
                .flatMap(doc -> doc.relationships().stream())
                .map(DocumentRelationship::to)
                .filter(relatedDocId -> !docIds.contains(relatedDocId))
                .collect(Collectors.toSet());

        if (relatedDocIds.isEmpty()) {
            return Collections.emptySet();
        }

        // Related documents are searched in the repositories of the given documents plus
        // "contentRepository".
        Set<String> repoIds = documents.stream().map(Document::repositoryId).collect(Collectors.toSet());
        repoIds.add("contentRepository");

        QueryRequest queryRequest = new QueryRequest(CsDocumentTypeId.BB_STRUCTURED_CONTENT.value(), true, false, true)
                .ids(relatedDocIds);
        repoIds.forEach(queryRequest::repository);

        Collection<Document> relatedDocuments = loadByQuery(queryRequest);

        // The related documents are resolved in the same way one level deeper and inlined, so the
        // returned documents already carry their own related content.
        DocumentStore documentStore = new DocumentStore(relatedDocuments, MAX_RECURSIVE_RELATIONSHIPS_RESOLVE_LEVEL);
        resolveLevel--;
        documentStore.inlineRelationships(loadRelatedDocuments(relatedDocuments, resolveLevel));
        return documentStore.values();
    }

    private Collection<Document> loadByQuery(final QueryRequest queryRequest) {
        boolean noRepository = queryRequest.repositories().isEmpty();

        // Paths are resolved to the ids of latest-version objects, restricted to the requested
        // repositories when there are any. The ids are written into the request so that the steps
        // below see them.
        if (queryRequest.byPath()) {
            Query byPath = noRepository ? Query.OBJECTID_QUERY_BY_PATH : Query.OBJECTID_QUERY_BY_PATH_AND_REPO;
            List<String> idsFromPath = entityQuery(byPath, queryRequest.paths(), Boolean.TRUE.toString(), queryRequest.repositories());
            queryRequest.ids(idsFromPath);
        }

        // With no ids from the request or from paths, nothing is queried and an empty set is
        // returned.
        if (queryRequest.ids() != null && !queryRequest.ids().isEmpty()) {
            // query for relationships
            RelationshipCollection relationships = queryRelationships(queryRequest);

            Query byId;
            // The query with a join fetch of property data is used whenever versions are wanted
            // too, since loadVersions reads object properties.
            if (queryRequest.loadProperties() || queryRequest.loadVersions()) {
                byId = noRepository ? Query.OBJECT_QUERY_BY_ID_WITH_PROPERTIES : Query.OBJECT_QUERY_BY_ID_AND_REPO_WITH_PROPERTIES;
            } else {
                byId = noRepository ? Query.OBJECT_QUERY_BY_ID : Query.OBJECT_QUERY_BY_ID_AND_REPO;
            }

            // query for objects
            List<RepositoryObject> objectDataList = entityQuery(byId, relationships.collectedIds(), queryRequest.repositories());

            List<RepositoryObject> allChildren = loadChildren(queryRequest, objectDataList);

            List<RepositoryObject> allVersions = loadVersions(queryRequest, objectDataList, allChildren);

            // retrieve all content entities
            Set<RepositoryObject> loadedContent = objectDataList.stream()
                    .filter(queryRequest::shouldLoadContent)
                    .collect(Collectors.toSet());

            Map<RepositoryObjectCompositeKey, String> contentMap = loadedContent.isEmpty() ? Collections.emptyMap()
                    : documentService.loadContentAsString(loadedContent);

            // A LinkedHashSet keeps the order of the object query results and drops equal
            // documents.
            Collection<Document> documents = new LinkedHashSet<>();
            for (RepositoryObject repositoryObject : objectDataList) {
                // The object's path is lowercased before the lookup in the excluded paths.
                boolean omitted = queryRequest.excludingPaths().contains(repositoryObject.getPath().toLowerCase());
                if (!omitted) {
                    final Document document = documentService.buildDocument(queryRequest, repositoryObject, allChildren, relationships, contentMap, allVersions);
                    documents.add(document);
                }
            }

            return documents;
        }
        LOG.info("No documents found ...");
        return Collections.emptySet();
    }

    /**
     * Non-recursive mode returns direct children only. Recursive mode fetches level by level until
     * a level is empty. For example, if A has child B and B has child C, it fetches [B], then [C],
     * then nothing, and returns [B, C].
     */
    private List<RepositoryObject> loadChildren(QueryRequest queryRequest, List<RepositoryObject> repositoryObjects) {
        List<RepositoryObject> allChildren = new ArrayList<>();
        if (queryRequest.loadChildren()) {
            List<RepositoryObject> children = objectDataDao.findChildren(new HashSet<>(repositoryObjects));
            if (queryRequest.loadChildrenRecursive()) {
                while (!children.isEmpty()) {
                    allChildren.addAll(children);
                    children = objectDataDao.findChildren(new HashSet<>(children));
                }
            } else {
                allChildren.addAll(children);
            }
        }
        return allChildren;
    }

    /**
     * Properties are initialized on the objects and all loaded children. Version series ids of
     * versionable ones are then fetched in one DAO call. With none, it returns an empty list and
     * runs no query.
     */
    private List<RepositoryObject> loadVersions(QueryRequest queryRequest, List<RepositoryObject> repositoryObjects, List<RepositoryObject> allChildren) {
        List<RepositoryObject> allVersions = new ArrayList<>();
        if (queryRequest.loadVersions()) {
            Set<String> versionSeriesIds = Stream.concat(repositoryObjects.stream(), allChildren.stream())
                    .map(obj -> obj.initializeProperties(null,false))
                    .filter(RepositoryObject::isVersionable)
                    .map(RepositoryObject::getVersionSeriesId)
                    .collect(Collectors.toSet());
            if (!versionSeriesIds.isEmpty()) {
                allVersions = objectDataDao.findVersions(versionSeriesIds);
            }
        }
        return allVersions;
    }

    /**
     * The flags are checked in order: all, then target, then source. With none set, no query runs
     * and the collection holds only the requested ids.
     */
    private RelationshipCollection queryRelationships(QueryRequest queryRequest) {
        if (queryRequest.loadAllRelationships()) {
            return queryRelationships(Query.RELATIONSHIP_ALL, queryRequest);
        } else if (queryRequest.loadTargetRelationships()) {
            return queryRelationships(Query.RELATIONSHIP_TARGET, queryRequest);
        } else if (queryRequest.loadSourceRelationships()) {
            return queryRelationships(Query.RELATIONSHIP_SOURCE, queryRequest);
        }
        return new RelationshipCollection(queryRequest.ids());
    }

    private RelationshipCollection queryRelationships(Query query, QueryRequest queryRequest) {
        return queryRelationships(query, queryRequest.ids(), new RelationshipCollection(queryRequest.ids()), queryRequest.loadRecursiveRelationships());
    }

    /**
     * In recursive mode, each round queries the ids that add reported as pending. The recursion
     * stops once no pending ids are returned or recursion is off.
     */
    private RelationshipCollection queryRelationships(Query query, Set<String> requestedIds,
                                                      RelationshipCollection relationshipCollection,
                                                      boolean recursive) {
        LOG.debug("Querying relationships for {}", requestedIds);
        List<RelationshipData> relationships = entityQuery(query, requestedIds);
        Set<String> pendingIds = relationshipCollection.add(relationships);
        if (recursive && !pendingIds.isEmpty()) {
            return queryRelationships(query, pendingIds, relationshipCollection, recursive);
        }
        return relationshipCollection;
    }

    /**
     * Arguments are bound by position to the query's parameter names, so callers must pass them in
     * the order of params. For example, OBJECTID_QUERY_BY_PATH binds paths, then the
     * latest-version flag. Arguments beyond params are ignored.
     */
    private <T> List<T> entityQuery(Query query, Object... parameters) {
        LOG.debug("executing entity query {}", query.hql);
        Map<String, Object> map = new HashMap<>();
        for(int i=0; i<query.params.length; i++){
            map.put(query.params[i], parameters[i]);
        }
        return (List<T>) objectDataDao.query(query.hql, map, 0, 0, "allIds");
    }

    /**
     * Each constant holds an HQL string and the names of its named parameters in binding order.
     */
    private enum Query {
        OBJECT_QUERY_BY_ID("SELECT entity FROM RepositoryObjectImpl entity where entity.objectId in (:allIds)", "allIds"),
        OBJECT_QUERY_BY_ID_AND_REPO("SELECT entity FROM RepositoryObjectImpl entity where entity.objectId in (:allIds) and entity.repositoryId in (:repositoryId)", "allIds", "repositoryId"),
        OBJECT_QUERY_BY_ID_WITH_PROPERTIES("SELECT entity FROM RepositoryObjectImpl entity join fetch entity.propertyData p where entity.objectId in (:allIds)", "allIds"),
        OBJECT_QUERY_BY_ID_AND_REPO_WITH_PROPERTIES("SELECT entity FROM RepositoryObjectImpl entity join fetch entity.propertyData p where entity.objectId in (:allIds) and entity.repositoryId in (:repositoryId)", "allIds", "repositoryId"),
        OBJECTID_QUERY_BY_PATH("SELECT entity.objectId FROM RepositoryObjectImpl entity where entity.path in (:paths) and entity.isLatestVersion = :isObjLatestVersion", "paths", "isObjLatestVersion"),
        OBJECTID_QUERY_BY_PATH_AND_REPO("SELECT entity.objectId FROM RepositoryObjectImpl entity where entity.path in (:paths) and entity.isLatestVersion = :isObjLatestVersion and entity.repositoryId in (:repositoryId)", "paths", "isObjLatestVersion", "repositoryId"),
        RELATIONSHIP("SELECT entity FROM RelationshipDataImpl entity"),
        /**
         * These constants can read RELATIONSHIP.hql because enum constants are initialized in
         * declaration order, so RELATIONSHIP is built first.
         */
        RELATIONSHIP_SOURCE(RELATIONSHIP.hql + " WHERE entity.sourceObjectId in (:allIds)", "allIds"),
        RELATIONSHIP_TARGET(RELATIONSHIP.hql + " WHERE entity.targetObjectId in (:allIds)", "allIds"),
        /**
         * :allIds appears twice in this query but is bound once, since it is one named parameter.
         */
        RELATIONSHIP_ALL(RELATIONSHIP.hql + " WHERE entity.sourceObjectId in (:allIds) OR entity.targetObjectId in (:allIds)", "allIds");

        private String hql;
        private String[] params;

        Query(String value, String... params) {
            this.hql = value;
            this.params = params;
        }
    }
}
