/*
 * Pairs a single response transformer with named parameters from the map-backed container; the
 * transformer stays null until setTransform is called.
 */
package com.galdalor.portal.ptc.config.element;

import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;
import com.galdalor.portal.ptc.transform.response.ResponseTransformer;

public class CacheMissResponseConfig extends ParamConfigContainerImpl {

	private ResponseTransformer transformer;

	public ResponseTransformer getTransform() {
		return transformer;
	}

	public void setTransform(ResponseTransformer transformer) {
		this.transformer = transformer;
	}

}
