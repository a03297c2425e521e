package com.galdalor.portal.contentservices.content.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable relationship between two documents: its id, the id of the document it starts from,
 * the id of the document it points to and the repository of that document.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentRelationship implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String from;

    private final String to;

    /**
     * Only the target side has a repository id. The from side is a plain id.
     */
    private final String toRepositoryId;

    /**
     * Any field may be null. equals and isReverseRelationship compare nulls without throwing.
     */
    @JsonCreator
    public DocumentRelationship(
            @JsonProperty("id") final String id,
            @JsonProperty("from") final String from,
            @JsonProperty("to") final String to,
            @JsonProperty("toRepositoryId") final String toRepositoryId) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.toRepositoryId = toRepositoryId;
    }

    public String id() {
        return id;
    }

    public String from() {
        return from;
    }

    public String to() {
        return to;
    }

    public String toRepositoryId() {
        return toRepositoryId;
    }

    /**
     * Tells whether the other relationship goes the opposite way between the same two documents.
     */
    public boolean isReverseRelationship(final DocumentRelationship other) {
        // Only the two ends are compared, and id and toRepositoryId are ignored. Example: a
        // relationship from A to B matches one from B to A, and a relationship from A to A is its
        // own reverse.
        return Objects.equals(from, other.to) && Objects.equals(to, other.from);
    }

    /**
     * Equality and hash use all four fields, so a set holds each relationship once.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DocumentRelationship that = (DocumentRelationship) o;
        return Objects.equals(id, that.id) && Objects.equals(from, that.from) && Objects.equals(to, that.to)
                && Objects.equals(toRepositoryId, that.toRepositoryId);
    }

    @Override
    public int hashCode() {
        // This hashes the same four fields as equals, so equal relationships hash alike.
        return Objects.hash(id, from, to, toRepositoryId);
    }
}
