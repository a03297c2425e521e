package com.galdalor.portal.foundation.business.events.handling;

import com.galdalor.portal.foundation.business.events.impl.permission.AfterPermissionVerifiedEvent;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractSynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

/**
 * Abstract implementation of
 * {@link com.galdalor.portal.foundation.extensionapi.event.handler.EventHandler}
 * which subscribes to
 * {@link com.galdalor.portal.foundation.business.events.impl.permission.AfterPermissionVerifiedEvent}
 * instances and processes them synchronously.
 */
public abstract class AfterPermissionVerifiedEventHandler extends AbstractSynchronousEventHandler {

    /**
     * Creates a new {@link AfterPermissionVerifiedEventHandler} instance which registers
     * itself
     * for {@link com.galdalor.portal.foundation.business.events.impl.permission.AfterPermissionVerifiedEvent}
     * instances only.
     */
    protected AfterPermissionVerifiedEventHandler() {
        // Fixes the subscription to AfterPermissionVerifiedEvent so the cast in handleEvent always
        // matches what the registry routes here.
        super(AfterPermissionVerifiedEvent.class);
    }

    // The given event class is ignored; this handler only subscribes to AfterPermissionVerifiedEvent.
    private AfterPermissionVerifiedEventHandler(final Class<? extends Event> eventClass) {
        // Private and delegating to the no-argument constructor, so a subclass cannot subscribe to
        // other event classes.
        this();
    }

    // The given event classes are ignored; this handler only subscribes to AfterPermissionVerifiedEvent.
    private AfterPermissionVerifiedEventHandler(final Class<? extends Event>... eventClasses) {
        this();
    }

    /**
     * @see AbstractSynchronousEventHandler#handleEvent(com.galdalor.portal.foundation.extensionapi.event.domain.Event)
     */
    @Override
    public final void handleEvent(final Event event) throws EventHandlerException {
        // The cast is guarded only by the subscription; since the registry keys by simple class
        // name, another event class with the same simple name would fail here with a
        // ClassCastException.
        this.onAfterPermissionVerifiedEvent((AfterPermissionVerifiedEvent) event);
    }

    /**
     * The abstract method which should be implemented in order to perform the {@link AfterPermissionVerifiedEvent}
     * processing logic.
     *
     * @param event
     *     a {@link AfterPermissionVerifiedEvent} instance
     * @throws EventHandlerException
     *     in case of an exception during processing of the event
     */
    protected abstract void onAfterPermissionVerifiedEvent(AfterPermissionVerifiedEvent event)
        throws EventHandlerException;
}
