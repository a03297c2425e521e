package com.galdalor.portal.foundation.integration.remoting;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import java.util.Collection;

/**
 * Interface for the remote event gateway. It is used to dispatch events to
 * other systems and register event handlers for these events.
 */
public interface RemoteEventGateway {

    /**
     * Publishes an event to remote event handlers.
     *
     * @param pEvent the event do dispatch.
     */
    void dispatchEvent(Event pEvent);

    /**
     * Registers an event handler eligible for remote events.
     *
     * @param pRemoteEventHandler the event handler.
     */
    void register(RemoteEventHandler pRemoteEventHandler);

    /**
     * Registers a set of event handlers eligible for remote events.
     *
     * @param eventHandlers the set of event handlers.
     */
    void register(Collection<RemoteEventHandler> eventHandlers);

    /**
     * Unregisters an event handler previously registered.
     *
     * @param pRemoteEventHandler the event handler.
     */
    void unregister(RemoteEventHandler pRemoteEventHandler);

    /**
     * @return the number of registered event handlers.
     */
    int numberOfRegisteredRemoteEventHandlers();

}
