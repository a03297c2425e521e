package com.galdalor.portal.foundation.business.events.handling;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandler;

import java.util.Collection;

/**
 * Contract for EventHandler registry where users can register their own EventHandler implementations to be invoked
 * when an application broadcasts a certain event.
 */
public interface EventHandlerRegistry
{

    /**
     * This method adds the given EventHandler to the background registry.
     *
     * @param eventHandler eventHandler.
     */
    void register(EventHandler eventHandler);

    /**
     * Registers a collection of EventHandlers to the background registry.
     *
     * @param eventHandlers eventHandlers.
     */
    void register(Collection<EventHandler> eventHandlers);

    /**
     * Returns a collection of EventHandlers which are listening to the given event type.
     *
     * @param eventClass is the event class of which the event handlers are to be found.
     * @return event handlers.
     */
    Collection<EventHandler> getEventHandlers(Class<? extends Event> eventClass);

}
