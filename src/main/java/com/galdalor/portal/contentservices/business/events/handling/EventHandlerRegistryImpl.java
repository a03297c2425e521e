/*
 * Keeps a map from an event class's simple name to a priority-sorted list of handlers, and
 * rebuilds it each time the owning Spring context is refreshed. Spring passes in that context
 * through setApplicationContext before any refresh event, and the listener compares against it. A
 * refresh clears the map and copies the main context's active profiles into every
 * ConfigurableApplicationContext bean, refreshing each one. It then registers each EventHandler
 * bean of the main context, and finally those of an optional XML context loaded from the
 * classpath. Registration and lookup share one plain HashMap.
 */
package com.galdalor.portal.contentservices.business.events.handling;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentEvent;
import com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Component;

/**
 * {@link EventHandlerRegistry} implementation which is registered within Spring. The EventHandlers are registered
 * during the start-up of the application after the context has been refreshed. This implementation will wait for the
 * initialization of all context-beans within the portal-server.
 */
@Component
public class EventHandlerRegistryImpl implements EventHandlerRegistry, ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {
    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(EventHandlerRegistryImpl.class);

    /**
     * Relative name of the application context in which the {@link EventHandler}'s exist.
     */
    private static final String APPLICATION_CONTEXT_NAME = "backbase-custom-eventhandlers-config.xml";

    /**
     * Internal storage of EventHandlers in one big map.
     */
    private final transient Map<String, List<EventHandler>> registry = new HashMap<>();

    /**
     * The portal-internal application context.
     */
    private transient ApplicationContext applicationContext = null;

