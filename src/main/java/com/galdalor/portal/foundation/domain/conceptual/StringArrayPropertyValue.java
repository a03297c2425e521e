/*
 * String-array property value stored as text with elements joined by "|", converting in bind and
 * unbind and tagging new instances with the type "stringArray".
 */
package com.galdalor.portal.foundation.domain.conceptual;

import java.util.StringTokenizer;

/**
 * Property value which contains an array of Strings
 */
public class StringArrayPropertyValue extends BasePropertyValue<String[]> {

    /**
     * The delimiter between the array elements in the string representation.
     */
    private static final String DELIMITER = "|";

    public StringArrayPropertyValue(BasePropertyValue pPropertyValue) {
		super(pPropertyValue);
	}

	public StringArrayPropertyValue() {
        super();
        this.setType("stringArray");
    }

    public StringArrayPropertyValue(String[] pValue) {
        super(pValue);
        this.setType("stringArray");
    }


    @Override
    protected String[] bind(String pPropertyValue) {


        String[] value;
        if (pPropertyValue == null) {
            value = null;
        } else {
            // StringTokenizer treats the delimiter as a separator and skips empty tokens, so
            // "a||b|" binds to ["a","b"] and "" to an empty array; an element that contained "|"
            // comes back split.
            StringTokenizer tokenizer = new StringTokenizer(pPropertyValue, DELIMITER);
            value = new String[tokenizer.countTokens()];
            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                value[i] = tokenizer.nextToken();
                i++;
            }
        }
        return value;
    }

    @Override
    protected String unbind(String[] pPropertyValue) {
        String value;
        if (pPropertyValue == null) {
            value = null;
        } else {
            StringBuilder builder = new StringBuilder();
            for (String item : pPropertyValue) {
                builder.append(item).append(DELIMITER);
            }
            // Trims the trailing delimiter: ["a","b"] builds "a|b|" and becomes "a|b"; an empty
            // array leaves the builder empty, so the position stays 0 and the result is "".
            int finalDelimiterPos = 0;
            if (builder.length() > 0) {
                finalDelimiterPos = builder.length() - DELIMITER.length();
            }
            value = builder.substring(0, finalDelimiterPos);
        }
        return value;
    }

}
