/*
 * Holds a plain string property with type "contentRef"; the inherited bind and unbind keep the
 * text unchanged, and the copying constructor keeps the source's type.
 */
package com.galdalor.portal.foundation.domain.conceptual;

public class ContentRefPropertyValue extends BasePropertyValue<String> {

	public ContentRefPropertyValue(ContentRefPropertyValue contentRefPropertyValue) {
		super(contentRefPropertyValue);
	}

	public ContentRefPropertyValue() {
		super();
		setType("contentRef");
	}

	public ContentRefPropertyValue(String value) {
		super.setValue(value);
		setType("contentRef");		
	}

}
