/*
 * Stores parameters in a HashMap keyed by each parameter's own name and answers every lookup from
 * that map.
 */
package com.galdalor.portal.ptc.config.element.container;

import com.galdalor.portal.ptc.config.element.ParamConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParamConfigContainerImpl implements ParamConfigContainer {

	private Map<String, ParamConfig> params = new HashMap<>();

	public String getParamValue(final String name) {
		ParamConfig param = params.get(name);
		return (param != null) ? param.getValue() : null;
	}

	public List<String> getParamValues(final String name) {
		ParamConfig param = params.get(name);
		// A missing name yields a fresh empty list rather than null, so callers can iterate
		// without a check; getParamValue returns null instead.
		return (param != null) ? param.getValues() : new ArrayList();
	}

	public ParamConfig getParam(final String name) {
		return params.get(name);
	}

	public Map<String, ParamConfig> getParamMap() {
		// Returns the live map, so changes made through it affect this container.
		return params;
	}

	public void addParam(final ParamConfig paramConfig) {
		// A later parameter with the same name replaces the earlier one; a null paramConfig throws
		// NullPointerException.
		params.put(paramConfig.getName(), paramConfig);
	}
}
