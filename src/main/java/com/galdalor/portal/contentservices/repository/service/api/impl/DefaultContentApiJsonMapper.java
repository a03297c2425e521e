/*
 * Turns Content API request bodies into domain objects, and document collections into JSON. Each
 * request method first checks the raw payload against a classpath JSON schema through the injected
 * validator. It then binds the same string with one shared Jackson mapper. fromJson and toJson
 * skip the schema step. A schema failure surfaces as ContentApiValidationException. A payload that
 * passes the schema but cannot be bound, or documents that cannot be written, surface as
 * IllegalStateException.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.content.domain.QueryRequest;
import com.galdalor.portal.contentservices.content.domain.RemoveRequest;
import com.galdalor.portal.contentservices.content.domain.RevertRequest;
import com.galdalor.portal.contentservices.content.domain.SearchRequest;
import com.galdalor.portal.contentservices.repository.exception.ContentApiValidationException;
import com.galdalor.portal.contentservices.repository.service.api.ContentApiJsonMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link ContentApiJsonMapper}.
 */
@Component
public class DefaultContentApiJsonMapper implements ContentApiJsonMapper {
    /**
     * Shared by all instances and threads, since Jackson's ObjectMapper may be used concurrently
     * once configured. The time module lets java.time values be read and written, and
     * findAndRegisterModules also adds any other Jackson modules found on the classpath.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .findAndRegisterModules();

    private final JsonValidator jsonValidator;

    /**
     * Constructor used by Spring.
     */
    @Autowired
    public DefaultContentApiJsonMapper(final JsonValidator jsonValidator) {
        this.jsonValidator = jsonValidator;
    }

    @Override
    public QueryRequest queryRequest(final String jsonPayload) {
        // Validation comes before binding, so a payload the schema rejects fails here before any
        // object is built, even if Jackson could have bound it.
        this.validateJsonPayload(jsonPayload, "resource:/raml/schema/content-api-query-schema.json");
        return this.fromJsonToJava(jsonPayload, QueryRequest.class);
    }

    @Override
    public String toJson(final Collection<Document> documents) {
        return this.fromJavaToJson(documents);
    }

    @Override
    public Collection<Document> fromJson(final String jsonPayload) {
        // No schema check is made here, so any JSON array of documents is accepted as long as
        // Jackson can bind it.
        final Document[] documents = this.fromJsonToJava(jsonPayload, Document[].class);
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove elements.
        return Arrays.asList(documents);
    }

    @Override
    public Collection<Document> saveRequest(final String jsonPayload) {
        this.validateJsonPayload(jsonPayload, "resource:/raml/schema/content-api-save-schema.json");
        final Document[] documents = this.fromJsonToJava(jsonPayload, Document[].class);
        return Arrays.asList(documents);
    }

    @Override
    public Collection<Document> moveRequest(final String jsonPayload) {
        this.validateJsonPayload(jsonPayload, "resource:/raml/schema/content-api-move-schema.json");
        final Document[] documents = this.fromJsonToJava(jsonPayload, Document[].class);
        return Arrays.asList(documents);
    }

    @Override
    public RemoveRequest removeRequest(final String jsonPayload) {
        this.validateJsonPayload(jsonPayload, "resource:/raml/schema/content-api-remove-schema.json");
        return this.fromJsonToJava(jsonPayload, RemoveRequest.class);
    }

    @Override
    public RevertRequest revertRequest(final String jsonPayload) {
        this.validateJsonPayload(jsonPayload, "resource:/raml/schema/content-api-revert-schema.json");
        // The revert payload is a bare JSON array of items, which is bound as an array and then
        // wrapped in a RevertRequest.
        final RevertRequest.Item[] items = this.fromJsonToJava(jsonPayload, RevertRequest.Item[].class);
        return new RevertRequest(Arrays.asList(items));
    }

    @Override
    public SearchRequest searchRequest(final String jsonPayload) {
        this.validateJsonPayload(jsonPayload, "resource:/raml/schema/content-api-search-schema.json");
        return this.fromJsonToJava(jsonPayload, SearchRequest.class);
    }

    /**
     * Validates a JSON payload against a schema URI.
     * If the JSON payload could not be validated then a {@link ContentApiValidationException} will be thrown
     *
     * @param jsonPayload The JSON payload to validate
     * @param schemaUri   The schema URI to validate against
     */
    private void validateJsonPayload(final String jsonPayload, final String schemaUri) {
        final ProcessingReport report = this.jsonValidator.validate(jsonPayload, schemaUri);
        // Only the first processing message goes into the exception text; if the report carries
        // none, nothing follows the colon.
        if (!report.isSuccess()) {
            String message = "";
            final Iterator<ProcessingMessage> iterator = report.iterator();
            if (iterator.hasNext()) {
                message = iterator.next().getMessage();
            }
            throw new ContentApiValidationException(String.format("Request JSON payload did not pass schema validation: %s", message));
        }
    }

    /**
     * Convert java object to json string
     *
     * @param collection collection of document objects
     *
     * @return json array string that represents collection of document objects
     */
    private String fromJavaToJson(final Collection<Document> collection) {
        try {
            return OBJECT_MAPPER.writeValueAsString(collection);
        } catch (final JsonProcessingException exc) {
            // The checked Jackson failure is rethrown unchecked, which keeps toJson free of
            // checked exceptions.
            throw new IllegalStateException("Can not create json from java object ", exc);
        }
    }
    /**
     * Create Java objects from JSON string
     *
     * @param content JSON string
     * @param clazz   Class of Java objects
     * @param <T>     Type of Java objects
     *
     * @return Java object representation of JSON
     */
    private <T> T fromJsonToJava(final String content, final Class<T> clazz) {
        try {
            // readValue throws an IOException subtype on malformed JSON or on content that cannot
            // be mapped to the class; it is wrapped the same way as the write path.
            return OBJECT_MAPPER.readValue(content, clazz);
        } catch (final IOException exc) {
            throw new IllegalStateException("Can not read object from json, ", exc);
        }
    }
}
