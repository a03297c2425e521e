package com.galdalor.portal.foundation.presentation.renderer.service;

import com.galdalor.portal.foundation.presentation.renderer.request.BaseRendererRequest;

/**
 * The BaseRendererService implements the logic of processing a renderer
 * request.
 * 
 */
public interface BaseRendererService {

    /**
     * Processes the given {@link BaseRendererRequest}.
     * 
     * @param pRequest
     *            the request to process
     */
    void process(BaseRendererRequest pRequest);

}
