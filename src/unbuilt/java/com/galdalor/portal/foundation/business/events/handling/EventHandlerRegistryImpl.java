/*
 * Keeps a map from event class simple name to a sorted list of event handlers and answers lookups
 * for the dispatcher. The map is rebuilt on every ContextRefreshedEvent. First it is cleared. Then
 * the main context's active profiles are pushed into every sub-context bean, and those
 * sub-contexts are refreshed. Finally, handlers are collected from the main context, from an
 * optional auditing sub-context and from an optional XML context found on the class path.
 * setApplicationContext must have run before the first refresh event, because registration reads
 * the stored context.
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

@Component
public class EventHandlerRegistryImpl implements EventHandlerRegistry, ApplicationContextAware,
                ApplicationListener<ContextRefreshedEvent> {

    private static final StrictLogger LOGGER =
                    LoggerFactory.PS.logger(EventHandlerRegistryImpl.class);

    /**
     * Resource name looked up on the thread context class loader for the optional external handler
     * context.
     */
    private static final String APPLICATION_CONTEXT_NAME =
                    "backbase-custom-eventhandlers-config.xml";

    /**
     * The key is Class.getSimpleName(), so two event classes with the same simple name in
     * different packages share one list.
     */
    private final transient Map<String, List<EventHandler>> registry =
                    new HashMap<String, List<EventHandler>>();

    private transient ApplicationContext applicationContext = null;

    /**
     * Replaced when the external configuration loads on a refresh, and stays null if the resource
     * was never loaded.
     */
    private transient AbstractXmlApplicationContext externalApplicationContext = null;

    /**
     * On every {@link ContextRefreshedEvent} the registry is cleared, the active profiles are
     * propagated to the sub contexts and all event handlers are registered again.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        LOGGER.info("Detected context refresh");
        initializeRegistry();
        // Sub-contexts are refreshed before handlers are collected, so the auditing context read
        // below already carries the main profiles.
        refreshSubContexts(event);
        registerInternalEventHandlers();
        registerExternalEventHandlers();
    }

    @Override
    public void register(EventHandler eventHandler) {
        LOGGER.debug("register({})", eventHandler.getClass().getSimpleName());
        // A handler listing several event classes is added to each of their lists, and registering
        // the same handler twice adds it twice.
        for (Class<? extends Event> eventClass : eventHandler.getSupportedEventClasses()) {
            final String eventName = eventClass.getSimpleName();
            List<EventHandler> eventHandlersForEvent = this.registry.get(eventName);
            if (eventHandlersForEvent == null) {
                // No event handlers registered for this event name
                eventHandlersForEvent = new ArrayList<EventHandler>();
                this.registry.put(eventName, eventHandlersForEvent);
            }
            eventHandlersForEvent.add(eventHandler);
            // The list is re-sorted on each addition by the handlers' natural ordering, which
            // becomes the dispatcher's delivery order. The sort is stable, so handlers that
            // compare equal keep their registration order.
            Collections.sort(eventHandlersForEvent);
        }
    }

    @Override
    public void register(Collection<EventHandler> eventHandlers) {
        for (EventHandler eventHandler : eventHandlers) {
            this.register(eventHandler);
        }
    }

    @Override
    public Collection<EventHandler> getEventHandlers(Class<? extends Event> eventClass) {
        final String eventName = eventClass.getSimpleName();
        LOGGER.debug("getEventHandlers({})", eventName);
        List<EventHandler> eventHandlersForEvent = this.registry.get(eventName);
        if (eventHandlersForEvent == null) {
            LOGGER.debug("No EventHandlers found for event named: " + eventName);
            // A fresh empty list is returned for unknown names and is not stored in the map, so
            // callers never get null.
            eventHandlersForEvent = new ArrayList<EventHandler>(0);
        }
        return eventHandlersForEvent;
    }

    private void initializeRegistry() {
        LOGGER.debug("initializeRegistry(): disposing {} beans", registry.size());
        this.registry.clear();
    }

    private void initializeExternalApplicationContext() {
        LOGGER.debug("initializeExternalApplicationContext()");
        URL configLocationUrl =
                        Thread.currentThread().getContextClassLoader()
                                        .getResource(EventHandlerRegistryImpl.APPLICATION_CONTEXT_NAME);

        // A missing resource is not an error, and the external context field is left as it was.
        if (configLocationUrl == null) {
            // No custom EventHandler context was found.
            LOGGER.info("No custom EventHandler context could be found.");
        } else {
            String configLocation = configLocationUrl.toExternalForm();
            try {
                // On BeansException the failure is logged at info level and the field keeps its
                // earlier value, which is null on the first refresh.
                this.externalApplicationContext =
                                new FileSystemXmlApplicationContext(configLocation);
                LOGGER.info("Succesfully registered custom EventHandler application context from path: "
                                + configLocation);
            } catch (BeansException be) {
                LOGGER.info("Error initializing context from path: " + configLocation, be);
            }
        }
    }

    private Set<AuditingEventHandler> getAuditingEventHandlers() {
        Set<AuditingEventHandler> eventHandlers = new HashSet<AuditingEventHandler>();
        try {
            // try to get the auditing context, an empty set is returned if auditing is not used
            ApplicationContext auditingContext =
                            (ApplicationContext) this.applicationContext
                                            .getBean("auditingContext");
            // The bean named auditingContext must itself be an ApplicationContext, and its
            // AuditingEventHandler beans are gathered into a set.
            Map<String, AuditingEventHandler> auditEventHandlerMap =
                            auditingContext.getBeansOfType(AuditingEventHandler.class);
            if (auditEventHandlerMap.size() > 0) {
                LOGGER.info("Auditing event handlers found");
                eventHandlers.addAll(auditEventHandlerMap.values());
            } else {
                LOGGER.info("Auditing enabled, but no handlers found");
            }
        } catch (NoSuchBeanDefinitionException e) {
            // A missing auditingContext bean means auditing is off and yields an empty set; any
            // other exception propagates.
            LOGGER.info("Auditing disabled");
        }
        return eventHandlers;
    }

    @Override
    public void setApplicationContext(ApplicationContext pApplicationContext) {
        this.applicationContext = pApplicationContext;
    }

    private void registerInternalEventHandlers() {
        // register the internal eventhandlers
        Map<String, EventHandler> internalEventHandlers =
                        this.getEventHandlersFromContext(this.applicationContext);
        this.register(internalEventHandlers.values());
        LOGGER.info("Number of registered internal EventHandlers: " + internalEventHandlers.size());

        // Register optional AuditingEventHandler
        Set<AuditingEventHandler> auditingEventHandlers = this.getAuditingEventHandlers();
        // Auditing handlers are registered one by one after the internal ones; re-sorting decides
        // their final position in each list.
        if (auditingEventHandlers.size() > 0) {
            for (AuditingEventHandler handler : auditingEventHandlers) {
                this.register(handler);
            }
            LOGGER.info("Registered AuditingEventHandlers: " + auditingEventHandlers.size());
        }
    }

    private void registerExternalEventHandlers() {
        // register the external eventhandlers
        this.initializeExternalApplicationContext();
        // External handlers are registered last and only when an external context exists.
        if (this.externalApplicationContext != null) {
            Map<String, EventHandler> customEventHandlers =
                            this.getEventHandlersFromContext(this.externalApplicationContext);
            this.register(customEventHandlers.values());
            LOGGER.info("Number of registered external EventHandlers: "
                            + customEventHandlers.size());
        }
    }

    private Map<String, EventHandler> getEventHandlersFromContext(ApplicationContext context) {
        return context.getBeansOfType(EventHandler.class);
    }

    private void refreshSubContexts(ContextRefreshedEvent event){
        LOGGER.info("Propagating profiles to subcontexts");
        ApplicationContext mainContext = event.getApplicationContext();
        // Profiles are propagated only when the main context is configurable; otherwise no
        // sub-context is updated or refreshed.
        if ( mainContext instanceof ConfigurableApplicationContext ){
            ConfigurableEnvironment environment = ((ConfigurableApplicationContext) mainContext).getEnvironment();
            String[] mainProfiles = environment.getActiveProfiles();
            if ( LOGGER.isInfoEnabled() ){
                LOGGER.info(formatMessage(mainProfiles));
            }
            // Every bean of type ConfigurableApplicationContext in the main context is treated as
            // a sub-context.
            Map<String, ConfigurableApplicationContext> subContexts = mainContext.getBeansOfType(ConfigurableApplicationContext.class);
            for (Map.Entry<String, ConfigurableApplicationContext> subContext : subContexts.entrySet()){
                setProfiles(mainProfiles, subContext.getKey(), subContext.getValue());
            }
        }
    }

    private void setProfiles(String[] profiles, String contextName, ConfigurableApplicationContext context){
        LOGGER.info("Setting profiles in context bean [{}]", contextName);
        for (String profile : profiles){
            // Profiles are added to those the sub-context already has and none are removed; the
            // refresh that follows rebuilds the sub-context under the combined profiles.
            context.getEnvironment().addActiveProfile(profile);
        }
        context.refresh();
    }

    private String formatMessage(String[] profileNames){
        StringBuilder message = new StringBuilder("Propagating ").append(profileNames.length).append(" active profiles: [");
        for (String name : profileNames){
            message.append(name).append(",");
        }
        if ( profileNames.length > 0 ){
            // The trailing comma is dropped only when at least one name was appended. For example,
            // dev and test give "Propagating 2 active profiles: [dev,test]", and no profiles give
            // "Propagating 0 active profiles: []".
            message.deleteCharAt(message.length()-1);
        }
        return message.append("]").toString();
    }
}
