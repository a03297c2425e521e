/*
 * Validates JSON Schema documents and JSON instance documents with the fge json-schema-validator
 * library. The two public validateSchema overloads parse a stream or a string into a Jackson
 * JsonNode with the shared ObjectMapper, turn any parse failure into a JsonValidationException
 * that keeps the cause, and then pass the node to the private JsonNode overload, which runs the
 * factory's syntax validator. validate builds a JsonSchema from a schema node, checks the instance
 * against it, and gathers messages from a failed report or a ProcessingException into one list
 * that is thrown as a JsonValidationException. The constructors differ only in how the schema
 * factory is obtained.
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

/**
 * An implementation of the JsonValidator interface.
 *
 * @see JsonValidator
 */
public class JsonValidatorImpl implements JsonValidator {

    /**
     * Comes from JsonSchemaFactoryProvider for one draft version; it builds the schemas used in
     * validate and supplies the syntax validator used for schema checks.
     */
    private final JsonSchemaFactory schemaFactory;

    /**
     * Used here only to read schema documents into trees; INDENT_OUTPUT affects only writing,
     * which none of these methods do.
     */
    private final ObjectMapper objectMapper;

    /**
     * Creates a JsonValidator and initializes JsonSchemaFactory and ObjectMapper using the V4 Draft by default.
     */
    public JsonValidatorImpl() {
        // With no version given, the factory is set up for draft v4.
        this.schemaFactory = JsonSchemaFactoryProvider.getSchemaFactory(SchemaVersion.DRAFTV4);
        this.objectMapper = new ObjectMapper();

        this.objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    /**
     * Creates a JsonValidator and initializes JsonSchemaFactory and ObjectMapper using the specified Draft.
     */
    public JsonValidatorImpl(final SchemaVersion schemaVersion) {
        this.schemaFactory = JsonSchemaFactoryProvider.getSchemaFactory(schemaVersion);
        this.objectMapper = new ObjectMapper();

        this.objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    /**
     * Creates a JsonValidator and initializes JsonSchemaFactory and ObjectMapper using the specified Draft and a
     * custom URIDownloader.
     */
    public JsonValidatorImpl(final SchemaVersion schemaVersion, final URIDownloader urlDownloader) {
        // Both the version and the downloader are passed through to the provider, which builds the
        // factory from them.
        this.schemaFactory = JsonSchemaFactoryProvider.getSchemaFactory(schemaVersion, urlDownloader);
        this.objectMapper = new ObjectMapper();

        this.objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateSchema(final String schemaType, final InputStream schemaDocument)
    throws IllegalArgumentException, JsonValidationException {

        // A null stream is an argument error, not a validation error; schemaType only labels the
        // message.
        if (schemaDocument == null) {
            throw new IllegalArgumentException("Schema document has no content for type: " + schemaType);
        }

        JsonNode schemaDoc = null;

        try {
            // Catching Exception means both I/O failures and malformed JSON reach the caller as
            // JsonValidationException.
            schemaDoc = this.objectMapper.readValue(schemaDocument, JsonNode.class);
        } catch (final Exception e) {
            throw new JsonValidationException("Could not parse schema document for type: " + schemaType, e);
        }

        // schemaDoc is a JsonNode, so this call resolves to the private overload rather than
        // calling this method again.
        this.validateSchema(schemaType, schemaDoc);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateSchema(final String schemaType, final String schemaDocument)
    throws IllegalArgumentException, JsonValidationException {

        // isBlank rejects null, empty and whitespace-only input, so a value such as "  \n" fails
        // here before any parsing.
        if (StringUtils.isBlank(schemaDocument)) {
            throw new IllegalArgumentException("Schema document has no content for type: " + schemaType);
        }

        JsonNode schemaDoc = null;

        try {
            schemaDoc = this.objectMapper.readValue(schemaDocument, JsonNode.class);
        } catch (final Exception e) {
            throw new JsonValidationException("Could not parse schema document for type: " + schemaType, e);
        }

        this.validateSchema(schemaType, schemaDoc);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(final String schemaType,
        final JsonNode schemaDocument,
        final JsonNode instanceDocument)
    throws IllegalArgumentException, JsonValidationException {

        // Only objects and arrays pass; null and scalar nodes such as a bare number or string are
        // refused before the schema is built.
        if ((instanceDocument == null) || !instanceDocument.isContainerNode()) {
            throw new IllegalArgumentException(
                "Instance document is required and must be a JSON container node.");
        }

        // Starts empty, so a successful validation leaves it empty and no exception is thrown
        // below.
        List<String> validationErrors = new ArrayList<String>();

        try {
            final JsonSchema schema = this.schemaFactory.getJsonSchema(schemaDocument);
            final ProcessingReport report = schema.validate(instanceDocument);

            // A null report is treated the same as a successful one.
            if ((report != null) && !report.isSuccess()) {
                // Replaces the empty list with one string per message in the failed report.
                validationErrors = this.getReportMessages(report);
            }
        } catch (final ProcessingException e) {
            // A failure while building the schema or running the check becomes a single message,
            // so callers get the same exception type as for an invalid instance.
            validationErrors.add(e.getProcessingMessage().toString());
        }

        // The exception is raised only when at least one message was gathered by either path
        // above.
        if (validationErrors.size() > 0) {
            throw new JsonValidationException(
                "Instance document is invalid according to schema for type: " + schemaType, validationErrors);
        }
    }

    /**
     * Checks only the structure of the schema against the factory's draft; no instance is
     * involved.
     */
    private void validateSchema(final String schemaType, final JsonNode schemaDoc)
    throws JsonValidationException {

        // The report lists each syntax problem found; an invalid schema yields one message per
        // problem.
        final ProcessingReport validationReport = this.schemaFactory.getSyntaxValidator().validateSchema(schemaDoc);

        if (!validationReport.isSuccess()) {
            throw new JsonValidationException("Schema document for type: " + schemaType + " is invalid",
                this.getReportMessages(validationReport));
        }
    }

    /**
     * Converts each message to its string form in the report's iteration order; an empty report
     * gives an empty list.
     */
    private List<String> getReportMessages(final ProcessingReport report) {
        final List<String> messages = new ArrayList<String>();

        for (final ProcessingMessage msg : report) {
            messages.add(msg.toString());
        }

        return messages;
    }
}
