package com.galdalor.portal.ptc.common;

import java.util.List;

/**
 * A named parameter with one or more values, handed to filters and transformers from the
 * [param] elements of the configuration.
 */
public class Parameter {

    private final String name;

    private final List<String> values;

    public Parameter(String name, List<String> values) {
        this.name = name;
        // The list is stored as given, not copied, so later changes by the caller show through
        // getValues.
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }
}
