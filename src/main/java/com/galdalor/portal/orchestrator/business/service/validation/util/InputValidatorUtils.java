package com.galdalor.portal.orchestrator.business.service.validation.util;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.Constants;

import org.springframework.util.StringUtils;

/**
 * Contains validation checker methods that are common across business logic operations.
 */
public final class InputValidatorUtils {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(InputValidatorUtils.class);

    private InputValidatorUtils() {

    }

    /**
     * Validates that the given field is set and is under the maximum field length.
     * @param parameterName The name of the field to check
     * @param parameter The value of the field to check.
     */
    public static void validateField(final String parameterName, final String parameter) {
        // Presence is checked first, so a null, empty or blank value always fails as "not set" and
        // never reaches the length check.
        validateFieldIsSet(parameterName, parameter);
        validateMaxFieldLength(parameterName, parameter);

    }

    /**
     * Validate that the given field is set (not null, empty or only whitespace).
     * @param parameterName The name of the parameter to check which is contained in the error message if it is not set.
     * @param parameter The parameter to check.
     */
    public static void validateFieldIsSet(final String parameterName, final String parameter) {
        // hasText rejects null, empty and whitespace-only strings; for example, "   " fails while
        // " a " passes.
        if (!StringUtils.hasText(parameter)) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_FIELD_NOT_SET, parameterName);
            throw new OrchestratorIllegalArgumentException("The " + parameterName + " was not set");
        }
    }

    /**
     * Validate that the given field is not longer than 255 characters.
     * @param parameterName The name of the parameter to check which is contained in the error message if it is too long.
     * @param parameter The parameter to check.
     */
    public static void validateMaxFieldLength(final String parameterName, final String parameter) {
        // The length is counted in UTF-16 chars, not code points. A value of exactly 255 chars
        // passes and 256 fails. Null passes here, so callers that need a value must also call
        // validateFieldIsSet, as validateField does.
        if (parameter != null && parameter.length() > Constants.MAX_FIELD_LENGTH) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_FIELD_TOO_LONG, parameterName, Constants.MAX_FIELD_LENGTH);
            throw new OrchestratorIllegalArgumentException(
                    "The " + parameterName + " must not be longer than: " + Constants.MAX_FIELD_LENGTH);
        }
    }


}
