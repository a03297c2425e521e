/*
 * At start-up, copies route definitions from Spring List beans into the Camel context. Both
 * setters must run before initialize. initialize scans every List bean and picks those whose bean
 * name begins with the service package prefix. It adds each route they contain and stops with an
 * exception on a duplicate id.
 */
package com.galdalor.portal.integration.shared;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.integration.shared.logging.LogEvents;

import java.util.List;
import java.util.Map;

import org.apache.camel.model.ModelCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Searches for all relevant {@link RouteDefinition} beans defined in the
 * current Spring application context and injects those definitions into the
 * current {@code ModelCamelContext}
 */
public class RouteDefinitionsInjector implements ApplicationContextAware {

	private static final String ROUTE_CONTEXT_PREFIX = "com.galdalor.portal.integration.service";
	private static final StrictLogger LOG = LoggerFactory.IS.logger(RouteDefinitionsInjector.class);
	private ModelCamelContext camelContext;
	private ApplicationContext applicationContext;

	public void initialize() throws Exception {
		// The two true flags include non-singleton beans and allow eager initialization, so
		// matching lists are found even when declared lazily.
		Map<String, List> routeContexts = applicationContext.getBeansOfType(List.class, true, true);

		LOG.info("Searching for Camel RouteContext Bean of type List.class defined in the current Spring context...");

		boolean routeContextIsNotFound = true;
		for (String context : routeContexts.keySet()) {
			if (context.startsWith(ROUTE_CONTEXT_PREFIX)) {
				LOG.info("RouteContext Found: {}", context);
				routeContextIsNotFound = false;

				// Add RouteDefinitions to camel context
				List<RouteDefinition> routes = routeContexts.get(context);
				for (RouteDefinition route : routes) {
					// Each route is added before the next one is checked, so an id repeated across
					// lists also triggers this. Routes added earlier stay in the context when the
					// exception is thrown.
					if (routeIsAlreadyDefined(route)) {
						LOG.error(LogEvents.ERROR.ROUTE_DEFINED, route.getId());
						throw new IllegalArgumentException(
								"Route [" + route.getId() + "] is already defined in the CamelContext.");
					}
					camelContext.addRouteDefinition(route);
				}
			}
		}
		if (routeContextIsNotFound) {
			LOG.warn(LogEvents.WARN.CONTEXT_NOT_FOUND, (Throwable) null);
		}
	}

	private boolean routeIsAlreadyDefined(RouteDefinition route) {
		return camelContext.getRouteDefinition(route.getId()) != null;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setCamelContext(ModelCamelContext camelContext) {
		this.camelContext = camelContext;
	}
}
