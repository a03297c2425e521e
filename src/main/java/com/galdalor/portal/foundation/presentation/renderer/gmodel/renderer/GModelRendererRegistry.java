package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer;

import com.galdalor.portal.foundation.commons.registry.AbstractSpringBeanRegistry;

/**
 * This registry maintains the set of {@link AbstractGModelRenderer} beans that
 * exist in the application.
 */
@SuppressWarnings("checkstyle:emptylineseparator")
public class GModelRendererRegistry extends AbstractSpringBeanRegistry<String, AbstractGModelRenderer> {

}
