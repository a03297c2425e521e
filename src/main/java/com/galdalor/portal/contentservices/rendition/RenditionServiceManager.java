package com.galdalor.portal.contentservices.rendition;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.rendition.service.RenditionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Keeps track of the Rendition Services registered in the Spring context
 */
public class RenditionServiceManager implements ApplicationListener<ApplicationContextEvent> {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(RenditionServiceManager.class);

    /**
     * Filled only by context refresh events and emptied on close. A second refresh without a close
     * in between adds the same beans again, so the list can hold duplicates.
     */
    private List<RenditionService> registeredRenditionServices = new ArrayList<RenditionService>();

    /**
     * @return The currently registered Rendition Services
     */
    public List<RenditionService> getRegisteredRenditionServices() {
        // Returns the live list, not a copy. Callers see later refreshes and clears, and any
        // change they make alters the registry.
        return registeredRenditionServices;
    }

    /**
     * An {@link ApplicationListener} implementation. Registers all {@link RenditionService} beans when the
     * application context is refreshed, and clears the registered services when the application context is closed.
     */
    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        // Only refresh and close are handled. Other context events, such as start and stop, leave
        // the list unchanged.
        if (event instanceof ContextRefreshedEvent) {
            ApplicationContext applicationContext = event.getApplicationContext();
            // Includes RenditionService beans of any subclass, and returns an empty collection
            // when none are defined, which leaves the list unchanged.
            Collection<RenditionService> renditionServices = applicationContext.getBeansOfType(RenditionService.class).values();

            // The guard skips the whole loop when info logging is off, not just the message
            // formatting.
            if (LOGGER.isInfoEnabled()) {
                for (RenditionService renditionService : renditionServices) {
                    LOGGER.info("Registered rendition service: {}", renditionService.getClass().getSimpleName());
                }
            }

            registeredRenditionServices.addAll(renditionServices);
        } else if (event instanceof ContextClosedEvent) {
            registeredRenditionServices.clear();
        }
    }
}
