/*
 * Answers a QueryRequest in stages. Paths are first turned into object ids. Relationship rows are
 * then gathered for those ids, and can be followed recursively. Every collected id is loaded as a
 * RepositoryObjectImpl, and each entity becomes a Document with properties, content, renditions
 * and children as the request asks. Documents are kept in a map keyed by id, which the optional
 * inlining pass reads and rewrites, replacing stored documents with the ones resolve returns. All
 * HQL lives in the Query enum, whose parameter names entityQuery binds by position.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.DocumentBuilder;
import com.galdalor.portal.contentservices.content.domain.DocumentRelationship;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.content.domain.RelationshipCollection;
import com.galdalor.portal.contentservices.importexport.domain.ContentItemException;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RepositoryObjectImpl;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.IOUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * ContentApiServiceImpl.
 */
public class ContentApiServiceImpl implements ContentApiService {
    private static final StrictLogger LOG = LoggerFactory.CS.logger(ContentApiServiceImpl.class);

    /**
     * objectDataDao runs every HQL query here; contentStreamDao only supplies the raw stream that
     * loadContent reads.
     */
    private final ObjectDataDao objectDataDao;
    private final ContentStreamDao contentStreamDao;
    /**
     * Matches documents that are not yet resolved and have no bidirectional relationship; the raw
     * commons-collections Predicate receives Object, so each element is cast to Document.
     */
    private final Predicate unresolvedUnidirectional = new Predicate() {
        public boolean evaluate(Object object) {
            Document doc = (Document) object;
            return !doc.hasBidirectionalRelationship() && !doc.isResolved();
        }
    };

    /**
     * Selects unresolved documents that do have a bidirectional relationship; the bidirectional
     * loop keeps running while this matches anything.
     */
    private final Predicate unresolvedBidirectional = new Predicate() {
        public boolean evaluate(Object object) {
            Document doc = (Document) object;
            return doc.hasBidirectionalRelationship() && !doc.isResolved();
        }
    };

    /**
     * Matches any unresolved document, whatever the direction of its relationships.
     */
    private final Predicate unresolved = new Predicate() {
        public boolean evaluate(Object object) {
            return !((Document) object).isResolved();
        }
    };

    public ContentApiServiceImpl(ObjectDataDao objectDataDao, ContentStreamDao contentStreamDao) {
        this.objectDataDao = objectDataDao;
        this.contentStreamDao = contentStreamDao;
    }

