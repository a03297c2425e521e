/*
 * Holds the metadata of one rendition, built by Jackson through the annotated constructor and read
 * through the OpenCMIS RenditionData interface. Jackson reads the private fields directly, drops
 * unknown JSON properties and leaves null fields out when writing. Every field except extensions
 * is assigned only in the constructor, and extensions changes only through setExtensions. Equality
 * and hash depend on streamId alone, so two renditions with the same stream id but different
 * titles count as one entry in a HashSet.
 */
package com.galdalor.portal.contentservices.repository.domain.renditions;

import org.apache.chemistry.opencmis.commons.data.RenditionData;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RenditionDataImpl implements RenditionData {

    /**
     * The only identity key: equals and hashCode read no other field.
     */
    private final String streamId;
    private final String mimeType;
    private final BigInteger length;
    private final String title;
    private final String kind;
    private final BigInteger height;
    private final BigInteger width;
    private final String renditionDocumentId;
    @JsonIgnore
    private final String originalDocumentId;
    private Map<String, Map<String, Object>> links;
    @JsonIgnore
    private List<CmisExtensionElement> extensions;

    /**
     * Each JSON property binds to the argument of the same name. A property missing from the input
     * arrives as null and, under NON_NULL, is left out again when the object is written.
     */
    @JsonCreator
    public RenditionDataImpl(@JsonProperty("streamId") String streamId,
                             @JsonProperty("mimeType") String mimeType,
                             @JsonProperty("length") BigInteger length,
                             @JsonProperty("title") String title,
                             @JsonProperty("kind") String kind,
                             @JsonProperty("height") BigInteger height,
                             @JsonProperty("width") BigInteger width,
                             @JsonProperty("renditionDocumentId") String renditionDocumentId,
                             @JsonProperty("originalDocumentId") String originalDocumentId,
                             @JsonProperty("links") Map<String, Map<String, Object>> links) {
        this.streamId = streamId;
        this.mimeType = mimeType;
        this.length = length;
        this.title = title;
        this.kind = kind;
        this.height = height;
        this.width = width;
        this.renditionDocumentId = renditionDocumentId;
        this.originalDocumentId = originalDocumentId;
        this.links = links;
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    /**
     * The JSON property is named length, but the interface reads it through this BigInteger
     * accessor. Height and width below follow the same pattern.
     */
    @Override
    public BigInteger getBigLength() {
        return length;
    }

    @Override
    public String getKind() {
        return kind;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public BigInteger getBigHeight() {
        return height;
    }

    @Override
    public BigInteger getBigWidth() {
        return width;
    }

    @Override
    public String getRenditionDocumentId() {
        return renditionDocumentId;
    }

    public String getOriginalDocumentId() {
        return originalDocumentId;
    }

    public Map<String, Map<String, Object>> getLinks() {
        return links;
    }

    @Override
    public List<CmisExtensionElement> getExtensions() {
        return extensions;
    }

    /**
     * Extensions is not a constructor argument, so it stays null until this is called.
     */
    @Override
    public void setExtensions(List<CmisExtensionElement> extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RenditionDataImpl)) return false;

        RenditionDataImpl that = (RenditionDataImpl) o;

        // Compares streamId only. A subclass instance also passes the instanceof check above.
        return streamId.equals(that.streamId);

    }

    @Override
    public int hashCode() {
        // Built from streamId alone, as equals is, so equal renditions always share a hash.
        return 31 * streamId.hashCode();
    }
}
