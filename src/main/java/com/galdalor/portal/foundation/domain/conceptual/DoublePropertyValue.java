/*
 * Stores a Double property as its toString text with type "double", so 2.5 is stored as "2.5" and
 * read back; null passes through in both directions.
 */
package com.galdalor.portal.foundation.domain.conceptual;

public class DoublePropertyValue extends BasePropertyValue<Double> {

	public DoublePropertyValue(BasePropertyValue value) {
		super(value);
	}

	public DoublePropertyValue() {
		super();
		setType("double");
	}

	public DoublePropertyValue(Double value) {
		super(value);
		setType("double");
	}

	@Override
	protected Double bind(String value) {
		// Stored text that is not a number makes parseDouble throw NumberFormatException.
		return value != null ? Double.parseDouble(value) : null;
	}

	@Override
	protected String unbind(Double value) {
		return value != null ? value.toString() : null;
	}
}
