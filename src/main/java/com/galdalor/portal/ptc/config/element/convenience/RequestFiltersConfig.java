/*
 * Accumulates request filter configs in the order they are added; the getter returns the live
 * list, which starts empty and is never null.
 */
package com.galdalor.portal.ptc.config.element.convenience;

import com.galdalor.portal.ptc.config.element.RequestFilterConfig;

import java.util.ArrayList;
import java.util.List;

public class RequestFiltersConfig {

	private List<RequestFilterConfig> requestFiltersConfig = new ArrayList<>();

	public List<RequestFilterConfig> getRequestFiltersConfig() {
		return this.requestFiltersConfig;
	}

	public void addRequestFilter(final RequestFilterConfig requestFilter) {
		this.requestFiltersConfig.add(requestFilter);
	}

}
