/*
 * Pairs one response transformer with named parameters from the map-backed container; the
 * transformer stays null until setTransform is called.
 */
package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;
import com.galdalor.portal.ptc.transform.response.ResponseTransformer;

public class ResponseTransformConfig extends ParamConfigContainerImpl {

	private ResponseTransformer transformer;

	public ResponseTransformer getTransform() {
		return this.transformer;
	}

	public void setTransform(final ResponseTransformer transformer) {
		this.transformer = transformer;
	}

}
