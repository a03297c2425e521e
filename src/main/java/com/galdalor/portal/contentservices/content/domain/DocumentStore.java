/*
 * Holds loaded documents in insertion order, keyed by repository id plus document id, and inlines
 * related documents into their content. unloadedChildren yields child keys missing from the store;
 * addChildren swaps those fetched documents into parent child sets, and addRenditions attaches
 * renditions through the child trees. inlineRelationships then takes documents reachable only
 * through relationships and runs two passes: a bounded iterative pass that inlines only targets
 * that are already resolved, then a recursive pass that finishes the rest and breaks cycles with
 * an empty JSON string. Each updated document replaces the stored entry under its unchanged key.
 */
package com.galdalor.portal.contentservices.content.domain;

import org.apache.chemistry.opencmis.commons.data.RenditionData;
import com.galdalor.portal.contentservices.model.RepositoryObjectCompositeKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In memory store for documents, used to resolve all references.
 *
 */
public class DocumentStore {

    /**
     * This is a JSON empty string, put in place of a marker whose target is missing or would close
     * a cycle, so the content stays valid JSON.
     */
    private static final String EMPTY_CONTENT_PLACEHOLDER = "\"\"";
    private static final Logger LOG = LoggerFactory.getLogger(DocumentStore.class);

    private final int maxRecursion;
    private final LinkedHashMap<RepositoryObjectCompositeKey, Document> documentsMap;
    private final Map<RepositoryObjectCompositeKey, Document> relatedDocumentsMap;
    private final Predicate<Document> unresolved = (doc) -> !doc.isResolved();
    /**
     * The resolved copy keeps its key, and replacing a value under an existing LinkedHashMap key
     * is not a structural change, so this can run while values() is streamed.
     */
    private final Consumer<Document> resolve = (doc) -> {
        put(resolveRelationships(doc));
    };

    /**
     * Constructor for DocumentStore.
     *
     * @param documents Collection of documents to store.
     * @param maxRecursion Maximum number of rounds for iteratively resolving relationships.
     */
    public DocumentStore(Collection<Document> documents, int maxRecursion) {
        this.maxRecursion = maxRecursion;

        this.documentsMap = new LinkedHashMap<>();
        documents.forEach(doc -> put(doc));
        this.relatedDocumentsMap = new ConcurrentHashMap<>();
    }

    public Collection<Document> values() {
        return documentsMap.values();
    }

    private Document put(Document document) {
        return documentsMap.put(document.getCompositeKey(), document);
    }

    private void resolveFromLeaves() {
        int round = 0;
        // Each pass inlines only resolved targets, so chains fill in from the leaves one level per
        // pass. The limit is checked after a pass, so with maxRecursion 1 at most three passes run
        // (rounds 0, 1 and 2).
        while (values().stream().anyMatch(unresolved)) {
            values().stream()
                    .filter(unresolved)
                    .forEach(resolve);
            if (round > maxRecursion) {
                LOG.debug("Trying to iteratively resolve documents reached the maximum of {} loops", maxRecursion);
                return;
            }
            round++;
        }
    }

    private Document resolveRelationships(Document document) {
        Document resolvedDocument = document;
        for (DocumentRelationship rel : document.fromRelationships()) {
            Document to = getDocumentById(new RepositoryObjectCompositeKey(rel.toRepositoryId(), rel.to()));
            if (to != null) {
                // This blanks, on a local copy, the target's marker pointing back at this
                // document, so a pair linked both ways does not block itself; the stored target is
                // unchanged.
                to = eraseReverseRelationship(document, rel, to);
                // A target that still has markers is skipped and its marker stays, leaving this
                // document for a later pass.
                if (!to.isResolved()) {
                    continue;
                }
                resolvedDocument = resolvedDocument.resolve(rel, to);
            } else {
                resolvedDocument = resolvedDocument.resolve(rel, EMPTY_CONTENT_PLACEHOLDER);
            }
        }
        return resolvedDocument;
    }

    private void resolveAll() {
        // The loop runs over a snapshot, so the entries stored back during recursion don't disturb
        // it.
        Map<RepositoryObjectCompositeKey, Document> toResolve = new LinkedHashMap<>(documentsMap);
        for (Map.Entry<RepositoryObjectCompositeKey, Document> unresolvedDocument : toResolve.entrySet()) {
            Document documentToResolve = unresolvedDocument.getValue();
            resolveRelationshipsRecursive(documentToResolve, new HashSet<>());
        }
    }

    private Document resolveRelationshipsRecursive(Document document, Set<String> visited) {
        if (document.isResolved()) {
            return document;
        }
        Document resolvedDocument = document;
        for (DocumentRelationship rel : document.fromRelationships()) {
            Document to = getDocumentById(new RepositoryObjectCompositeKey(rel.toRepositoryId(), rel.to()));
            if (to != null) {
                to = eraseReverseRelationship(document, rel, to);
                // visited holds ids on the current path: with A→B→C→A, resolving A adds A and then
                // B, so when C reaches A its marker becomes the empty placeholder. Ids are
                // compared without repository.
                if (!visited.contains(to.id())) {
                    visited.add(document.id());
                    to = resolveRelationshipsRecursive(to, visited);
                    resolvedDocument = resolvedDocument.resolve(rel, to);
                } else {
                    resolvedDocument = resolvedDocument.resolve(rel, EMPTY_CONTENT_PLACEHOLDER);
                }
            } else {
                resolvedDocument = resolvedDocument.resolve(rel, EMPTY_CONTENT_PLACEHOLDER);
            }
        }
        // The result is stored back into whichever map holds the key; for a target, this is the
        // copy whose reverse marker was already blanked.
        if (documentsMap.containsKey(document.getCompositeKey())) {
            put(resolvedDocument);
        } else {
            relatedDocumentsMap.put(document.getCompositeKey(), resolvedDocument);
        }
        return resolvedDocument;
    }

