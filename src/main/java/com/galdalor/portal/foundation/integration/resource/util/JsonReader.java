package com.galdalor.portal.foundation.integration.resource.util;

import com.galdalor.portal.foundation.integration.resource.exceptions.JsonValidationException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ReadContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read JSON objects using JSON paths.
 */
public class JsonReader {

	private static final Logger logger = LoggerFactory.getLogger(JsonReader.class);

	private final ReadContext context;

	/**
	 * Parsing happens once here, so malformed or null JSON fails at construction and every later
	 * query reads the same parsed document.
	 */
	public JsonReader(String json) throws JsonValidationException {
		context = readFromString(json);
	}

	/**
	 * Search the parsed JSON document that this object wraps.
	 * 
	 * @param jsonPath VALID JSON path to search.
	 * @return Type object represents value of JSON path.
	 * @throws JsonValidationException Thrown when anything goes wrong, invalid JSON source, or JSON path.
	 */
	@SuppressWarnings("unchecked")
	public <T> T queryJson(String jsonPath) throws JsonValidationException {
		try {
			// The cast is unchecked; a wrong T surfaces as a ClassCastException at the caller, not
			// inside this try block.
			return (T) context.read(jsonPath);
		} catch (RuntimeException exc) {
			logger.debug("Exception while retrieving JSON path " + jsonPath, exc);
			throw new JsonValidationException("Exception while retrieving JSON path " + jsonPath, exc);
		}
	}

	/**
	 * Parse JSON from a String.
	 * 
	 * @param json JSON content to parse.
	 * @return Parsed JSON context for querying (reading).
	 * @throws JsonValidationException Thrown when JSON parsing fails.
	 */
	private ReadContext readFromString(String json) throws JsonValidationException {
		try {
			// Placed inside the try so a null input is reported as JsonValidationException like
			// any other parse failure.
			Objects.requireNonNull(json, "JSON content is null");
			return JsonPath.parse(json);
		} catch (RuntimeException exc) {
			// The full JSON text is logged at debug level, so large or sensitive payloads end up
			// in debug logs.
			logger.debug("Exception while parsing JSON string " + json, exc);
			throw new JsonValidationException("Exception while parsing JSON", exc);
		}
	}

}