    /**
     * Runs in one read-only Spring transaction, so the properties, children and renditions reached
     * through loaded entities while documents are built are read inside it.
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<Document> query(QueryRequest queryRequest) {
        LOG.debug("received query request {}", queryRequest);
        // Path requests are converted first and the ids are written back into the request, so the
        // relationship step works only from ids; only rows with isLatestVersion = 'true' match, so
        // each path yields its latest version's id.
        if (queryRequest.byPath()) {
            List<String> idsFromPath = entityQuery(Query.OBJECTID_QUERY_BY_PATH, queryRequest.getPaths());
            queryRequest.ids(idsFromPath);
        }

        // Entities are loaded by relationships.collectedIds(), taken from the collection that
        // queryRelationships seeds with the requested ids.
        RelationshipCollection relationships = queryRelationships(queryRequest);
        // An empty repository list means no repository filter; otherwise the id collection and the
        // repository list are bound, in that order, into the two IN clauses.
        List<RepositoryObjectImpl> repositoryObjects = queryRequest.getRepositories().isEmpty()
                ? this.<RepositoryObjectImpl>entityQuery(Query.OBJECT_QUERY_BY_ID, relationships.collectedIds())
                : this.<RepositoryObjectImpl>entityQuery(Query.OBJECT_QUERY_BY_ID_AND_REPO,
                    relationships.collectedIds(), queryRequest.getRepositories());

        // Documents are keyed by id, so if two entities yield the same id only the last one is
        // kept; the returned values view follows HashMap order, not query order.
        Map<String, Document> documentStore = new HashMap<>();
        for (RepositoryObjectImpl repositoryObjectImpl : repositoryObjects) {
            Document document = loadDocument(relationships, queryRequest, repositoryObjectImpl);
            documentStore.put(document.getId(), document);
        }

        // Inlining is the only step in this class that calls resolve on documents.
        if (queryRequest.isInlineRelationshipsContent()) {
            return inlineRelationships(documentStore);
        }

        return documentStore.values();
    }

    /**
     * Resolves relationships by replacing documents in documentStore with the results of
     * Document.resolve. If no unresolved document has a bidirectional relationship, one pass over
     * the unresolved documents is done, since resolveRelationships resolves targets depth-first.
     * Otherwise it works in phases: every document, then unresolved unidirectional ones, then
     * bidirectional ones round after round, then a final sweep. The two while loops end only once
     * resolve marks every document they select as resolved.
     */
    private Collection<Document> inlineRelationships(Map<String, Document> documentStore) {
        LOG.debug("Resolving relationships ...");
        Collection<Document> documentStoreValues = documentStore.values();
        // CollectionUtils.select copies matches into a new collection, so later puts into
        // documentStore do not change this snapshot.
        Collection<Document> unresolvedBidirectionalDocuments = CollectionUtils.select(documentStoreValues, unresolvedBidirectional);

        // If there are no bidirectional relationships, resolve the unidirectional ones
        if (unresolvedBidirectionalDocuments.size() == 0) {
            Collection<Document> unresolvedDocuments = CollectionUtils.select(documentStoreValues, unresolved);
            for (Document unresolvedDocument : unresolvedDocuments) {
                Document resolvedDocument = resolveRelationships(unresolvedDocument, documentStore);
                documentStore.put(resolvedDocument.getId(), resolvedDocument);
            }
            return documentStore.values();
        } else {
            LOG.debug("Biderectional relationships found, resolving leafs ...");
            // The first pass visits every document; resolveRelationships skips targets that have
            // bidirectional relationships, so only links into plain targets are inlined here.
            for (Document document : documentStoreValues) {
                Document resolvedDocument = resolveRelationships(document, documentStore);
                documentStore.put(resolvedDocument.getId(), resolvedDocument);
            }

            LOG.debug("Resolving branches without bidirectional relationships ...");
            // Selected after the first pass, so only unidirectional documents that are still
            // unresolved are visited again.
            Collection<Document> unresolvedUnidirectionalDocument = CollectionUtils.select(documentStoreValues, unresolvedUnidirectional);
            for (Document document : unresolvedUnidirectionalDocument) {
                Document resolvedDocument = resolveRelationships(document, documentStore);
                documentStore.put(resolvedDocument.getId(), resolvedDocument);
            }

            LOG.debug("Resolving branches with bidirectional relationships ...");
            // The condition is recomputed at the end of each round from the current map, and that
            // re-selection is the only way this loop can finish.
            while (unresolvedBidirectionalDocuments.size() > 0) {
                for (Document document : unresolvedBidirectionalDocuments) {
                    for (DocumentRelationship rel : document.bidirectionalRelationshipsFrom()) { // compute only the ones that has from rel.
                        // The source document is resolved on the link with an empty string as
                        // content, and its content is then passed into this document; that
                        // resolved source is used only here and is not stored.
                        Document from = documentStore.get(rel.getFrom()).resolve(rel, "");
                        // document is reassigned so each further bidirectional relationship is
                        // applied on top of the previous result.
                        document = document.resolve(rel, from.getContent());
                        documentStore.put(document.getId(), document); // Compute only the ones that has bidirectional relationships
                    }
                }
                unresolvedBidirectionalDocuments = CollectionUtils.select(documentStore.values(), unresolvedBidirectional);
            }

            LOG.debug("Resolving remaining relationships ...");
            // The final sweep re-selects from the live map each round until no unresolved document
            // remains.
            Collection<Document> unresolvedDocument = CollectionUtils.select(documentStore.values(), unresolved);
            while (unresolvedDocument.size() > 0) {
                for (Document document : unresolvedDocument) {
                    Document resolvedDocument = resolveRelationships(document, documentStore);
                    documentStore.put(resolvedDocument.getId(), resolvedDocument);
                }
                unresolvedDocument = CollectionUtils.select(documentStore.values(), unresolved);
            }
            return documentStore.values();
        }
    }

