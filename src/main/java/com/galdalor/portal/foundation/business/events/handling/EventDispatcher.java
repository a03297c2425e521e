package com.galdalor.portal.foundation.business.events.handling;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

/**
 * Handles the dispatching of events to event handlers which are registered as listeners to the event type.
 */
public interface EventDispatcher
{
    /**
     * This method dispatches the given event to the all the event handlers which
     * are registered as listeners to the given event type.
     *
     * @param event event.
     * @throws EventHandlerException exception
     */
    void dispatchEvent(Event event) throws EventHandlerException;

}
