/*
 * Accumulates response filter configs in the order they are added; the getter returns the live
 * list, which starts empty and is never null.
 */
package com.galdalor.portal.ptc.config.element.convenience;

import com.galdalor.portal.ptc.config.element.ResponseFilterConfig;

import java.util.ArrayList;
import java.util.List;

public class ResponseFiltersConfig {

	private List<ResponseFilterConfig> responseFiltersConfig = new ArrayList<>();

	public List<ResponseFilterConfig> getResponseFiltersConfig() {
		return this.responseFiltersConfig;
	}

	public void addResponseFilter(final ResponseFilterConfig responseFilter) {
		this.responseFiltersConfig.add(responseFilter);
	}

}
