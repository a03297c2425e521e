/*
 * Keeps, for each event class simple name, a sorted list of EventHandler beans and rebuilds it on
 * every Spring context refresh. On refresh it empties the map, pushes the main context's active
 * profiles into each ConfigurableApplicationContext bean and refreshes those, then registers
 * handlers from the main context, AuditingEventHandler beans from an optional "auditingContext"
 * bean, and handlers from an optional XML context on the classpath. setApplicationContext must run
 * before the first refresh event, because internal registration reads that field. getEventHandlers
 * hands out the stored lists, which later register calls keep changing.
 */
package com.galdalor.portal.foundation.business.events.handling;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.auditing.impl.AuditingEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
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
 * This is the registry for the handlers that implement the {@link EventHandler}
 * interface. These handlers can be registered via a spring configuration file
 * in the classpath. If this is found, then the registry will be initialized
 * with the events detected in it.
 * <p>
 * This registry also registers the {@link AuditingEventHandler} beans if an
 * auditing context is present.
 * <p>
 * The process of registering will take place upon refresh of the
 * Portal application context.
 */
@Component
public class EventHandlerRegistryImpl implements EventHandlerRegistry,
    ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    @SuppressWarnings("PMD")
    private static final StrictLogger LOGGER =
            LoggerFactory.PS.logger(EventHandlerRegistryImpl.class);
    /**
     * Classpath resource name looked up on each refresh; when it is absent, no external handlers
     * are registered.
     */
    private static final String APPLICATION_CONTEXT_NAME = "backbase-custom-eventhandlers-config.xml";

    /**
     * Keyed by getSimpleName, so event classes with the same simple name in different packages
     * share one handler list.
     */
    private final transient Map<String, List<EventHandler>> registry = new HashMap<>();
    private transient ApplicationContext applicationContext = null;
    /**
     * Assigned only when a load succeeds; an absent resource or a failed load leaves whatever an
     * earlier refresh stored here.
     */
    private transient AbstractXmlApplicationContext externalApplicationContext = null;

    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        LOGGER.info("Detected context refresh");
        initializeRegistry();
        refreshSubContexts(event);
        registerInternalEventHandlers();
        registerExternalEventHandlers();
    }

    @Override
    public void register(final EventHandler eventHandler) {
        LOGGER.debug("register({})", eventHandler.getClass().getSimpleName());
        // A handler is added once under each event class it reports, so one handler can sit in
        // several lists; nothing checks whether it is already present.
        for (final Class<? extends Event> eventClass : eventHandler
                .getSupportedEventClasses()) {
            final String eventName = eventClass.getSimpleName();
            List<EventHandler> eventHandlersForEvent = registry.get(eventName);
            if (eventHandlersForEvent == null) {
                eventHandlersForEvent = new ArrayList<EventHandler>();
                registry.put(eventName, eventHandlersForEvent);
            }
            eventHandlersForEvent.add(eventHandler);
            // Re-sorting after each add keeps the list in EventHandler's natural ordering, which
            // is the order the dispatcher walks it in.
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
    public Collection<EventHandler> getEventHandlers(final Class<? extends Event> eventClass) {
        final String eventName = eventClass.getSimpleName();
        LOGGER.debug("getEventHandlers({})", eventName);
        // The stored list itself is returned, not a copy; for an unknown name a fresh empty list
        // is returned and not stored, so the map does not grow from lookups.
        List<EventHandler> eventHandlersForEvent = registry.get(eventName);
        if (eventHandlersForEvent == null) {
            LOGGER.debug("No EventHandlers found for event named: " + eventName);
            eventHandlersForEvent = new ArrayList<EventHandler>(0);
        }
        return eventHandlersForEvent;
    }

    private void initializeRegistry() {
        LOGGER.debug("initializeRegistry(): disposing {} beans", registry.size());
        registry.clear();
    }

    /**
     * Uses the thread's context class loader to find the resource. A BeansException while loading
     * the XML is logged at info and swallowed, so a broken custom file only drops the external
     * handlers.
     */
    private void initializeExternalApplicationContext() {
        LOGGER.debug("initializeExternalApplicationContext()");
        URL configLocationUrl =
                Thread.currentThread().getContextClassLoader().getResource(APPLICATION_CONTEXT_NAME);
        if(configLocationUrl == null) {
            LOGGER.info("No custom EventHandler context could be found.");
        } else {
            final String configLocation = configLocationUrl.toExternalForm();
            try {
                externalApplicationContext = new FileSystemXmlApplicationContext(configLocation);
                LOGGER.info("Succesfully registered custom EventHandler application context from path: " + configLocation);
            } catch (BeansException be) {
                LOGGER.info("Error initializing context from path: " + configLocation, be);
            }
        }
    }

    /**
     * A missing "auditingContext" bean is read as auditing being disabled and yields an empty set.
     * When the bean exists, every AuditingEventHandler bean in it is collected; the set drops
     * handlers that are equal to each other.
     */
    private Set<AuditingEventHandler> getAuditingEventHandlers() {
        Set<AuditingEventHandler> eventHandlers = new HashSet<AuditingEventHandler>();
        try {
            ApplicationContext auditingContext =
                    (ApplicationContext) applicationContext.getBean("auditingContext");
            final Map<String, AuditingEventHandler> auditEventHandlerMap =
                    auditingContext.getBeansOfType(AuditingEventHandler.class);
            if (auditEventHandlerMap.size() > 0) {
                LOGGER.info("Auditing event handlers found");
                eventHandlers.addAll(auditEventHandlerMap.values());
            } else {
                LOGGER.info("Auditing enabled, but no handlers found");
            }
        } catch (NoSuchBeanDefinitionException e) {
            LOGGER.info("Auditing disabled");
        }
        return eventHandlers;
    }

    /** {@inheritDoc} */
    public void setApplicationContext(final ApplicationContext pApplicationContext) {
        applicationContext = pApplicationContext;
    }

    private void registerInternalEventHandlers() {
        // Only handlers defined in the main context are found here; auditing handlers live in
        // their own context and are fetched separately below.
        final Map<String, EventHandler> internalEventHandlers =
                getEventHandlersFromContext(applicationContext);
        register(internalEventHandlers.values());
        LOGGER.info("Number of registered internal EventHandlers: " + internalEventHandlers.size());
        final Set<AuditingEventHandler> auditingEventHandlers = getAuditingEventHandlers();

        if (auditingEventHandlers.size() > 0) {
            for (final AuditingEventHandler handler : auditingEventHandlers) {
                register(handler);
            }
            LOGGER.info("Registered AuditingEventHandlers: " + auditingEventHandlers.size());
        }
    }

    private void registerExternalEventHandlers() {
        initializeExternalApplicationContext();

        // Stays null when no custom context has ever loaded, in which case this step registers
        // nothing.
        if (externalApplicationContext != null) {
            final Map<String, EventHandler> customEventHandlers =
                    getEventHandlersFromContext(externalApplicationContext);
            register(customEventHandlers.values());

            LOGGER.info("Number of registered external EventHandlers: " + customEventHandlers.size());
        }
    }

    private Map<String, EventHandler> getEventHandlersFromContext(final ApplicationContext context) {

        // getBeansOfType looks only at this context's own bean definitions, not at those of a
        // parent context.
        return context.getBeansOfType(EventHandler.class);
    }

    private void refreshSubContexts(final ContextRefreshedEvent event) {
        LOGGER.info("Propagating profiles to subcontexts");
        final ApplicationContext mainContext = event.getApplicationContext();

        // Only a configurable context exposes its environment; any other context skips profile
        // propagation entirely.
        if (mainContext instanceof ConfigurableApplicationContext) {
            final ConfigurableEnvironment environment =
                    ((ConfigurableApplicationContext) mainContext).getEnvironment();
            final String[] mainProfiles = environment.getActiveProfiles();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(formatMessage(mainProfiles));
            }
            // Every ConfigurableApplicationContext declared as a bean in the main context is
            // treated as a sub-context and will be refreshed.
            final Map<String, ConfigurableApplicationContext> subContexts =
                    mainContext.getBeansOfType(ConfigurableApplicationContext.class);

            for (final Map.Entry<String, ConfigurableApplicationContext> subContext : subContexts.entrySet()) {
                setProfiles(mainProfiles, subContext.getKey(), subContext.getValue());
            }
        }
    }

    private void setProfiles(final String[] profiles, final String contextName,
            final ConfigurableApplicationContext context) {
        LOGGER.info("Setting profiles in context bean [{}]", contextName);
        // addActiveProfile adds to the profiles the sub-context already has rather than replacing
        // them.
        for (final String profile : profiles) {
            context.getEnvironment().addActiveProfile(profile);
        }
        // Refreshing reloads the sub-context's bean definitions so that beans tied to the added
        // profiles are created; this happens on every main context refresh.
        context.refresh();
    }

    /**
     * Builds the log text, e.g. {"dev","db"} gives "Propagating 2 active profiles: [dev,db]" and
     * an empty array gives "Propagating 0 active profiles: []".
     */
    private String formatMessage(final String[] profileNames) {
        final StringBuilder message =
                new StringBuilder("Propagating ").append(profileNames.length).append(" active profiles: [");
        for (final String name : profileNames) {
            message.append(name).append(",");
        }
        // Removes the trailing comma; the guard keeps the "[" from being deleted when no names
        // were appended.
        if (profileNames.length > 0) {
            message.deleteCharAt(message.length() - 1);
        }

        return message.append("]").toString();
    }

}