    /**
     * Inlines the target of each outgoing relationship into document and returns the Document that
     * the last resolve call produced. Unknown targets are logged and skipped, and targets with
     * bidirectional relationships are left for the bidirectional phase. An unresolved target is
     * resolved recursively first: for a chain A -> B -> C, C is inlined into B before B into A.
     * That resolved B is used only here and is not written back to documentStore.
     */
    private Document resolveRelationships(Document document, Map<String, Document> documentStore) {
        for (DocumentRelationship rel : document.fromRelationships()) {
            Document to = documentStore.get(rel.getTo());
            if (to == null) {
                LOG.debug(String.format("Document %s (id: %s) pointing to non existent document id %s with relationship id %s",
                        document.getPath(), document.getId(), rel.getTo(), rel.getId()));
                continue;
            }

            if (to.hasBidirectionalRelationship()) {
                LOG.debug("Document {} (id: {}) has bidirectional relationships", document.getPath(), document.getId());
                continue;
            }

            if (!to.isResolved()) {
                to = resolveRelationships(to, documentStore);
            }

            document = document.resolve(rel, to);
        }

        return document;
    }

    /**
     * Picks one relationship query by precedence: loading all relationships comes before
     * target-only, which comes before source-only. When none is requested no relationship query
     * runs, and the collection is built from the requested ids alone.
     */
    private RelationshipCollection queryRelationships(QueryRequest queryRequest) {
        if (queryRequest.loadAllRelationships()) {
            return queryRelationships(Query.RELATIONSHIP_ALL, queryRequest);
        } else if (queryRequest.isLoadTargetRelationships()) {
            return queryRelationships(Query.RELATIONSHIP_TARGET, queryRequest);
        } else if (queryRequest.isLoadSourceRelationships()) {
            return queryRelationships(Query.RELATIONSHIP_SOURCE, queryRequest);
        } else {
            return new RelationshipCollection(queryRequest.ids());
        }
    }

    /**
     * Seeds the collection with the requested ids and starts the first round from those same ids.
     */
    private RelationshipCollection queryRelationships(Query query, QueryRequest queryRequest) {
        return queryRelationships(query, queryRequest.ids(), new RelationshipCollection(queryRequest.ids()),
            queryRequest.isLoadRecursiveRelationships());
    }

    /**
     * Runs the query for requestedIds and adds the rows; add returns the pending ids, and when
     * recursive is set the query repeats with just those ids into the same collection. For
     * example, starting from {A} with A -> B -> C, a round that leaves {B} pending leads to a
     * round for {B}, and this goes on until add returns an empty set.
     */
    private RelationshipCollection queryRelationships(Query query, Set<String> requestedIds,
                                                      RelationshipCollection relationshipCollection, boolean recursive) {

        List<RelationshipData> relationships = this.<RelationshipData>entityQuery(query, requestedIds);
        Set<String> pendingIds = relationshipCollection.add(relationships);
        if (recursive && !pendingIds.isEmpty()) {
            return queryRelationships(query, pendingIds, relationshipCollection, recursive);
        }
        return relationshipCollection;
    }

