package com.galdalor.portal.foundation.presentation.renderer.gmodel.renderer.navigation;

import com.galdalor.portal.foundation.commons.registry.AbstractSpringBeanRegistry;

import org.springframework.stereotype.Service;

/**
 * Registry for the Breadcrumb start resolvers
 */
@Service
public class BreadcrumbStartResolverRegistry extends AbstractSpringBeanRegistry<String, AbstractBreadcrumbStartResolver> {

}
