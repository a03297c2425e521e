/*
 * Declares storing one or several string values and reading them back.
 */
package com.galdalor.portal.ptc.config.element.container;

import java.util.List;

public interface ValueConfigContainer {

	void addValue(String value);

	void setValue(String value);

	List<String> getValues();

	String getValue();
}
