/*
 * Describes which repository objects to fetch and what to load with them: object ids or paths,
 * repositories, relationships, properties, renditions, children, versions and content streams.
 * Each setter changes this instance and returns it, so calls can be chained. The set getters
 * return copies, except excludingPaths. A path starting with "!" is an exclusion: paths() leaves
 * it out, and excludingPaths() gathers it, lowercased and without the "!", into a set that only
 * ever grows. Equality, the hash code and getKey are all computed by reflection over every field.
 */
package com.galdalor.portal.contentservices.content.domain;

import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.util.RepositoryObjectUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Jackson binds the fields directly whatever their visibility and ignores unknown JSON properties.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Entries are only ever added to this set. clearRequestedObjects does not reset it, so
     * exclusions from earlier paths stay.
     */
    private final Set<String> excludingPaths = new HashSet<>();
    private Set<String> ids = new HashSet<>();
    private Set<String> paths = new HashSet<>();
    private Set<String> repositories = new HashSet<>();
    /**
     * Object type ids whose content stream should be loaded. shouldLoadContent reads this set.
     */
    private Set<String> loadContentForTypes = new HashSet<>();
    private boolean loadTargetRelationships = false;
    private boolean loadSourceRelationships = false;
    private boolean loadRecursiveRelationships = false;
    private boolean loadProperties = false;
    private boolean inlineRelationshipsContent = false;
    private boolean loadRenditions = false;
    private boolean loadChildren = false;
    private boolean loadChildrenRecursive = false;
    private boolean loadVersions = false;
    /**
     * Mime type fragments. A document loads content when its mime type contains any of them.
     */
    private Set<String> loadContentForMimeTypes = new HashSet<>();

    /**
     * Defaults: load content for the structured content type, load source and recursive
     * relationships, and inline relationship content. Target relationships and all other flags
     * stay off.
     */
    public QueryRequest() {
        this(CsDocumentTypeId.BB_STRUCTURED_CONTENT.value(), true, true, true);
    }

    public QueryRequest(String loadContentType, boolean loadSourceRelationships, boolean loadRecursiveRelationships,
            boolean inlineRelationshipsContent) {
        // A blank type is skipped, so noDefaults leaves the content type set empty.
        if (!StringUtils.isBlank(loadContentType)) {
            loadContentForTypes.add(loadContentType);
        }
        this.loadSourceRelationships = loadSourceRelationships;
        this.loadRecursiveRelationships = loadRecursiveRelationships;
        this.inlineRelationshipsContent = inlineRelationshipsContent;
    }

    /**
     * Every flag is false and no content type is set.
     */
    public static QueryRequest noDefaults() {
        return new QueryRequest("", false, false, false);
    }

    /**
     * Ids add to the ones already present, and duplicates collapse in the set.
     */
    public QueryRequest ids(Collection<String> idsRequest) {
        this.ids.addAll(idsRequest);
        return this;
    }

    public QueryRequest ids(String... idsRequest) {
        this.ids.addAll(Arrays.asList(idsRequest));
        return this;
    }

    public Set<String> ids() {
        return new HashSet<>(ids);
    }

    /**
     * Refreshes the exclusion set right away from any "!" entries just added.
     */
    public QueryRequest paths(Collection<String> pathsRequest) {
        this.paths.addAll(pathsRequest);
        excludingPaths();
        return this;
    }

    public QueryRequest paths(String... pathsRequest) {
        this.paths.addAll(Arrays.asList(pathsRequest));
        excludingPaths();
        return this;
    }

    /**
     * For example, {"/a", "!/a/b"} gives {"/a"}. A new set is built on each call.
     */
    public Set<String> paths() {
        return paths.stream().
                filter(p -> !p.startsWith("!")).
                collect(Collectors.toSet());
    }

    public QueryRequest repository(String repositoryId) {
        repositories.add(repositoryId);
        return this;
    }

    /**
     * Replaces the current set with the caller's set itself, not a copy. This drops the default
     * structured content type.
     */
    public QueryRequest loadContentForTypes(Set<String> types) {
        loadContentForTypes = types;
        return this;
    }

    public QueryRequest loadContentForMimeTypes(Set<String> mimeTypes) {
        loadContentForMimeTypes = mimeTypes;
        return this;
    }

    public QueryRequest loadProperties(boolean loadProperties) {
        this.loadProperties = loadProperties;
        return this;
    }

    /**
     * Also true whenever a mime type filter is set. shouldLoadContent reads the
     * "cmis:contentStreamMimeType" property to match those filters.
     */
    public boolean loadProperties() {
        return loadProperties || !loadContentForMimeTypes.isEmpty();
    }

    public boolean loadRenditions() {
        return loadRenditions;
    }

    public QueryRequest loadRenditions(boolean loadRenditions) {
        this.loadRenditions = loadRenditions;
        return this;
    }

    public boolean loadVersions() {
        return loadVersions;
    }

    public QueryRequest loadVersions(boolean loadVersions) {
        this.loadVersions = loadVersions;
        return this;
    }

    @Deprecated
    public boolean loadChildrenRecursive() {
        return loadChildrenRecursive;
    }

    public QueryRequest loadChildrenRecursive(boolean loadChildrenRecursive) {
        this.loadChildrenRecursive = loadChildrenRecursive;
        return this;
    }

    public boolean inlineRelationshipsContent() {
        return inlineRelationshipsContent;
    }

    public QueryRequest inlineRelationshipsContent(boolean inlineRelationshipsContent) {
        this.inlineRelationshipsContent = inlineRelationshipsContent;
        return this;
    }

    /**
     * Clears only ids and paths. Repositories, flags and the accumulated exclusions stay.
     */
    public QueryRequest clearRequestedObjects() {
        ids.clear();
        paths.clear();
        return this;
    }

    public QueryRequest clearRepositoriesFromRequest() {
        repositories.clear();
        return this;
    }

    public Set<String> repositories() {
        return new HashSet<>(repositories);
    }

    /**
     * Adds the given repositories to the current ones rather than replacing them.
     */
    public QueryRequest repositories(Set<String> repositories) {
        this.repositories.addAll(repositories);
        return this;
    }

    /**
     * For example, "!/Shared/Old" becomes "/shared/old". The internal set itself is returned, so
     * callers see, and can change, the live state.
     */
    public Set<String> excludingPaths() {
        paths.stream().
                filter(path -> path.startsWith("!")).
                forEach(excluded -> excludingPaths.add(excluded.substring(1).toLowerCase()));
        return excludingPaths;
    }

    public boolean loadTargetRelationships() {
        return loadTargetRelationships;
    }

    public QueryRequest loadTargetRelationships(boolean loadTargetRelationships) {
        this.loadTargetRelationships = loadTargetRelationships;
        return this;
    }

    /**
     * True only when both target and source relationships are requested. The recursive flag plays
     * no part.
     */
    public boolean loadAllRelationships() {
        return loadTargetRelationships && loadSourceRelationships;
    }

    public boolean loadSourceRelationships() {
        return loadSourceRelationships;
    }

    public QueryRequest loadSourceRelationships(boolean loadSourceRelationships) {
        this.loadSourceRelationships = loadSourceRelationships;
        return this;
    }

    public boolean loadRecursiveRelationships() {
        return loadRecursiveRelationships;
    }

    public QueryRequest loadRecursiveRelationships(boolean loadRecursiveRelationships) {
        this.loadRecursiveRelationships = loadRecursiveRelationships;
        return this;
    }

    public boolean loadChildren() {
        return loadChildren;
    }

    public QueryRequest loadChildren(boolean loadChildren) {
        this.loadChildren = loadChildren;
        return this;
    }

    /**
     * A request whose paths all start with "!" counts as not by path.
     */
    public boolean byPath() {
        return !paths().isEmpty();
    }

    /**
     * Compares all non-transient fields, including the flags and the exclusion set, by reflection.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj, false);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, false);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Renders every field into a short-prefix string.
     */
    public Object getKey() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Loads content when the document's type id is among the requested types, or when its mime
     * type contains any requested fragment. For example, the fragment "text" matches "text/html".
     * StringUtils.contains returns false for a null mime type, so such a document can only match
     * by type.
     */
    public boolean shouldLoadContent(RepositoryObject doc) {
        String docMimeType = (String) RepositoryObjectUtils.getPropertyValue("cmis:contentStreamMimeType", doc);
        return loadContentForTypes.contains(doc.getObjectTypeId()) ||
                loadContentForMimeTypes.stream().anyMatch(loadMimeType -> StringUtils.contains(docMimeType, loadMimeType));
    }
}
