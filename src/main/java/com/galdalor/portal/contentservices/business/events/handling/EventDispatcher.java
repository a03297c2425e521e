package com.galdalor.portal.contentservices.business.events.handling;

import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentEvent;
import com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandlerException;

/**
 * Interface which allows dispatching events to their correct handlers.
 */
public interface EventDispatcher {
    /**
     * Dispatch an event to its handlers.
     * 
     * @param contentEvent
     *            The {@link ContentEvent} which must be dispatched.
     * @throws EventHandlerException
     *             Thrown when dispatching of the event failed
     */
    void dispatchEvent(ContentEvent contentEvent) throws EventHandlerException;

}
