package com.galdalor.portal.foundation.presentation.renderer.service;

/**
 * Base class for renderer services processing a
 * {@link com.galdalor.portal.foundation.presentation.renderer.request.BaseRendererRequest}.
 * 
 */
public abstract class AbstractRendererService implements BaseRendererService {

}
