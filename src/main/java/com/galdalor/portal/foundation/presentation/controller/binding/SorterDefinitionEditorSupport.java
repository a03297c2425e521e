package com.galdalor.portal.foundation.presentation.controller.binding;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;
import com.galdalor.portal.foundation.presentation.util.SorterDefinitionBuilder;

import java.beans.PropertyEditorSupport;

/**
 * Property Editor for creating SorterDefDO to be used with SorterDefForm
 * </p>
 * SorterDef DO cannot be bound via data binding, but requires the use of custom editors If we want the SorterDef object
 * created within the SorterDefForm to be bound correctly in the context of the FoundationDataBinderAspect
 * 
 */

public class SorterDefinitionEditorSupport extends PropertyEditorSupport {

    // parameters values sent on the URI
    private static final String DESCENDING_PARAMETER_VALUE = "dsc";
    private static final String ASCENDING_PARAMETER_VALUE = "asc";

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(SorterDefinitionEditorSupport.class);

    /**
     * Sets the sorter definition as text.</br> The String representing the SorterDefinitionDO needs to be in the
     * following format "field(operator)", where: <li>field: name of the field to be sorted by</li>
     * <li>operator: sorting operator to be applied</li>
     * 
     * Allowed operators are the ones defined as constants in this class.<br>
     * 
     * @throws FoundationIllegalArgumentException
     *             on bad request parameters and if sorter parameter delimiters are wrongly specified e.g missing (ope
     *             or pe ) or (firstField))
     * 
     * @see java.beans.PropertyEditorSupport#setAsText(java.lang.String)
     */
    @Override
    public void setAsText(final String text) throws IllegalArgumentException {
        // A null text throws NullPointerException here.
        if (text.length() <= 0) {
            LOGGER.debug("The input String text cannot be of zero length");
            throw new FoundationIllegalArgumentException("The input String text cannot be of zero length");
        }

        String fieldName;
        String sortingParameter;
        try {
            // Without "(" indexOf returns -1 and substring throws, which the catch below turns
            // into the delimiter message.
            fieldName = text.substring(0, text.indexOf('('));
            // This throws when ")" is missing or comes before "(". Anything after ")" is ignored,
            // so "name(asc)extra" is accepted. Example: "name(dsc)" gives "name" and "dsc".
            sortingParameter = text.substring(text.indexOf('(') + 1, text.indexOf(')'));
        }
        // if the sorter parameter delimiters ( "("||")" ) are wrongly specified
        catch (final StringIndexOutOfBoundsException ex) {
            LOGGER.debug("The sorting parameter delimiters are wrongly specified.");
            throw new FoundationIllegalArgumentException(
                    "The sorting parameter delimiters are wrongly specified. Please verify");
        }
        if (fieldName.length() <= 0) {
            LOGGER.debug("Required parameter fieldName is not specified.");
            throw new FoundationIllegalArgumentException(
                    "SortingDefinitionEditorSupport : The required parameter fieldName cannot be empty. Please verify");
        }
        if (sortingParameter.length() <= 0) {
            LOGGER.debug("Required parameter sortingParameter is not specified.");
            throw new FoundationIllegalArgumentException(
                    "SortingDefinitionEditorSupport : The required parameter sortingParameter cannot be empty. Please verify");
        }

        // The operator is translated before building, so anything other than exactly "asc" or
        // "dsc" (case-sensitive) fails in the translation.
        setValue(SorterDefinitionBuilder.buildFilterDefinition(fieldName,
                translateURISortingParameter(sortingParameter)));
    }

    /**
     * Maps the URI tokens to the enum and throws for any other value, including upper-case forms.
     */
    private SorterDefinition.SortingParameter translateURISortingParameter(final String sortingParameter) {
        if (ASCENDING_PARAMETER_VALUE.equals(sortingParameter)) {
            return SorterDefinition.SortingParameter.ASC;
        }
        else if (DESCENDING_PARAMETER_VALUE.equals(sortingParameter)) {
            return SorterDefinition.SortingParameter.DESC;
        }
        throw new FoundationIllegalArgumentException(createErrorMessage(sortingParameter));
    }

    /**
     * Example: for "up" this builds: The sorting parameter up is wrongly specified. Use "asc" or
     * "dsc"
     */
    private String createErrorMessage(final String sortingParameter) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("The sorting parameter ").append(sortingParameter).append(" ");
        stringBuilder.append("is wrongly specified.").append(" ");
        stringBuilder.append("Use").append(" ");
        stringBuilder.append("\"").append(ASCENDING_PARAMETER_VALUE).append("\"");
        stringBuilder.append(" ").append("or").append(" ");
        stringBuilder.append("\"").append(DESCENDING_PARAMETER_VALUE).append("\"");
        return stringBuilder.toString();
    }
}
