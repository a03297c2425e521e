package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.renderer.VariableResolver;

import org.springframework.util.StringUtils;

/**
 * A helper class to expose the g-model parameters for the navigation renderer implementations.
 *
 */
class NavigationDisplayParams {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(NavigationDisplayParams.class);
    private final Item item;
    private final DynamicContent dynamicContent;

    /**
     * Constructor for the navigation display params
     * 
     * @param dynamicContent the dynamic content 
     * @param item the Item
     */
    NavigationDisplayParams(DynamicContent dynamicContent, Item item) {
        this.item = item;
        this.dynamicContent = dynamicContent;
    }

    /**
     * Obtain a string variable from the g-model.
     * 
     * Missing string variables are set to the default if specified, or null if not. 
     * 
     * @param variableName the name of the G variable that is being obtained
     * @param defaultValue the default value for this parameter if it is not set
     * @return the string value of the parameter
     */
    public String getString(String variableName, String defaultValue) {
        String value = getStringNoWarnIfMissing(variableName, defaultValue);
        if(!StringUtils.hasText(value)) {
            // The warning is logged whenever the raw value is blank, even if a default is used. If
            // the default is also blank, the result is null or blank.
            LOGGER.warn(LogEvents.WARN.ADVANCED_NAV_G_MODEL_VALUE_MISSING, variableName, item.getName(), item.getContextItemName(), defaultValue);
        }
        return value;
    }

    private String getStringNoWarnIfMissing(String variableName, String defaultValue) {
        String value = VariableResolver.resolveVariables(dynamicContent.getParameterValue(QualifiedName.G_PARAM, variableName), item);
        // Blank and whitespace-only values count as missing.
        if(!StringUtils.hasText(value)) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Obtain a string variable from the g-model.
     * 
     * Null if not set.
     * 
     * @param variableName the name of the G variable that is being obtained
     * @return the string value of the parameter
     */
    public String getString(String variableName) {
        return getString(variableName, null);
    }

    /**
     * Used to obtain a deprecated variable from the g-model.
     * 
     * @param variableName the deprecated variable that we will be replacing.
     * @param replaceName the name of the replacement.
     * @param defaultValue the default value for this parameter 
     * @return The converted value of the deprecated attribute, or null if it is not set
     */
    public Integer getDeprecatedInt(String variableName, String replaceName, int defaultValue) {
        // The value is read without the missing-value warning, because most g-models do not set
        // the deprecated parameter.
        String stringValue = getStringNoWarnIfMissing(variableName, null);
        if(stringValue != null) {
            LOGGER.warn(LogEvents.WARN.ADVANCED_NAV_DEPRECATED_PARAM, variableName, replaceName);
            // The deprecation warning is logged every time the parameter is set; a non-numeric
            // value falls back to defaultValue.
            return convert(stringValue, defaultValue, variableName);
        }
        // Null means the parameter is absent, not that it is zero. Callers use this to choose the
        // replacement logic.
        return null;
    }

    /**
     * Obtain an integer parameter from the g-model
     * 
     * If the parameter is not set or not a number, set the parameter to
     * the default value specified. 
     * 
     * @param variableName the name of the G variable that is being obtained
     * @param defaultValue the default value for this parameter if it is not set
     * @return the integer value of the parameter.
     */
    public int getInt(String variableName, int defaultValue) {
        // The default is passed as a string so that a missing value parses back to the same number
        // without a second branch.
        String stringValue = getString(variableName, Integer.toString(defaultValue));
        return convert(stringValue, defaultValue, variableName);
    }

    private int convert(String stringValue, int defaultValue, String variableName) {
        int value;
        try {
            value = Integer.parseInt(stringValue);
        } catch(NumberFormatException e) {
            LOGGER.warn(LogEvents.WARN.ADVANCED_NAV_G_MODEL_NOT_A_NUMBER,
                    variableName,
                    item.getName(),
                    item.getContextItemName());
            value = defaultValue;
        }
        return value;
    }

    /**
     * Obtain a boolean parameter from the g-model
     * 
     * If the parameter is not set or anything other than "true" or "false"  then the default value is false.
     * 
     * @param variableName the name of the G variable that is being obtained
     * @return the boolean value of the parameter.
     */
    public boolean getBoolean(String variableName) {
        String stringValue = getString(variableName, "false");
        boolean value;
        // The match ignores case, so "TRUE" is read as true; any other text is logged and read as
        // false.
        if(!"true".equalsIgnoreCase(stringValue) && !"false".equalsIgnoreCase(stringValue)) {
            LOGGER.warn(LogEvents.WARN.ADVANCED_NAV_G_MODEL_NOT_A_BOOLEAN, variableName, item.getName(), item.getContextItemName());
            value = false;
        } else {
            value = Boolean.parseBoolean(stringValue);
        }
        return value;
    }

}
