/*
 * Parses a payload string and checks it against the JSON schema named by a URI. It returns the
 * library's report, so the caller decides what a failed check means.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.repository.exception.ContentApiValidationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
class JsonValidator {

    public ProcessingReport validate(final String jsonPayload, final String schemaUri) {
        try {
            final JsonNode jsonNode = JsonLoader.fromString(jsonPayload);
            // The schema is fetched through the default factory on every call. A
            // ProcessingException here, or an IOException from unparseable JSON on the line above,
            // becomes ContentApiValidationException rather than a failed report.
            final JsonSchema schema = JsonSchemaFactory.byDefault().getJsonSchema(schemaUri);
            return schema.validate(jsonNode);
        } catch (final IOException | ProcessingException e) {
            throw new ContentApiValidationException("Unable to validate json payload: {}.", jsonPayload);
        }
    }

}
