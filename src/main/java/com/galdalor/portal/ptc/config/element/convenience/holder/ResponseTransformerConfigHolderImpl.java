/*
 * Keeps response transform configs in an ArrayList in the order they are added, so transforms run
 * in declaration order; duplicates and nulls are kept as given.
 */
package com.galdalor.portal.ptc.config.element.convenience.holder;

import com.galdalor.portal.ptc.config.element.ResponseTransformConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered response transform configs; the getter returns the live list.
 */
public class ResponseTransformerConfigHolderImpl implements ResponseTransformerConfigHolder {

    private final List<ResponseTransformConfig> responseTransformConfigs = new ArrayList<>();

    @Override
    public void addResponseTransformConfig(ResponseTransformConfig responseTransformConfig) {
        responseTransformConfigs.add(responseTransformConfig);
    }

    @Override
    public List<ResponseTransformConfig> getResponseTransformConfigs() {
        // A caller that changes this list changes the holder itself.
        return responseTransformConfigs;
    }
}
