package com.galdalor.portal.foundation.extensionapi.event.handler;

/**
 * Thrown by an {@link EventHandler} when handling an event fails. Unchecked, so that handlers can wrap the checked
 * exceptions of the work they do.
 */
public class EventHandlerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EventHandlerException(String message) {
        super(message);
    }

    /**
     * With only a cause, Throwable takes the message from cause.toString().
     */
    public EventHandlerException(Throwable cause) {
        super(cause);
    }

    public EventHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
