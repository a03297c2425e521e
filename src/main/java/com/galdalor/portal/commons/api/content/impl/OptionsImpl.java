/*
 * Stores named options as lists of strings in a hash map. setOption appends each value to the list
 * for its name, creating that list on first use, and getOption returns the first value ever set
 * for that name, or null when none was set.
 */
package com.galdalor.portal.commons.api.content.impl;

import com.galdalor.portal.commons.api.content.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default Java implementation of the {@link Options} interface.
 *
 */
public class OptionsImpl implements Options {

    /**
     * Keyed by option name; each list keeps its values in the order they were set, duplicates
     * included.
     */
    Map<String, List<String>> options;

    /** Instantiates a new options implementation. */
    public OptionsImpl() {
        options = new HashMap<>();
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.Options#getOption(java.lang.String)
     */
    @Override
    public String getOption(final String pOptionName) {
        String value = null;

        List<String> optionValues = options.get(pOptionName);
        // A name never set gives null. For example, after setting "o" to "true" and then to
        // "false", getOption("o") still returns "true".
        if (optionValues != null && !optionValues.isEmpty()) {
            value = optionValues.get(0);
        }

        return value;
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.Options#setOption(java.lang.String, java.lang.String)
     */
    @Override
    public void setOption(final String pOptionName, final String pValue) {
        List<String> optionValues = options.get(pOptionName);
        if (optionValues == null) {
            optionValues = new ArrayList<>();
            options.put(pOptionName, optionValues);
        }

        optionValues.add(pValue);
    }

    /* (non-Javadoc)
     * @see com.galdalor.portal.commons.api.content.Options#getOptions(java.lang.String)
     */
    @Override
    public String[] getOptions(final String pOptionName) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
