package com.galdalor.portal.foundation.extensionapi.event.handler;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

/**
 * A convenience abstract {@link EventHandler} implementation with defaults for synchronous related methods. Meant to be
 * used for implementing an {@link EventHandler} which triggers asynchronous event processing.
 * 
 * @see AbstractEventHandler
 */
public abstract class AbstractAsynchronousEventHandler extends AbstractEventHandler {

    /**
     * Creates a new {@link AbstractAsynchronousEventHandler} for supporting events of type as defined by
     * <code>eventClass</code>.
     * 
     * @param eventClass event class to add support for.
     */
    protected AbstractAsynchronousEventHandler(Class<? extends Event> eventClass) {
        super(eventClass);
    }

    /**
     * Creates a new {@link AbstractAsynchronousEventHandler} for supporting events of types as defined by
     * <code>eventClasses</code>.
     * 
     * @param eventClasses events class to add support for.
     */
    protected AbstractAsynchronousEventHandler(Class<? extends Event>... eventClasses) {
        // A call with one class argument resolves to the single-class constructor, because Java
        // prefers it over this varargs form.
        super(eventClasses);
    }

    /**
     * {@inheritDoc} <br />
     * <br />
     * <b>This method is final and always returns <code>false</code> because processing triggered by this {@link EventHandler}
     * must occur asynchronously.</b> 
     */
    @Override
    public final boolean isSynchronousEventProcessing() {
        // Final so subclasses cannot switch to synchronous mode; per EventHandler, false means
        // handling runs in a new transaction after the triggering action completes.
        return false;
    }

}
