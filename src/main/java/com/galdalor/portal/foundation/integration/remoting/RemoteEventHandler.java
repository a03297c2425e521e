package com.galdalor.portal.foundation.integration.remoting;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

/**
 * EventHandler that must be implemented to handle remote events.
 *
 */
public interface RemoteEventHandler extends EventHandler {

    /**
     * Method called by a RemoteEventGateway when an event received from a remote member.
     *
     * @param pEvent the event.
     * @throws EventHandlerException if any error occurs processing the event handler.
     */
    void handleRemoteEvent(Event pEvent) throws EventHandlerException;
}
