/*
 * Checks JSON schema documents for correct syntax and checks instance documents against a schema,
 * using the json-schema-validator library. Each constructor takes a schema factory from
 * JsonSchemaFactoryProvider for a schema version, draft v4 by default, optionally with a
 * URIDownloader, and builds its own ObjectMapper. The two public validateSchema overloads parse a
 * stream or a string into a JsonNode and hand it to the private syntax check, while validate runs
 * an instance against a schema. Problems are turned into message strings and thrown together in
 * one JsonValidationException; bad arguments raise IllegalArgumentException instead.
 */
package com.galdalor.portal.foundation.commons.json.validator.impl;

import com.galdalor.portal.foundation.commons.exceptions.JsonValidationException;
import com.galdalor.portal.foundation.commons.json.factory.JsonSchemaFactoryProvider;
import com.galdalor.portal.foundation.commons.json.validator.JsonValidator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.fge.jsonschema.SchemaVersion;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.load.download.URIDownloader;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JsonValidatorImpl implements JsonValidator {

    private final JsonSchemaFactory schemaFactory;

    private final ObjectMapper objectMapper;

    public JsonValidatorImpl() {
        // Without an explicit version the factory is built for draft v4 schemas.
        this.schemaFactory = JsonSchemaFactoryProvider.getSchemaFactory(SchemaVersion.DRAFTV4);
        this.objectMapper = new ObjectMapper();
        this.objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    public JsonValidatorImpl(SchemaVersion schemaVersion) {
        this.schemaFactory = JsonSchemaFactoryProvider.getSchemaFactory(schemaVersion);
        this.objectMapper = new ObjectMapper();
        this.objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    public JsonValidatorImpl(SchemaVersion schemaVersion, URIDownloader documentDownloader) {
        // The version and the downloader both go to the provider, which builds the factory used
        // for every later check.
        this.schemaFactory = JsonSchemaFactoryProvider.getSchemaFactory(schemaVersion, documentDownloader);
        this.objectMapper = new ObjectMapper();
        this.objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    @Override
    public void validateSchema(String typeName, InputStream inputStream) throws IllegalArgumentException,
        JsonValidationException {
        // A missing stream is a caller error and raises IllegalArgumentException before parsing,
        // unlike a parse failure, which raises JsonValidationException.
        if (inputStream == null) {
            throw new IllegalArgumentException("Schema document has no content for type: " + typeName);
        }

        JsonNode schema;
        try {
            // Any failure while reading, I/O or malformed JSON, is wrapped with the type name and
            // the original cause.
            schema = this.objectMapper.readValue(inputStream, JsonNode.class);
        } catch (Exception e) {
            throw new JsonValidationException("Could not parse schema document for type: " + typeName, e);
        }

        // Resolves to the private JsonNode overload, which runs the syntax check on the parsed
        // schema.
        validateSchema(typeName, schema);
    }

    @Override
    public void validateSchema(String typeName, String content) throws IllegalArgumentException,
        JsonValidationException {
        // StringUtils.isBlank rejects null, "" and whitespace-only text such as "   " before the
        // mapper is called.
        if (StringUtils.isBlank(content)) {
            throw new IllegalArgumentException("Schema document has no content for type: " + typeName);
        }

        JsonNode schema;
        try {
            schema = this.objectMapper.readValue(content, JsonNode.class);
        } catch (Exception e) {
            throw new JsonValidationException("Could not parse schema document for type: " + typeName, e);
        }

        validateSchema(typeName, schema);
    }

    @Override
    public void validate(String typeName, JsonNode schema, JsonNode instance) throws IllegalArgumentException,
        JsonValidationException {

        // The instance must be an object or array node, so a bare number or string node is
        // rejected before the schema is used; the schema itself is not null-checked here.
        if (instance == null || !instance.isContainerNode()) {
            throw new IllegalArgumentException("Instance document is required and must be a JSON container node.");
        }

        List<String> validationErrors = new ArrayList<String>();
        try {
            // The schema is not syntax-checked here; if the factory cannot build it, the
            // ProcessingException below records the failure.
            JsonSchema jsonSchema = this.schemaFactory.getJsonSchema(schema);
            ProcessingReport processingReport = jsonSchema.validate(instance);
            // A successful report leaves the list empty, which means no exception is thrown.
            if (processingReport != null && !processingReport.isSuccess()) {
                validationErrors = getReportMessages(processingReport);
            }
        } catch (ProcessingException e) {
            // A schema that cannot be built becomes a single message in the list, so it surfaces
            // as the same JsonValidationException as a failed validation.
            validationErrors.add(e.getProcessingMessage().toString());
        }

        if (validationErrors.size() > 0) {
            throw new JsonValidationException("Instance document is invalid according to schema for type: "
                + typeName, validationErrors);
        }
    }

    private void validateSchema(String typeName, JsonNode schema) throws JsonValidationException {
        // The factory's syntax validator checks the schema against the meta-schema of the
        // factory's version and reports every problem it finds.
        ProcessingReport report = this.schemaFactory.getSyntaxValidator().validateSchema(schema);
        if (!report.isSuccess()) {
            throw new JsonValidationException("Schema document for type: " + typeName + " is invalid",
                getReportMessages(report));
        }
    }

    private List<String> getReportMessages(ProcessingReport report) {
        List<String> messages = new ArrayList<String>();
        // ProcessingReport is iterable over its messages; each message's toString text becomes one
        // list entry.
        for (ProcessingMessage message : report) {
            messages.add(message.toString());
        }
        return messages;
    }
}
