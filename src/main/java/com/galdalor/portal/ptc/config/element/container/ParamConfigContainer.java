/*
 * Declares lookup of parameters by name, as a single value, a value list or a whole entry, plus
 * adding them.
 */
package com.galdalor.portal.ptc.config.element.container;

import com.galdalor.portal.ptc.config.element.ParamConfig;

import java.util.List;
import java.util.Map;

public interface ParamConfigContainer {

	String getParamValue(String name);

	List getParamValues(String name);

	ParamConfig getParam(String name);

	Map getParamMap();

	void addParam(final ParamConfig paramConfig);

}
