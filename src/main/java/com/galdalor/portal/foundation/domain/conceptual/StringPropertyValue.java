/*
 * String-typed property value whose bind turns missing text into an empty string and whose unbind
 * passes the value through unchanged.
 */
package com.galdalor.portal.foundation.domain.conceptual;

/** Property value which contains only a String */
public class StringPropertyValue extends BasePropertyValue<String> {

	public StringPropertyValue(BasePropertyValue basePropertyValue) {
		super(basePropertyValue);
	}

	public StringPropertyValue() {
		super();
		this.setType("string");
	}

	public StringPropertyValue(String value) {
		super.setValue(value);
		this.setType("string");
	}

	@Override
	protected String bind(String pPropertyValue) {
		// Null becomes "", so a value bound from null unbinds to "" rather than null.
		return (pPropertyValue == null ? "" : pPropertyValue);

    }


	@Override
	protected String unbind(String pPropertyValue) {
		return pPropertyValue;
	}

}
