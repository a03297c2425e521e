/*
 * Stores a Boolean property as the text "true" or "false" with type "boolean"; any other stored
 * text binds to false, and null passes through unchanged in both directions.
 */
package com.galdalor.portal.foundation.domain.conceptual;

public class BooleanPropertyValue extends BasePropertyValue<Boolean> {

	public BooleanPropertyValue(BasePropertyValue value) {
		super(value);
	}

	public BooleanPropertyValue() {
		super();
		setType("boolean");
	}

	public BooleanPropertyValue(Boolean value) {
		super(value);
		setType("boolean");
	}

	@Override
	protected Boolean bind(String value) {
		if (value == null)
			return null;
		return "true".equals(value);
	}

	@Override
	protected String unbind(Boolean value) {
		if (value == null)
			return null;
		return value.booleanValue() ? "true" : "false";
	}

}
