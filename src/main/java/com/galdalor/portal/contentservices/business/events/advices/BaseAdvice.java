/*
 * Abstract base that holds the EventDispatcher, autowired by Spring into the field, so subclasses
 * can dispatch content events through it.
 */
package com.galdalor.portal.contentservices.business.events.advices;

import com.galdalor.portal.contentservices.business.events.handling.EventDispatcher;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * ContentService aware service that can dispatch content events.
 */
public abstract class BaseAdvice {
    /**
     * EventDispatcher.
     */
    @Autowired
    private EventDispatcher eventDispatcher;

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Replaces the autowired dispatcher; getEventDispatcher returns whatever was set last.
     */
    public void setEventDispatcher(final EventDispatcher pEventDispatcher) {
        eventDispatcher = pEventDispatcher;
    }
}
