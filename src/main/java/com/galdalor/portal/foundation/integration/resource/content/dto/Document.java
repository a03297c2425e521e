/*
 * Value object with final fields for one content item read from a CMIS content service: its path,
 * ID, text content, repository, object type, length, raw properties, renditions, children and
 * relationships. Renditions and children are themselves Document instances, so a result can form a
 * tree. The derived views are worked out on each call: the JSON content is parsed into a map, the
 * modification date string into a ZonedDateTime, and the file name is read from the properties
 * map.
 */
package com.galdalor.portal.foundation.integration.resource.content.dto;

import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Document implements Serializable {

    private static final long serialVersionUID = -291257548372932794L;

    public static final String PROPERTY_CONTENT_STREAM_FILE_NAME = "cmis:contentStreamFileName";
    public static final String OBJECT_TYPE_STRUCTURED_CONTENT = "bb:structuredcontent";

    /**
     * This mapper is shared by all instances and, being static, is not part of the serialized
     * state. The code here only calls readValue on it, which Jackson allows from several threads
     * at once.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final String path;
    private final String id;
    private final String content;

    private final String repositoryId;
    private final String type;
    private final Long length;
    private final String lastModificationDate;
    private final Map<String, Object> properties;
    private final List<Document> renditions;

    private final Set<Document> children;
    private final Set<DocumentRelationship> relationships;

    /**
     * Stores every argument by reference, with no null checks and no copies, so callers keep
     * ownership of the maps, lists and sets they pass in.
     */
    public Document(String path, String id, String content, String repositoryId, String type, Long length,
            String lastModificationDate,
            Map<String, Object> properties, List<Document> renditions,
            Set<Document> children,
            Set<DocumentRelationship> relationships) {
        this.path = path;
        this.id = id;
        this.content = content;

        this.repositoryId = repositoryId;
        this.type = type;
        this.length = length;
        this.lastModificationDate = lastModificationDate;
        this.properties = properties;
        this.renditions = renditions;

        this.children = children;
        this.relationships = relationships;
    }

    /**
     * @return CMIS document path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @return CMIS document ID
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return CMIS document content as String
     */
    public String getContent() {
        return this.content;
    }

    /**
     * Parses the content as a JSON object on every call, so {"title":"A"} becomes a one-entry map.
     * Malformed JSON is rethrown as an IllegalStateException whose message includes the whole
     * content.
     */
    public Map<String, Object> getContentAsMap() {
        try {
            return OBJECT_MAPPER.readValue(this.content, new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException e) {
            throw new IllegalStateException("Malformed document with content: " + this.content, e);
        }
    }

    /**
     * @return CMIS Repository ID
     */
    public String getRepositoryId() {
        return this.repositoryId;
    }

    /**
     * @return CMIS object type
     */
    public String getType() {
        return this.type;
    }

    /**
     * @return CMIS document length
     */
    public Long getLength() {
        return length;
    }

    /**
     * @return CMIS document properties
     */
    public Map<String, Object> getProperties() {
        return this.properties;
    }

    /**
     * @return Renditions of the document
     */
    public List<Document> getRenditions() {
        return this.renditions;
    }

    /**
     * @return CMIS object related child objects
     */
    public Set<Document> getChildren() {
        return this.children;
    }

    /**
     * @return Relationships
     */
    public Set<DocumentRelationship> getRelationships() {
        return this.relationships;
    }

    /**
     * @return Document name
     */
    public String getFileName() {
        // Casts the cmis:contentStreamFileName property to String, so properties must be non-null
        // before this is called.
        return (String) this.properties.get(PROPERTY_CONTENT_STREAM_FILE_NAME);
    }

    /**
     * @return Last modification date of the document
     */
    public ZonedDateTime getLastModificationDate() {
        // The stored string is parsed on each call. A missing date yields null, and an unparsable
        // one throws DateTimeParseException.
        if (lastModificationDate == null) {
            return null;
        }
        return ZonedDateTime.parse(lastModificationDate);
    }

    public boolean isICEContent(ContentRepository repository) {
        // Plain string prefix test of the path against the repository's generated content
        // directory, so a directory of /gen matches /gen/page.json.
        return getPath().startsWith(repository.getGeneratedContentDir());
    }

}
