/*
 * Pairs one request transformer with named parameters from the map-backed container; the
 * transformer stays null until setTransform runs.
 */
package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;
import com.galdalor.portal.ptc.transform.request.RequestTransformer;

public class RequestTransformConfig extends ParamConfigContainerImpl {

	private RequestTransformer transformer;

	public RequestTransformer getTransform() {
		return this.transformer;
	}

	public void setTransform(final RequestTransformer transformer) {
		this.transformer = transformer;
	}

}
