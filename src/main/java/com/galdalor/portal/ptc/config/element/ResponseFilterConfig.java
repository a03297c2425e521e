/*
 * Pairs one response filter with named parameters from the map-backed container; the filter stays
 * null until setFilter runs.
 */
package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;
import com.galdalor.portal.ptc.filter.response.ResponseFilter;

public class ResponseFilterConfig extends ParamConfigContainerImpl {

	private ResponseFilter filter;

	public ResponseFilter getFilter() {
		return this.filter;
	}

	public void setFilter(final ResponseFilter filter) {
		this.filter = filter;
	}

}
