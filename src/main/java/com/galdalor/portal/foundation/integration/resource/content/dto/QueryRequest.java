/*
 * Describes which content objects to fetch from the content service and how much of each to load.
 * Instances come only from the two public constructors. Each fills the ID, path and repository
 * sets and turns on the flags for one of two lookups: by path with content loaded by MIME type, or
 * by IDs with structured content loaded and relationships fully expanded. There are no setters, so
 * the getters expose state fixed at construction, and they return the sets themselves.
 */
package com.galdalor.portal.foundation.integration.resource.content.dto;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Set;

public final class QueryRequest implements Serializable {

    private static final long serialVersionUID = -2898080368161112234L;

    /**
     * Added to each path-based request with addAll, so the request's own set is never this
     * constant.
     */
    private static final Set<String> DEFAULT_CS_QUERY_MIME_TYPES =
            Sets.newHashSet("text/html", "application/json", "application/octet-stream");

    private final Set<String> ids = Sets.newHashSet();
    private final Set<String> paths = Sets.newHashSet();
    private final Set<String> repositories = Sets.newHashSet();
    private final Set<String> loadContentForTypes = Sets.newHashSet();
    private final Set<String> loadContentForMimeTypes = Sets.newHashSet();

    private boolean loadTargetRelationships;
    private boolean loadSourceRelationships;
    private boolean loadRecursiveRelationships;
    private boolean loadProperties;
    private boolean inlineRelationshipsContent;

    private boolean loadRenditions;
    private boolean loadChildren;
    private boolean loadChildrenRecursive;

    private QueryRequest() {
    }

    /**
     * Constructs QueryRequest to load a resource with its properties.
     *
     * @param path             path to resource file.
     * @param csResourcesBase  prefix for resource file.
     * @param repository       repository id.
     */
    public QueryRequest(String path, String csResourcesBase, String repository) {
        this();
        this.repositories.add(repository);
        this.paths.add(Paths.get(csResourcesBase, path).toString());

        this.loadContentForMimeTypes.addAll(DEFAULT_CS_QUERY_MIME_TYPES);

        this.loadProperties = true;
    }

    public QueryRequest(Collection<String> repositories, Collection<String> uuids) {
        this();
        this.repositories.addAll(repositories);
        // Both targets are sets, so duplicate repositories or IDs collapse into one entry.
        this.ids.addAll(uuids);

        // Only objects of the structured content type get their content loaded. Relationships in
        // both directions are fetched recursively, with their content inlined.
        this.loadContentForTypes.add(Document.OBJECT_TYPE_STRUCTURED_CONTENT);

        this.loadTargetRelationships = true;
        this.loadSourceRelationships = true;
        this.loadRecursiveRelationships = true;
        this.inlineRelationshipsContent = true;

        this.loadProperties = true;
    }

    public Set<String> getIds() {
        return ids;
    }

    public Set<String> getPaths() {
        return paths;
    }

    public Set<String> getRepositories() {
        return repositories;
    }

    public Set<String> getLoadContentForTypes() {
        return loadContentForTypes;
    }

    public Set<String> getLoadContentForMimeTypes() {
        return loadContentForMimeTypes;
    }

    public boolean isLoadTargetRelationships() {
        return loadTargetRelationships;
    }

    public boolean isLoadSourceRelationships() {
        return loadSourceRelationships;
    }

    public boolean isLoadRecursiveRelationships() {
        return loadRecursiveRelationships;
    }

    public boolean isLoadProperties() {
        return loadProperties;
    }

    public boolean isInlineRelationshipsContent() {
        return inlineRelationshipsContent;
    }

    public boolean isLoadRenditions() {
        return loadRenditions;
    }

    public boolean isLoadChildren() {
        return loadChildren;
    }

    public boolean isLoadChildrenRecursive() {
        return loadChildrenRecursive;
    }
}