    /**
     * Binds the arguments to query.params by position, so callers must pass at least one argument
     * per named parameter, in the declared order; any extra arguments are ignored. A collection
     * argument is bound whole to fill an IN list. The result is returned as List<T> without a
     * check, so T must match what the HQL selects: entities for the object and relationship
     * queries, and id strings for OBJECTID_QUERY_BY_PATH.
     */
    private <T> List<T> entityQuery(Query query, Object ... parameters) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < query.params.length; i++) {
            map.put(query.params[i], parameters[i]);
        }
        return objectDataDao.query(query.hql, map, false, 0, 0);
    }

    /**
     * Builds a separate rendition Document from each RenditionData of the entity and passes the
     * list to the builder.
     */
    private DocumentBuilder loadRenditions(RepositoryObjectImpl repositoryObjectImpl, DocumentBuilder document) {
        List<Document> renditions = new ArrayList<>();
        for (RenditionData renditionData : repositoryObjectImpl.getRenditions()) {
            Document rendition = new DocumentBuilder().createRendition(renditionData).build();
            renditions.add(rendition);
        }
        return document.withRenditions(renditions);
    }

    private Document loadDocument(RelationshipCollection relationships, QueryRequest queryRequest,
                                  RepositoryObjectImpl repositoryObjectImpl) {
        // Top-level documents load their children only when the request asks for children.
        return loadDocument(relationships, queryRequest, repositoryObjectImpl, queryRequest.isLoadChildren());
    }

    /**
     * loadChildren controls only this level, because children are loaded with
     * isLoadChildrenRecursive as their own flag. With children on and recursion off, a folder gets
     * its direct children, but those children get none.
     */
    private Document loadDocument(RelationshipCollection relationships, QueryRequest queryRequest,
                                  RepositoryObjectImpl repositoryObjectImpl, boolean loadChildren) {
        DocumentBuilder documentBuilder = new DocumentBuilder(repositoryObjectImpl).withRelationship(relationships);

        if (queryRequest.isLoadProperties()) {
            // Properties are initialized on the entity before getProperties is read, and only when
            // the request asks for properties.
            repositoryObjectImpl.initializeProperties(null, false);
            documentBuilder.withProperties(repositoryObjectImpl.getProperties().getProperties());
        }

        // The content decision is left to the request and receives the builder, so it can depend
        // on the document built so far.
        if (queryRequest.shouldLoadContent(documentBuilder)) {
            loadContent(repositoryObjectImpl, documentBuilder);
        }

        if (queryRequest.isLoadRenditions()) {
            loadRenditions(repositoryObjectImpl, documentBuilder);
        }

        if (loadChildren) {
            // Children are collected in a HashSet, so children that are equal by Document.equals
            // collapse into one.
            Set<Document> children = new HashSet<>();
            for (RepositoryObject childRepositoryObject : repositoryObjectImpl.getChildren()) {
                // Only children that are the latest version are included; older versions are
                // skipped.
                if (childRepositoryObject.isLatestVersion()) {
                    // The cast requires every child to be a RepositoryObjectImpl; any other
                    // RepositoryObject type throws ClassCastException.
                    Document child = loadDocument(relationships, queryRequest,
                            (RepositoryObjectImpl) childRepositoryObject,
                            queryRequest.isLoadChildrenRecursive());
                    children.add(child);
                }
            }
            documentBuilder.withChildren(children);
        }

        return documentBuilder.build();
    }

    /**
     * Reads the entity's content into a String through IOUtils.copy, which decodes with the
     * platform default charset; a null stream leaves the builder without content. The recorded
     * length is the available() value taken before copying, so it counts bytes, not characters of
     * the String. IOException becomes ContentItemException, which the method does not declare, so
     * it is unchecked. The writer and the stream are both closed quietly, even when the stream is
     * null.
     */
    private DocumentBuilder loadContent(RepositoryObjectImpl repositoryObjectImpl, DocumentBuilder document) {
        StringWriter contentWriter = new StringWriter();
        InputStream inputStream = null;
        try {
            inputStream = contentStreamDao.getInputStream(repositoryObjectImpl);
            if (inputStream != null) {
                int length = inputStream.available();
                IOUtils.copy(inputStream, contentWriter);
                document.withContent(contentWriter.toString(), (long) length);
            }

            return document;
        } catch (IOException e) {
            throw new ContentItemException(e);
        } finally {
            IOUtils.closeQuietly(contentWriter);
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Holds each HQL statement with its named parameters in binding order. The string literal
     * 'true' is compared with isLatestVersion in the path query. RELATIONSHIP_ALL names allIds
     * once but uses it in both branches of its OR, so one bound collection filters on both source
     * and target.
     */
    private static enum Query {
        OBJECT_QUERY_BY_ID("SELECT entity FROM RepositoryObjectImpl entity where entity.objectId in (:allIds)", "allIds"),
        OBJECT_QUERY_BY_ID_AND_REPO("SELECT entity FROM RepositoryObjectImpl entity where entity.objectId in (:allIds) and entity.repositoryId in (:repositoryId)", "allIds", "repositoryId"),
        OBJECTID_QUERY_BY_PATH("SELECT entity.objectId FROM RepositoryObjectImpl entity where entity.path in (:paths) and entity.isLatestVersion = 'true'", "paths"),

        /**
         * Has no parameters and must stay declared before the three constants below, because they
         * read RELATIONSHIP.hql while being constructed and enum constants are created in
         * declaration order.
         */
        RELATIONSHIP("SELECT entity FROM RelationshipDataImpl entity"),
        RELATIONSHIP_SOURCE(RELATIONSHIP.hql + " WHERE entity.sourceObjectId in (:allIds)", "allIds"),
        RELATIONSHIP_TARGET(RELATIONSHIP.hql + " WHERE entity.targetObjectId in (:allIds)", "allIds"),
        RELATIONSHIP_ALL(RELATIONSHIP.hql + " WHERE entity.sourceObjectId in (:allIds) OR entity.targetObjectId in (:allIds)", "allIds");

        private String hql;
        private String[] params;

        private Query(String value, String ... params) {
            this.hql = value;
            this.params = params;
        }

    }


}
