/*
 * Long-typed property value that converts between its string form and a Long in bind and unbind,
 * and tags new instances with the type "long".
 */
package com.galdalor.portal.foundation.domain.conceptual;

/**
 * Property value which contains a Long
 */
public class LongPropertyValue extends BasePropertyValue<Long> {

    public LongPropertyValue(BasePropertyValue pPropertyValue) {
		super(pPropertyValue);
	}

	public LongPropertyValue() {
        super();
        this.setType("long");
    }

    public LongPropertyValue(Long pValue) {
        super(pValue);
        this.setType("long");
    }

    /**
     * Null or empty text gives null; "42" gives 42L; non-numeric text such as "4x" makes
     * Long.parseLong throw NumberFormatException.
     */
    @Override
    protected Long bind(String pPropertyValue) {
        Long value = null;
        if (pPropertyValue != null && pPropertyValue.length() > 0) {
            value = Long.parseLong(pPropertyValue);
        }
        return value;
    }

    /**
     * Reverses bind: null stays null, 42L becomes "42".
     */
    @Override
    protected String unbind(Long pPropertyValue) {
        String value;
        if (pPropertyValue == null) {
            value = null;
        } else {
            value = pPropertyValue.toString();
        }
        return value;
    }

}
