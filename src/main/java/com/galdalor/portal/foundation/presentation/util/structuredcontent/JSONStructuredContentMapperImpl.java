/*
 * Parses JSON text into a flat Map using json-simple, and reports through getKeys the two MIME
 * types under which the mapper registry looks this mapper up. A null argument raises
 * NullPointerException, and blank text yields an empty map. Text that cannot be parsed, or whose
 * top-level value is not a JSON object, raises
 * InvalidStructuredContentInstanceJSONFormatException. When debug logging is on, the input text is
 * added to that exception's message; otherwise it is left out.
 */
package com.galdalor.portal.foundation.presentation.util.structuredcontent;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONValue;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class JSONStructuredContentMapperImpl implements StructuredContentMapper {
	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(JSONStructuredContentMapperImpl.class);
	private static final String STRUCTURED_CONTENT_INSTANCE_STRING_MUST_NOT_BE_NULL = "Structured content instance must not be 'null'";
	private static final String STRUCTURED_CONTENT_INSTANCE_MUST_REPRESENT_JSON_OBJECT = "Structured content instance must represent a JSON object";
	private static final String STRUCTURED_CONTENT_INSTANCE_COULD_NOT_BE_PARSED = "Structured content instance could not be parsed";
    /**
     * Filled once in the static block and wrapped unmodifiable, so callers of getKeys cannot
     * change which MIME types this mapper is registered under.
     */
    private static final Set<String> supportedContentMimeTypes;

    static {
        Set<String> tmpKeys = new HashSet<String>(2);
        tmpKeys.add("application/json");
        tmpKeys.add("text/json");
        supportedContentMimeTypes = Collections.unmodifiableSet(tmpKeys);
    }

	/**
	 * Returns a flat {@link Map} representation of a certain content item, which is represented in JSON format as {@code structuredContentInstanceString}.
	 * 
	 * @param structuredContentInstanceString
	 *            The representation of the contentItem as {@link String}.
	 */
	@Override
	public Map<String, Object> fromString(String structuredContentInstanceString) throws InvalidStructuredContentInstanceFormatException {
		// Must run before the hasText check, because hasText is false for null and a null argument
		// would otherwise come back as an empty map instead of failing.
		validateForNotNull(structuredContentInstanceString, STRUCTURED_CONTENT_INSTANCE_STRING_MUST_NOT_BE_NULL);

		// Whitespace-only input such as "  " returns an immutable empty map without being parsed.
		if (!StringUtils.hasText(structuredContentInstanceString)) {
			return Collections.emptyMap();
		}

		// json-simple's JSONValue.parse yields null instead of throwing for text it cannot parse,
		// so a null result is treated as a parse failure below.
		Object object = JSONValue.parse(structuredContentInstanceString);
		// The two branches differ only in whether the raw input is appended to the exception
		// message.
		if (LOGGER.isDebugEnabled()) {
            if (object == null) {
                throw new InvalidStructuredContentInstanceJSONFormatException(STRUCTURED_CONTENT_INSTANCE_COULD_NOT_BE_PARSED + ". " + structuredContentInstanceString);
            }
            validateForValidStructuredContentInstanceJSONFormat(object, STRUCTURED_CONTENT_INSTANCE_MUST_REPRESENT_JSON_OBJECT + ". " + structuredContentInstanceString);
        } else {
            if (object == null) {
                throw new InvalidStructuredContentInstanceJSONFormatException(STRUCTURED_CONTENT_INSTANCE_COULD_NOT_BE_PARSED);
            }
            validateForValidStructuredContentInstanceJSONFormat(object, STRUCTURED_CONTENT_INSTANCE_MUST_REPRESENT_JSON_OBJECT);
        }
        // Safe to cast only because the validation above has confirmed that the parsed value is a
        // Map.
        return (Map) object;
	}

    @Override
    public Set<String> getKeys() {
        return supportedContentMimeTypes;
    }

    private void validateForValidStructuredContentInstanceJSONFormat(Object object, String errorMessage) throws InvalidStructuredContentInstanceJSONFormatException {
		// For example, "[1,2]" parses to a JSON array and "42" to a number, and both are rejected
		// here.
		if (!(object instanceof Map<?, ?>)) {
			throw new InvalidStructuredContentInstanceJSONFormatException(
					errorMessage);
		}
	}

	/**
	 * Throws an unchecked exception, not the declared format exception, so callers do not catch a
	 * null argument as a format error.
	 */
	private void validateForNotNull(Object object, String errorMessage) {
		if (object == null) {
			throw new NullPointerException(errorMessage);
		}
	}
}
