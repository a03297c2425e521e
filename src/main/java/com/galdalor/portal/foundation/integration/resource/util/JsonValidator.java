package com.galdalor.portal.foundation.integration.resource.util;

import com.galdalor.portal.foundation.integration.resource.exceptions.JsonValidationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.fge.jsonschema.SchemaVersion;
import com.github.fge.jsonschema.cfg.ValidationConfiguration;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

import java.io.InputStream;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Validates JSON Schema documents for correctness (does not validate against them). Example:
 * <PRE>
 * JsonValidator jsonValidator = new JsonValidator();
 * jsonValidator.validateSchema(typeName, schemaDocInputStream);
 * </PRE>
 */
public class JsonValidator {

    /**
     * Every schema is checked as draft v4 by default.
     */
    private final JsonSchemaFactory schemaFactory = getSchemaFactory(SchemaVersion.DRAFTV4);
    private final ObjectMapper objectMapper;

    public JsonValidator() {
        objectMapper = new ObjectMapper();
        // Indented output only affects serialization; reading the schema is unchanged.
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    /**
     * Validate stream against a JSON Schema meta schema.
     *
     * @param typeName Name of the type the schema describes.
     * @param inputStream Stream.
     * @throws JsonValidationException Thrown when there is a failure during validation.
     */
    public void validateSchema(String typeName, InputStream inputStream) throws IllegalArgumentException, JsonValidationException {
        // A missing stream is a caller error and raises IllegalArgumentException rather than
        // JsonValidationException.
        if(inputStream == null) {
            throw new IllegalArgumentException("Schema document has no content for type: " + typeName );
        } else {
            JsonNode schema;
            try {
                // Any read failure, including I/O and malformed JSON, is wrapped so callers see
                // one exception type naming the type.
                schema = objectMapper.readValue(inputStream, JsonNode.class);
            } catch (Exception e) {
                throw new JsonValidationException("Could not parse schema document for type: " + typeName, e);
            }
            validateSchema(typeName, schema);
        }
    }
    /**
     *
     * @param typeName Name of the type the schema describes.
     * @param schema Document object model.
     * @throws JsonValidationException Thrown upon validation error.
     */
    private void validateSchema(String typeName, JsonNode schema) throws JsonValidationException {
        // This checks the schema's own syntax against the meta schema; no instance document is
        // validated.
        ProcessingReport report = schemaFactory.getSyntaxValidator().validateSchema(schema);
        if (!report.isSuccess()) {
            // All report messages are joined with "; " so a single exception carries every problem
            // found, e.g. "msg1; msg2".
            throw new JsonValidationException("Schema document for type: " + typeName + " is invalid: "
                    + StreamSupport.stream(report.spliterator(), false).map(pm -> pm.toString()).collect(Collectors.joining("; ")));
        }
    }

    private static JsonSchemaFactory getSchemaFactory(final SchemaVersion schemaVersion) {
        ValidationConfiguration validationConfig = ValidationConfiguration.newBuilder()
                .setDefaultVersion(schemaVersion).freeze();

        return JsonSchemaFactory.newBuilder().setValidationConfiguration(validationConfig).freeze();
    }

}
