package com.galdalor.portal.ptc.config.element.container;

import java.util.ArrayList;
import java.util.List;

/**
 * Values in the order they were added; the single value is the first one.
 */
public class ValueConfigContainerImpl implements ValueConfigContainer {

    private final List<String> values = new ArrayList<>();

    @Override
    public void addValue(String value) {
        values.add(value);
    }

    /**
     * Replaces all values by the given one.
     */
    @Override
    public void setValue(String value) {
        // Clearing first makes a later setValue win over earlier adds.
        values.clear();
        values.add(value);
    }

    /**
     * Returns the live list.
     */
    @Override
    public List<String> getValues() {
        return values;
    }

    @Override
    public String getValue() {
        // Null when nothing was added; further values are seen only through getValues.
        return values.isEmpty() ? null : values.get(0);
    }
}