    /**
     * The external (custom) application context.
     */
    private transient AbstractXmlApplicationContext externalApplicationContext = null;

    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        LOGGER.info("Detected context refresh");
        // Refresh events of child contexts reach this listener as well; only the own context is handled.
        if (event.getApplicationContext() != applicationContext) {
            return;
        }
        // Clearing first makes each refresh rebuild the map instead of adding duplicates; a
        // handler added earlier through register by hand is dropped here.
        initializeRegistry();
        // The sub-context refreshes run inside this callback, one after another, before any
        // handler is registered.
        refreshSubContexts(event);
        registerInternalEventHandlers();
        // External handlers are added after internal ones, and because the sort is stable,
        // internal handlers stay ahead of external ones that compare equal.
        registerExternalEventHandlers();
    }

    @Override
    public void register(final EventHandler eventHandler) {
        // A handler that supports several event classes is added to each of their lists;
        // registering the same instance twice puts it in a list twice.
        for (final Class<? extends ContentEvent> eventClass : eventHandler.getSupportedEventClasses()) {
            // Two event classes with the same simple name in different packages share one list.
            final String eventName = eventClass.getSimpleName();

            List<EventHandler> eventHandlersForEvent = registry.get(eventName);
            if (eventHandlersForEvent == null) {
                eventHandlersForEvent = new ArrayList<>();
                registry.put(eventName, eventHandlersForEvent);
            }
            // The whole list is sorted again after each insertion; Collections.sort requires
            // EventHandler to be comparable, and equal handlers keep their registration order.
            eventHandlersForEvent.add(eventHandler);

            // sort by priority
            Collections.sort(eventHandlersForEvent);
        }
    }

    @Override
    public void register(final Collection<EventHandler> eventHandlers) {
        for (final EventHandler eventHandler : eventHandlers) {
            register(eventHandler);
        }
    }

    @Override
    public Collection<EventHandler> getEventHandlers(final Class<? extends ContentEvent> eventClass) {
        final String eventName = eventClass.getSimpleName();
        // The stored list itself is returned, not a copy, so changes by a caller reach the
        // registry; the empty fallback is new each time and is never stored.
        List<EventHandler> eventHandlersForEvent = registry.get(eventName);
        if (eventHandlersForEvent == null) {
            LOGGER.debug("No EventHandlers found for event named: " + eventName);
            eventHandlersForEvent = new ArrayList<>(0);
        }
        return eventHandlersForEvent;
    }

    private void initializeRegistry() {
        registry.clear();
    }

    private void initializeExternalApplicationContext() {
        // A null URL means the resource is absent. If the resource is missing or fails to load on
        // a later refresh, the field keeps the context created earlier, and its handlers are
        // registered again.
        final URL configLocationUrl = Thread.currentThread().getContextClassLoader().getResource(APPLICATION_CONTEXT_NAME);
        if (configLocationUrl == null) {
            LOGGER.info("No custom EventHandler context could be found.");
        } else {
            final String configLocation = configLocationUrl.toExternalForm();
            try {
                // The constructor reads and refreshes the XML context from the URL's external
                // form, creating its beans here.
                externalApplicationContext = new FileSystemXmlApplicationContext(configLocation);
                LOGGER.info("Succesfully registered custom EventHandler application context from path: " + configLocation);
            } catch (BeansException be) {
                // The failure is logged at info level and swallowed, so startup continues without
                // custom handlers.
                LOGGER.info("Error initializing context from path: " + configLocation, be);
            }
        }
    }

    @Override
    public void setApplicationContext(final ApplicationContext pApplicationContext) {
        applicationContext = pApplicationContext;
    }

    private void registerInternalEventHandlers() {
        // Returns beans of this context only, keyed by bean name; each value is registered once
        // for every event class it supports.
        final Map<String, EventHandler> internalEventHandlers = getEventHandlersFromContext(applicationContext);
        register(internalEventHandlers.values());
        LOGGER.info("Number of registered internal EventHandlers: " + internalEventHandlers.size());
    }

    private void registerExternalEventHandlers() {
        initializeExternalApplicationContext();
        if (externalApplicationContext != null) {
            final Map<String, EventHandler> customEventHandlers = getEventHandlersFromContext(externalApplicationContext);
            register(customEventHandlers.values());
            LOGGER.info("Number of registered external EventHandlers: " + customEventHandlers.size());
        }
    }

    private Map<String, EventHandler> getEventHandlersFromContext(final ApplicationContext context) {
        return context.getBeansOfType(EventHandler.class);
    }

    /**
     * Activates the current Spring profiles in all child contexts.
     * 
     * @param event
     *            that has been received
     */
    private void refreshSubContexts(final ContextRefreshedEvent event) {
        LOGGER.info("Propagating profiles to subcontexts");
        final ApplicationContext mainContext = event.getApplicationContext();
        // Without a configurable context there is no environment to read profiles from, so nothing
        // is propagated.
        if (mainContext instanceof ConfigurableApplicationContext) {
            final ConfigurableApplicationContext configurableContext = (ConfigurableApplicationContext) mainContext;
            final ConfigurableEnvironment environment = configurableContext.getEnvironment();
            final String[] mainProfiles = environment.getActiveProfiles();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(formatMessage(mainProfiles));
            }

            // Every ConfigurableApplicationContext that is a bean of the main context counts as a
            // sub-context and gets the profiles.
            final Map<String, ConfigurableApplicationContext> subContexts = mainContext.getBeansOfType(ConfigurableApplicationContext.class);
            for (final Map.Entry<String, ConfigurableApplicationContext> subContext : subContexts.entrySet()) {
                final ConfigurableApplicationContext context = subContext.getValue();
                setProfiles(mainProfiles, subContext.getKey(), context);
            }
        }
    }

    private void setProfiles(final String[] profiles, final String contextName, final ConfigurableApplicationContext context) { //NOSONAR
        LOGGER.info("Setting profiles in context bean [{}]", contextName);
        for (final String profile : profiles) {
            // Adds to the child's active profiles rather than replacing them.
            context.getEnvironment().addActiveProfile(profile);
        }
        // Refreshing makes the added profiles apply to the child's beans; this happens on each
        // refresh of the main context.
        context.refresh();
    }

    private String formatMessage(final String[] profileNames) {
        final StringBuilder message = new StringBuilder("Propagating ").append(profileNames.length).append(" active profiles: [");
        for (final String name : profileNames) {
            message.append(name).append(",");
        }
        if (profileNames.length > 0) {
            // Removes the trailing comma. Profiles {a, b} give "Propagating 2 active profiles:
            // [a,b]", and with none nothing is deleted, giving "Propagating 0 active profiles:
            // []".
            message.deleteCharAt(message.length() - 1);
        }
        return message.append("]").toString();
    }

}
