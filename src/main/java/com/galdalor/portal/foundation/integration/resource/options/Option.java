package com.galdalor.portal.foundation.integration.resource.options;

/**
 * One option of an item's options file: the label shown to the user and the value stored. Gson
 * writes it back by its field names, "label" and "value".
 */
public class Option {

    /**
     * No name annotation is set, so renaming a field changes the key Gson writes and reads.
     */
    private final String label;

    private final String value;

    public Option(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
