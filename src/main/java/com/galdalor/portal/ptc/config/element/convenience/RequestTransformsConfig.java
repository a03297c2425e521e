/*
 * Accumulates request transform configs in the order they are added; the getter returns the live
 * list, which starts empty and is never null.
 */
package com.galdalor.portal.ptc.config.element.convenience;

import com.galdalor.portal.ptc.config.element.RequestTransformConfig;

import java.util.ArrayList;
import java.util.List;

public class RequestTransformsConfig {

	private List<RequestTransformConfig> requestTransformsConfig = new ArrayList<>();

	public List<RequestTransformConfig> getRequestTransformsConfig() {
		return this.requestTransformsConfig;
	}

	public void addRequestTransform(final RequestTransformConfig requestTransform) {
		this.requestTransformsConfig.add(requestTransform);
	}

}
