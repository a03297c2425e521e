package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * The aim of this class is to resolve variables in the style of ${variable} in a String against the properties of an
 * item, or a "__WIDGET__.model." reference against the item's model.
 *
 */
public final class VariableResolver {

    private VariableResolver() {
    }

    //Regex for a variable reference
    private static final String VARIABLE_REGEX = "(\\$\\{)([a-zA-Z\\-0-9_\\.]+?)(\\})";

    private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

    private static final Pattern VARIABLE_PATTERN = Pattern.compile(VARIABLE_REGEX);

    private static final String WIDGET_MODEL_START = "__WIDGET__.model.";

    /**
     * Return a string which replaces all instances of ${foo} with the property 'foo' running on the given item.
     *
     * @param original The input string, containing references to be replaced as appropriate.
     * @param item Which item should the properties be looked up in?
     * @return A string of the same text but where property references are replaced with the resolved values
     */
    public static String resolveVariables(final String original, final Item item) {
        if (original == null) {
            return null;
        }
        String replaced;
        // A reference of this form is resolved as a whole against the item model, and ${}
        // placeholders in it are not expanded.
        if (original.startsWith(WIDGET_MODEL_START)) {
            replaced = resolveVariableInItem(original, item);
        } else {
            StringBuilder replaceBuffer = new StringBuilder();
            Matcher matcher = VARIABLE_PATTERN.matcher(original);
            int lastEnd = 0;
            while (matcher.find()) {
                // Text between matches is copied verbatim, so for example "x${a}y" with a="1"
                // becomes "x1y".
                replaceBuffer.append(original.substring(lastEnd, matcher.start()));
                // extract placeholder name from second grouping,
                // i.e. strip $ and curly braces around the variable name
                String value = resolveVariableInProperty(matcher.group(2), item);
                // Unknown or null properties become empty strings, never the literal "${name}".
                replaceBuffer.append(value);
                lastEnd = matcher.end();
            }
            replaceBuffer.append(original.substring(lastEnd));
            replaced = replaceBuffer.toString();
        }
        return replaced;
    }

    /**
     * Resolve a placeholder variable (e.g. ${variable1}) against the item's properties
     *
     * @param variableName - the name of the variable, without ${} around it
     * @param item - the item to look the property up in
     * @return the value of the property, as resolved against the item, or the empty string "" if not found
     */
    private static String resolveVariableInProperty(final String variableName, final Item item) {
        BasePropertyValue<?> propertyValue = item.getProperty(variableName);
        String value;
        if (propertyValue != null && propertyValue.getInternalValue() != null) {
            value = propertyValue.getInternalValue();
        } else {
            value = "";
        }
        return value;
    }

    /**
     * Resolve a '__WIDGET__.model.key' reference against the item's model
     *
     * @param variableReference - must start with "__WIDGET__.model." - remove this and it looks for remaining string in the item map
     * @param item - the item to look up
     * @return the corresponding value from the item map, or the empty string "" if no match found
     */
    private static String resolveVariableInItem(final String variableReference, final Item item) {
        String variableName = StringUtils.removeStart(variableReference, WIDGET_MODEL_START);

        // find variables of item client-side exposed
        ItemMapper closureMapper = new ItemMapper();
        // The item model is rebuilt on every call by visiting the item.
        item.visit(closureMapper);
        Map<String, Object> map = closureMapper.getMap();

        // look up key
        String value = getValueFromRecursiveMap(map, DOT_PATTERN.split(variableName), 0);

        return value;
    }

    // build path between map keys at different levels until new path match correct value (e.g. item.template.name)
    private static String getValueFromRecursiveMap(final Map<String, Object> map, final String[] key, final int keyIndex) {
        // Each dot-separated part goes one map level deeper; for example "template.name" reads
        // map["template"]["name"].
        Object value = map.get(key[keyIndex]);

        String stringValue;
        // Only a String at the last key is returned; maps, other types and missing keys all give
        // "".
        if (keyIndex == key.length - 1) {
            if (value instanceof String) {
                stringValue = (String)value;
            } else {
                stringValue = "";
            }
        } else {
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> subMap = (Map<String, Object>)value;
                stringValue = getValueFromRecursiveMap(subMap, key, keyIndex + 1);
            } else {
                stringValue = "";
            }
        }

        return stringValue;
    }

}