    private Document getDocumentById(RepositoryObjectCompositeKey toDocId) {
        Document to;
        // Stored documents shadow related ones with the same key; null tells callers to use the
        // placeholder.
        if (documentsMap.containsKey(toDocId)) {
            to = documentsMap.get(toDocId);
        } else if (relatedDocumentsMap.containsKey(toDocId)) {
            to = relatedDocumentsMap.get(toDocId);
        } else {
            LOG.info("Related document with id [{}] not found in set of loaded documents", toDocId);
            to = null;
        }
        return to;
    }

    private Document eraseReverseRelationship(final Document from, final DocumentRelationship rel, final Document to) {
        Optional<DocumentRelationship> reverseRelationship = from.findReverseRelationship(rel);
        return reverseRelationship
                .map(reverse -> to.resolve(reverse, EMPTY_CONTENT_PLACEHOLDER)).orElse(to);
    }

    /**
     * Collect children of documents that have not yet been loaded into this collection.
     *
     * @return Set of documents not loaded.
     */
    public Set<RepositoryObjectCompositeKey> unloadedChildren() {
        Set<RepositoryObjectCompositeKey> unloaded = new HashSet<>();
        for (Document document : values()) {
            unloaded.addAll(unloadedChildren(document, new HashSet<>()));
        }
        return unloaded;
    }

    private Set<RepositoryObjectCompositeKey> unloadedChildren(Document document,
            Set<RepositoryObjectCompositeKey> unloaded) {
        if (!document.hasChildren()) {
            return unloaded;
        }

        for (Document child : document.children()) {
            // Recursion descends into every child, loaded or not, because each child object
            // carries its own nested children.
            if (!documentsMap.containsKey(child.getCompositeKey())) {
                unloaded.add(child.getCompositeKey());
            }
            unloadedChildren(child, unloaded);
        }
        return unloaded;
    }

    /**
     * Replace relationships "IDs" with relationship document JSON representation.
     *
     * @param relatedDocuments Collection of related documents.
     * @return Updated documents in this store.
     */
    public Collection<Document> inlineRelationships(Collection<Document> relatedDocuments) {
        LOG.debug("Resolving relationships ...");
        // Cleared first so targets from an earlier call are not reused.
        relatedDocumentsMap.clear();
        relatedDocuments.forEach(relatedDoc -> {
            relatedDocumentsMap.put(relatedDoc.getCompositeKey(), relatedDoc);
        });
        resolveFromLeaves();
        resolveAll();
        return values();
    }

    /**
     * Adds new children documents to this documents set.
     *
     * @param missingDocuments Collection of new children.
     */
    public void addChildren(Collection<Document> missingDocuments) {
        // Collectors.toMap throws IllegalStateException if two new documents share a key.
        Map<RepositoryObjectCompositeKey, Document> childrenMap = missingDocuments.stream()
                .collect(Collectors.toMap(Document::getCompositeKey, Function.identity()));
        // Already-stored documents overwrite new ones with the same key.
        childrenMap.putAll(documentsMap);
        values().stream().filter(Document::hasChildren).forEach(doc -> {
            // Only direct children are replaced, and children found in neither source are dropped;
            // the new documents themselves are not added to the store.
            Set<Document> children = doc.children().stream()
                    .map(child -> childrenMap.get(child.getCompositeKey()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            put(doc.withChildren(children));
        });
    }

    private Document addChildRenditions(Document document, Map<String, Collection<RenditionData>> renditionsMap) {
        if (!document.hasChildren()) {
            return document;
        }

        Set<Document> childrenWithRenditions = new HashSet<>();
        document.children().forEach(child -> {
            // Renditions are keyed by id alone; a child with no entry gets null renditions,
            // replacing any it had.
            Document withRenditions = child.withRenditions(renditionsMap.get(child.id()));
            Document fullDocument = addChildRenditions(withRenditions, renditionsMap);
            childrenWithRenditions.add(fullDocument);
        });

        return document.withChildren(childrenWithRenditions);
    }

    /**
     * Inject renditions into documents from the store.
     *
     * @param renditionsMap Renditions to inject.
     */
    public void addRenditions(Map<String, Collection<RenditionData>> renditionsMap) {
        values().forEach(document -> {
            Document withRenditions = document.withRenditions(renditionsMap.get(document.id()));
            put(addChildRenditions(withRenditions, renditionsMap));
        });
    }

    private void collectIds(Document document, Set<String> allIds) {
        // Ids alone are collected, so the same id in two repositories appears once.
        allIds.add(document.id());
        if (document.hasChildren()) {
            document.children().forEach(child -> collectIds(child, allIds));
        }
    }

    public Set<String> collectIds() {
        Set<String> allIds = new HashSet<>();
        values().forEach(document -> collectIds(document, allIds));
        return allIds;
    }
}
