package com.galdalor.portal.foundation.integration.remoting;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import java.io.Serializable;

import org.springframework.security.core.Authentication;

/**
 *
 * class to encapsulate an event and the autentication information
 *
 */

public class EventWrapper implements Serializable {

    /**
     * The authentication is kept beside the event so that both are serialized together.
     */
    private final Event event;
    private final Authentication authentication;


    /**
     * constructor
     * @param pEvent event
     * @param pAuthentication authentication
     */
    public EventWrapper(final Event pEvent, final Authentication pAuthentication){
        // Both references are stored as given. Nothing checks them, so either may be null.
        this.event = pEvent;
        this.authentication = pAuthentication;
    }

    /**
     *
     * @return Event
     */
    public Event getEvent() {
        return event;
    }

    /**
     *
     * @return authentication
     */
    public Authentication getAuthentication() {
        return authentication;
    }
}
