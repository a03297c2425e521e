package com.galdalor.portal.contentservices.business.events.handling;

import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentEvent;
import com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandler;

import java.util.Collection;

/**
 * Registry which maps all defined event handlers to their respective events.
 * An EventHandler can handle one or more events and an event can have zero or more EventHandlers.
 */
public interface EventHandlerRegistry {
    /**
     * Registers a single event handler.
     * 
     * @param eventHandler
     *            which must be registered
     */
    void register(EventHandler eventHandler);

    /**
     * Registers all event handlers.
     * 
     * @param eventHandlers
     *            Collection of event handlers which must be registered
     */
    void register(Collection<EventHandler> eventHandlers);

    /**
     * Returns the list of event handlers to be used for a specific event.
     * The list will be ordered according to the ordering by priority.
     * 
     * @param eventClass extending {@link ContentEvent}
     * @return list of event handlers for the specific event class
     */
    Collection<EventHandler> getEventHandlers(Class<? extends ContentEvent> eventClass);
}
