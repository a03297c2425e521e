package com.galdalor.portal.foundation.presentation.controller.binding;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.presentation.util.FilterDefinitionBuilder;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * Property Editor for creating FilterDefinitionDO to be used with FilterDefinitionForm
 * </p>
 * FilterDefinition DO cannot be bound via data binding, but requires the use of custom editors If we want the
 * FilterDefinition object created within the FilterDefinitionForm to be bound correctly in the context of the
 * FoundationDataBinderAspect
 * 
 */

public class FilterDefinitionEditorSupport extends PropertyEditorSupport {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(FilterDefinitionEditorSupport.class);

    /**
     * Sets the filter definition as text.</br> The String representing the FilterDefinition needs to be in the
     * following format "field(operator)value", where: <li>field: name of the field to be filtered</li>
     * <li>operator: comparison operator to be applied</li>
     * <li>value: the value to be compared against the field name</li>
     * 
     * @throws FoundationIllegalArgumentException
     *             on bad request parameters and if comparison parameter delimiters are wrongly specified e.g
     *             missing (ope or pe ) or (firstField))
     * 
     * @see java.beans.PropertyEditorSupport#setAsText(java.lang.String)
     */
    @Override
    public void setAsText(final String text) throws FoundationIllegalArgumentException {
        // A null text fails here with NullPointerException before any parsing; only the empty
        // string gets the explicit message.
        if (text.length() <= 0) {
            LOGGER.debug("The input String text cannot be of zero length");
            throw new FoundationIllegalArgumentException("The input String text cannot be of zero length");
        }

        String fieldName;
        String comparisonParameter;
        String valueToCompare;
        try {
            // The StringUtils calls never throw on a missing delimiter, so the catch below is not
            // reached from them. Without "(" fieldName is the whole text, and without ")" the
            // value is empty, so the length checks below do the rejecting. Example: "name(eq)bob"
            // gives "name", "eq", "bob".
            fieldName = StringUtils.substringBefore(text, "(");
            // This returns null when either delimiter is missing, for example "name(eq" or
            // "name)eq(". The emptiness check on it further down then throws NullPointerException,
            // not the argument exception.
            comparisonParameter = StringUtils.substringBetween(text, "(", ")");
            valueToCompare = StringUtils.substringAfter(text, ")");
        }
        // If the comparison parameter delimiters ( "("||")" ) are wrongly specified.
        catch (final StringIndexOutOfBoundsException ex) {
            LOGGER.debug("The comparison parameter delimiters are wrongly specified.");
            throw new FoundationIllegalArgumentException(
                    "The comparison parameter delimiters are wrongly specified. Please verify");
        }
        // The value is checked first, so text with no ")" at all is reported as a missing value
        // even if the field name is also missing.
        if (valueToCompare.length() <= 0) {
            LOGGER.debug("Required parameter valueToCompare is not specified.");
            throw new FoundationIllegalArgumentException(
                    "FilterDefinition : Required parameter valueToCompare is empty. Please verify");
        }
        if (fieldName.length() <= 0) {
            LOGGER.debug("Required parameter fieldName is not specified.");
            throw new FoundationIllegalArgumentException(
                    "FilterDefinition : Required parameter fieldName is empty. Please verify");
        }

        if (comparisonParameter.length() <= 0) {
            LOGGER.debug("Required parameter comparisonParameter is not specified.");
            throw new FoundationIllegalArgumentException(
                    "FilterDefinition : Required parameter comparisonParameter is empty. Please verify");
        }

        // Field, operator and value are passed as given, with no trimming or check of the
        // operator.
        setValue(FilterDefinitionBuilder.buildFilterDefinition(fieldName, comparisonParameter, valueToCompare));
    }
}
