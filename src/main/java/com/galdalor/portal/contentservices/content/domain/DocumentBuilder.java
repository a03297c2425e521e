package com.galdalor.portal.contentservices.content.domain;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.commons.CsDocumentTypeId;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.math.BigInteger;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DocumentBuilder} builder of {@link Document}. Use either constructor and/or method to create document
 */
public class DocumentBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentBuilder.class);
    private static final String MISSING_EXPECTED_PROPERTY_WARNING =
            "No property [{}] on document with id [{}], type [{}], path [{}]";

    private String path;
    private String id;
    private String content;
    private String repositoryId;
    private String type;
    private long length;
    private String mimeType;
    private ZonedDateTime creationDate;
    private ZonedDateTime lastModificationDate;
    private Map<String, Object> properties;
    private Set<Document> children;
    private Set<Document> versions;
    private Set<DocumentRelationship> relationships;
    private Map<String, Map<String, Object>> links;

    /**
     * The type is taken from the object type query name, not from the base type id.
     */
    public DocumentBuilder(RepositoryObject repositoryObjectImpl) {
        this(
                repositoryObjectImpl.getObjectTypeDefinition().getQueryName(),
                repositoryObjectImpl.getPath(),
                repositoryObjectImpl.getId(),
                repositoryObjectImpl.getRepositoryId()
        );
    }

    public DocumentBuilder(String type, String path, String id, String repositoryId) {
        this.type = type;
        this.path = path;
        this.id = id;
        this.repositoryId = repositoryId;
    }

    /**
     * Initialize properties of document.
     *
     * @param propertyData Map of properties to apply.
     * @return DocumentBuilder that will build document with set of properties.
     */
    public DocumentBuilder withPropertiesData(Map<String, PropertyData<?>> propertyData) {
        // Only the first value of each property is kept, so multi-valued properties lose every
        // value after the first.
        properties = new HashMap<>();
        for (Map.Entry<String, PropertyData<?>> property : propertyData.entrySet()) {
            Object firstValue = property.getValue().getFirstValue();
            String propertyKey = property.getKey();
            if (firstValue instanceof GregorianCalendar) {
                GregorianCalendar calendar = (GregorianCalendar) firstValue;
                ZonedDateTime zonedDateTime = calendarAsZonedDateTime(calendar);
                properties.put(propertyKey, buildDateMap(zonedDateTime));
                // Calendar values are stored as field maps in UTC, and the two CMIS date
                // properties also fill the typed date fields.
                if ("cmis:creationDate".equals(propertyKey)) {
                    creationDate = zonedDateTime;
                } else {
                    if ("cmis:lastModificationDate".equals(propertyKey)) {
                        lastModificationDate = zonedDateTime;
                    }
                }
            } else {
                properties.put(propertyKey, firstValue);
            }
        }

        // Length and mime type are derived here, so calling withContent or withMimeType afterwards
        // overrides them, and calling them before gets overwritten.
        length = calculateLengthFromProperties(properties);
        mimeType = calculateMimeTypeFromProperties(properties);
        return this;
    }

    private Map<String, Integer> buildDateMap(ZonedDateTime zonedDateTime) {
        Map<String, Integer> date = new HashMap<>();
        date.put("dayOfMonth", zonedDateTime.getDayOfMonth());
        date.put("hourOfDay", zonedDateTime.getHour());
        date.put("minute", zonedDateTime.getMinute());
        // The month is zero-based, in the GregorianCalendar style: March is stored as 2.
        date.put("month", zonedDateTime.getMonthValue() - 1);
        date.put("second", zonedDateTime.getSecond());
        date.put("year", zonedDateTime.getYear());
        return date;
    }

    private String calculateMimeTypeFromProperties(Map<String, Object> properties) {
        String contentMimeType = (String) properties.get("cmis:contentStreamMimeType");
        if (StringUtils.isNotBlank(contentMimeType)) {
            return contentMimeType;
        }

        // Folders and structured content are expected to have no stream mime type, so the log is
        // skipped for them. The octet-stream default still applies.
        if (!BaseTypeId.CMIS_FOLDER.value().equalsIgnoreCase(type) && !CsDocumentTypeId.BB_STRUCTURED_CONTENT
                .value().equalsIgnoreCase(type)) {
            LOGGER.info(MISSING_EXPECTED_PROPERTY_WARNING, "cmis:contentStreamMimeType", id, type, path);
        }
        return "application/octet-stream";
    }

    private long calculateLengthFromProperties(Map<String, Object> properties) {
        Object objectLength = properties.get("cmis:contentStreamLength");
        if (objectLength != null) {
            // This expects the CMIS length property to be a BigInteger. Any other type fails the
            // cast.
            return ((BigInteger) objectLength).longValue();
        }

        // Unlike the mime type check, this compares the type case-sensitively and also logs for
        // structured content.
        if (!BaseTypeId.CMIS_FOLDER.value().equals(type)) {
            LOGGER.info(MISSING_EXPECTED_PROPERTY_WARNING, "cmis:contentStreamLength", id, type, path);
        }
        return 0L;
    }

    private ZonedDateTime calendarAsZonedDateTime(GregorianCalendar calendar) {
        return calendar.toZonedDateTime().withZoneSameInstant(ZoneOffset.UTC.normalized());
    }

    /**
     * Initialize content of document.
     *
     * @param content the content to set.
     * @param length Length of content.
     * @return DocumentBuilder that will build document with set the content.
     */
    public DocumentBuilder withContent(String content, Long length) {
        this.content = content;
        // A null length unboxes here and throws a NullPointerException.
        this.length = length;
        return this;
    }

    /**
     * Initialize content of document.
     *
     * @param content the content to set.
     * @return DocumentBuilder that will build document with set content.
     */
    public DocumentBuilder withContent(String content) {
        this.content = content;
        this.length = content.length();
        return this;
    }

    /**
     * Initialize mimeType of document.
     *
     * @param mimeType the mimeType to set.
     * @return DocumentBuilder that will build document with set mimeType.
     */
    public DocumentBuilder withMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /**
     * Initialize children of document.
     *
     * @param childrenToSet Set of children to build with document.
     * @return DocumentBuilder that will build document with set of children.
     */
    public DocumentBuilder withChildren(Set<Document> childrenToSet) {
        this.children = childrenToSet;
        return this;
    }

    /**
     * Initialize versions of document.
     *
     * @param versions Set of versions to build with document.
     * @return DocumentBuilder that will build document with set of versions.
     */
    public DocumentBuilder withVersions(Set<Document> versions) {
        this.versions = versions;
        return this;
    }

    /**
     * Initialize link for document.
     *
     * @param name Name of link.
     * @param property Name of link property.
     * @param value Link property value.
     * @return DocumentBuilder that will build document with set of links.
     */
    public DocumentBuilder withLink(String name, String property, Object value) {
        if (this.links == null) {
            this.links = new HashMap<>();
        }

        Map<String, Object> link = this.links.computeIfAbsent(name, linkObject -> new HashMap<>());
        link.put(property, value);
        return this;
    }

    /**
     * Initialize relationships for document.
     *
     * @param relationshipCollection Collection of relationships to set.
     * @return DocumentBuilder that will build document with relationships.
     */
    public DocumentBuilder withRelationship(RelationshipCollection relationshipCollection) {
        // Only relationships where this document is either end are kept, in input order.
        relationships = new LinkedHashSet<>();
        for (DocumentRelationship relationship : relationshipCollection.relationships()) {
            if (relationship.to().equals(id) || relationship.from().equals(id)) {
                relationships.add(relationship);
            }
        }
        return this;
    }

    /**
     * Build document with set properties.
     *
     * @return Document
     */
    public Document build() {
        // Renditions are always null at build time and are added later through withRenditions.
        return new Document(path, id, content, mimeType, length, creationDate, lastModificationDate, properties, type,
                null, children, relationships, repositoryId, links, versions);
    }

    public String type() {
        return type;
    }


    public String id() {
        return id;
    }


    public String repositoryId() {
        return repositoryId;
    }


    public String path() {
        return path;
    }


    public Map<String, Object> properties() {
        return properties;
    }

}
