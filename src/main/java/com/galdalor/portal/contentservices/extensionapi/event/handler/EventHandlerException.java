package com.galdalor.portal.contentservices.extensionapi.event.handler;

/**
 * Thrown by an {@link EventHandler} when a content event could not be handled. Unchecked, so it
 * reaches the caller of a synchronous dispatch.
 */
public class EventHandlerException extends RuntimeException {

    /**
     * No constructor takes a message or cause, so every instance has a null message.
     */
    private static final long serialVersionUID = 1L;
}
