/*
 * PropertyDefinition subtype for properties that belong to a user, adding no state and binding
 * fields the same way.
 */
package com.galdalor.portal.foundation.domain.conceptual;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A PropertyDefinition which is a default element of a user.
 */

@XmlAccessorType(XmlAccessType.FIELD)
public class UserPropertyDefinition extends PropertyDefinition {

	/**
	 * Each constructor forwards to its matching parent constructor, so only this no-arg form gets
	 * the read-only map, and only the named forms get manageable TRUE.
	 */
	public UserPropertyDefinition() {
		super();
	}

	public UserPropertyDefinition(String pName) {
		super(pName);
	}

	public UserPropertyDefinition(String pName, BasePropertyValue pPropertyValue) {
		super(pName, pPropertyValue);
	}
}
