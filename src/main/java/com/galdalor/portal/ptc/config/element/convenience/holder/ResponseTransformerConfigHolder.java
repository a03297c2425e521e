package com.galdalor.portal.ptc.config.element.convenience.holder;

import com.galdalor.portal.ptc.config.element.ResponseTransformConfig;

import java.util.List;

/**
 * Holds the response transforms of one response-side element, in declaration order.
 */
public interface ResponseTransformerConfigHolder {

    /**
     * Appends, so the order of calls is the order of the transforms.
     */
    void addResponseTransformConfig(ResponseTransformConfig responseTransformConfig);

    List<ResponseTransformConfig> getResponseTransformConfigs();
}
