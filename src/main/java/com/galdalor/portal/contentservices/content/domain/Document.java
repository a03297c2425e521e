/*
 * Immutable-style value for a content-services document that Jackson reads and writes through one
 * shared mapper, using the fields directly and leaving null fields out. Content can hold markers
 * of the form "rel:" plus a relationship id. resolve swaps a quoted marker for inlined content and
 * returns a new copy, and isResolved reports whether any outgoing marker is still present. Every
 * with method goes through the same constructor, so each change yields a new instance that shares
 * the fields left untouched. Equality and hashing use only id and repositoryId, so copies with new
 * content, children or renditions still match the original in sets and maps.
 */
package com.galdalor.portal.contentservices.content.domain;

import org.apache.chemistry.opencmis.commons.data.RenditionData;
import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.model.RepositoryObjectCompositeKey;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 *
 *  <p>Immutable class representing documents retrieved from content services.
 *  While this class is not abstract or interface, it cannot be created directly;
 *  use {@link com.galdalor.portal.contentservices.content.domain.DocumentBuilder}.</p>
 *
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Document implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * JavaTimeModule is registered so the ZonedDateTime fields can be read and written;
     * findAndRegisterModules also adds any other Jackson modules found on the classpath.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .findAndRegisterModules();

    /**
     * A marker is this prefix followed by a relationship id and stands where a related document is
     * to be inlined.
     */
    private static final String RELATIONSHIP_PREFIX = "rel:";

    private final String path;

    private final String id;

    private final String content;

    private final String mimeType;

    private final String repositoryId;

    private final String type;

    private final long length;

    /**
     * The content setting also drops entries whose value is null when writing JSON.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_NULL)
    private final Map<String, Object> properties;

    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_NULL)
    private final Collection<RenditionData> renditions;

    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_NULL)
    private final Set<Document> children;

    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_NULL)
    private final Set<Document> versions;

    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_NULL)
    private final Set<DocumentRelationship> relationships;

    /**
     * The same pattern is used for reading and writing: second precision with an offset such as
     * +02:00 or Z, and no fractional seconds.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
    private ZonedDateTime creationDate;

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
    private ZonedDateTime lastModificationDate;

    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_NULL)
    private Map<String, Map<String, Object>> links;

    /**
     * Jackson calls this when reading JSON, and every copy method here calls it too, so the
     * wrapping below applies to deserialized and copied documents alike.
     */
    @JsonCreator
    Document(
            @JsonProperty("path") final String path,
            @JsonProperty("id") final String id,
            @JsonProperty("content") final String content,
            @JsonProperty("mimeType") final String mimeType,
            @JsonProperty("length") final long length,
            @JsonProperty("creationDate") final ZonedDateTime creationDate,
            @JsonProperty("lastModificationDate") final ZonedDateTime lastModificationDate,
            @JsonProperty("properties") final Map<String, Object> properties,
            @JsonProperty("type") final String type,
            @JsonProperty("renditions") final Collection<RenditionData> renditions,
            @JsonProperty("children") final Set<Document> children,
            @JsonProperty("relationships") final Set<DocumentRelationship> relationships,
            @JsonProperty("repositoryId") final String repositoryId,
            @JsonProperty("links") final Map<String, Map<String, Object>> links,
            @JsonProperty("versions") final Set<Document> versions) {
        this.path = path;
        this.id = id;
        this.content = content;
        this.mimeType = mimeType;
        this.length = length;
        this.type = type;
        this.repositoryId = repositoryId;

        this.creationDate = creationDate;
        this.lastModificationDate = lastModificationDate;

        // Collections are wrapped in read-only views, not copied, so changes to the passed
        // collection still show through; null stays null so NON_NULL omits the field.
        this.renditions = (renditions == null) ? null : Collections.unmodifiableCollection(renditions);
        this.properties = (properties == null) ? null : Collections.unmodifiableMap(properties);
        this.children = (children == null) ? null : Collections.unmodifiableSet(children);
        this.relationships = (relationships == null) ? null : Collections.unmodifiableSet(relationships);
        this.versions = (versions == null) ? null : Collections.unmodifiableSet(versions);

        // The outer links map is a new HashMap, so later additions to the caller's map are not
        // seen; each inner map is only wrapped in a read-only view.
        if (links != null) {
            this.links = new HashMap<>();
            links.forEach((linkName, link) -> {
                this.links.put(linkName, Collections.unmodifiableMap(link));
            });
        }
    }

    /**
     * Deserialize document from JSON string.
     *
     * @param json JSON string.
     * @return Document object.
     */
    public static Document fromJson(String json) {
        // Any read failure, whether malformed JSON or a type mismatch, becomes an
        // IllegalStateException whose message includes the whole input.
        try {
            return OBJECT_MAPPER.readValue(json, Document.class);
        } catch (IOException e) {
            throw new IllegalStateException("can not read object from json: [" + json + "]", e);
        }
    }

    /**
     * Length becomes the character count of the new content, e.g. {"a":1} gives 7; content must be
     * non-null.
     */
    private Document withContent(String content) {
        return new Document(path, id, content, mimeType, content.length(), creationDate, lastModificationDate,
                properties, type, renditions, children, relationships, repositoryId, links, versions);
    }

    public String path() {
        return path;
    }

    public String type() {
        return type;
    }

    public String id() {
        return id;
    }

    public String content() {
        return content;
    }

    public String mimeType() {
        return mimeType;
    }

    public String repositoryId() {
        return repositoryId;
    }

    public long length() {
        return length;
    }

    public Map<String, Object> properties() {
        // A null map yields a fresh empty HashMap on each call, so writes to it are not kept.
        return properties == null ? new HashMap<>() : properties;
    }

    public Collection<RenditionData> renditions() {
        return renditions;
    }

    public Set<Document> children() {
        return children;
    }

    public Set<Document> versions() {
        return versions;
    }

    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    public ZonedDateTime getLastModificationDate() {
        return lastModificationDate;
    }

    public Set<DocumentRelationship> fromRelationships() {
        if (relationships == null) {
            return Collections.emptySet();
        }

        // Outgoing relationships are those whose from equals this id; the result is a new set, and
        // it is empty when no relationships were given.
        return relationships.stream()
                .filter(rel -> rel.from().equals(id))
                .collect(Collectors.toSet());
    }

    public Set<DocumentRelationship> toRelationships() {
        if (relationships == null) {
            return Collections.emptySet();
        }

        return relationships.stream()
                .filter(rel -> rel.to().equals(id))
                .collect(Collectors.toSet());
    }

    public Set<DocumentRelationship> relationships() {
        return relationships;
    }

    /**
     * Check if document has all relations "within-context" inlined.
     *
     * @return Flag indicating content has no relations to resolve left.
     */
    boolean isResolved() {
        // Only outgoing relationships count; incoming ones never hold a document back.
        return allRelationshipsResolved(fromRelationships());
    }

    boolean allRelationshipsResolved(Collection<DocumentRelationship> relationshipsToCheck) {
        // True when content is null or there is nothing to check. Otherwise, with relationship id
        // 42 and content {"x":"rel:42"}, the document stays unresolved until the marker is gone.
        // The search is for the marker text without quotes.
        if (content != null && !relationshipsToCheck.isEmpty()) {
            return relationshipsToCheck.stream()
                    .noneMatch(rel -> content.contains(RELATIONSHIP_PREFIX + rel.id()));
        }

        return true;
    }

    boolean isStructuredContent() {
        // Structured-content targets are inlined as their raw content rather than as full document
        // JSON; see resolve below.
        return this.type().equalsIgnoreCase(CsDocumentTypeId.BB_STRUCTURED_CONTENT.value());
    }

    Document resolve(DocumentRelationship rel, String contentToResolve) {
        // Every quoted marker, quotes included, is replaced verbatim, so the replacement must
        // itself be a JSON value: {"x":"rel:42"} with {"y":1} becomes {"x":{"y":1}}.
        String resolvedContent = content().replace("\"" + RELATIONSHIP_PREFIX + rel.id() + "\"", contentToResolve);
        return withContent(resolvedContent);
    }

    Document resolve(DocumentRelationship rel, Document documentToResolve) {
        // A null target leaves this document unchanged, marker included.
        if (documentToResolve == null) {
            return this;
        }

        if (documentToResolve.isStructuredContent()) {
            return resolve(rel, documentToResolve.content);
        } else {
            // Other targets are inlined as their whole JSON, including properties, children and
            // relationships.
            return resolve(rel, documentToResolve.toJson());
        }
    }

    Optional<DocumentRelationship> findReverseRelationship(final DocumentRelationship rel) {
        if (relationships == null) {
            return Optional.empty();
        }
        // Only this document's own relationships are searched, and the first match in iteration
        // order is returned.
        return relationships.stream()
                .filter(rel::isReverseRelationship)
                .findFirst();
    }

    /**
     * Creates JSON for the document.
     *
     * @return JSON String
     */
    public String toJson() {
        try {
            // Children and versions are serialized recursively, and a failure becomes an
            // IllegalStateException.
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException exc) {
            throw new IllegalStateException("Can not create json from java object", exc);
        }
    }

    @Override
    public String toString() {
        return toJson();
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * Copy current document with new children document.
     *
     * @param children Children document.
     * @return Document with children passed as parameter.
     */
    public Document withChildren(Set<Document> children) {
        return new Document(path, id, content, mimeType, length, creationDate, lastModificationDate, properties, type,
                renditions, children, relationships, repositoryId, links, versions);
    }

    /**
     * Copy current document with new properties.
     *
     * @param properties New Document Properties.
     * @return Copy of document with properties passed as parameter.
     */
    public Document withProperties(final Map<String, Object> properties) {
        return new Document(path, id, content, mimeType, length, creationDate, lastModificationDate, properties, type,
                renditions, children, relationships, repositoryId, links, versions);
    }

    public Document withRenditions(Collection<RenditionData> renditionData) {
        return new Document(path, id, content, mimeType, length, creationDate, lastModificationDate, properties, type,
                renditionData, children, relationships, repositoryId, links, versions);
    }

    public Document withId(String id) {
        // Changing the id changes equals and hashCode, so the copy sits under a different key in
        // the store.
        return new Document(path, id, content, mimeType, length, creationDate, lastModificationDate, properties, type,
                renditions, children, relationships, repositoryId, links, versions);
    }

    @JsonIgnore
    public RepositoryObjectCompositeKey getCompositeKey() {
        return new RepositoryObjectCompositeKey(repositoryId, id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Document document = (Document) o;

        // Content and children are ignored here, which lets the store replace a document under the
        // same key after resolving it.
        return new EqualsBuilder()
                .append(id, document.id)
                .append(repositoryId, document.repositoryId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(repositoryId)
                .toHashCode();
    }

}
