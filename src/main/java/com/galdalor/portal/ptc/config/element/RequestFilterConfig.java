/*
 * Pairs one request filter with named parameters from the map-backed container; the filter stays
 * null until setFilter runs.
 */
package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;
import com.galdalor.portal.ptc.filter.request.RequestFilter;

public class RequestFilterConfig extends ParamConfigContainerImpl {

	private RequestFilter filter;

	public RequestFilter getFilter() {
		return this.filter;
	}

	public void setFilter(final RequestFilter filter) {
		this.filter = filter;
	}

}
