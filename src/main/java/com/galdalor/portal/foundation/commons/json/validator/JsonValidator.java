package com.galdalor.portal.foundation.commons.json.validator;

import com.galdalor.portal.foundation.commons.exceptions.JsonValidationException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;

/**
 * An utility class for validating JSON documents against JSON Schema documents.
 */
public interface JsonValidator {

    /**
     * Check whether a schema document is a valid JSON Schema document.
     *
     * @param schemaType
     *            name of the schema type, used in error messages.
     * @param schemaDocument
     *            an input stream with the schema document.
     *
     * @throws IllegalArgumentException
     *             if the schema document is missing.
     * @throws JsonValidationException
     *             if the schema document cannot be parsed or is not a valid JSON Schema document.
     */
    void validateSchema(final String schemaType, final InputStream schemaDocument)
    throws IllegalArgumentException, JsonValidationException;

    /**
     * Check whether a schema document is a valid JSON Schema document.
     *
     * @param schemaType
     *            name of the schema type, used in error messages.
     * @param schemaDocument
     *            a String with the schema document.
     *
     * @throws IllegalArgumentException
     *             if the schema document is blank.
     * @throws JsonValidationException
     *             if the schema document cannot be parsed or is not a valid JSON Schema document.
     */
    void validateSchema(final String schemaType, final String schemaDocument)
    throws IllegalArgumentException, JsonValidationException;

    /**
     * Checks that the JSON instance document is valid against its schema.
     *
     * @param schemaType
     *            name of the schema type, used in error messages.
     * @param schemaDocument
     *            Jackson JsonNode with the schema document.
     * @param instanceDocument
     *            Jackson JsonNode with the instance document to validate.
     *
     * @throws IllegalArgumentException
     *             if the instance document is null or not a JSON container node.
     * @throws JsonValidationException
     *             if the schema cannot be processed, or the instance document is not a valid JSON document
     *             according to the schema.
     */
    void validate(final String schemaType, final JsonNode schemaDocument, final JsonNode instanceDocument)
    throws IllegalArgumentException, JsonValidationException;

}
