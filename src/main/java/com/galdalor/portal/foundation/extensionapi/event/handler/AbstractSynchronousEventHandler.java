package com.galdalor.portal.foundation.extensionapi.event.handler;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

/**
 * A convenience abstract {@link EventHandler} implementation with defaults for synchronous related methods. Meant to be
 * used for implementing an {@link EventHandler} which triggers event processing to occur synchronously.
 * 
 * @see AbstractEventHandler
 */
public abstract class AbstractSynchronousEventHandler extends AbstractEventHandler {

    /**
     * Creates a new {@link AbstractSynchronousEventHandler} for supporting events of type as defined by
     * <code>eventClass</code>.
     * 
     * @param eventClass event class to add support for.
     */
    protected AbstractSynchronousEventHandler(Class<? extends Event> eventClass) {
        super(eventClass);
    }

    /**
     * Creates a new {@link AbstractSynchronousEventHandler} for supporting events of types as defined by
     * <code>eventClasses</code>.
     * 
     * @param eventClasses events class to add support for.
     */
    protected AbstractSynchronousEventHandler(Class<? extends Event>... eventClasses) {
        // A call with one class argument resolves to the single-class constructor rather than this
        // varargs form.
        super(eventClasses);
    }

    /**
     * {@inheritDoc} <br />
     * <br />
     * <b>This method is final and always returns <code>true</code> because processing triggered by this {@link EventHandler}
     * must occur synchronously.</b>
     */
    @Override
    public final boolean isSynchronousEventProcessing() {
        // Final so subclasses cannot switch to asynchronous mode; per EventHandler, true means
        // handling runs inside the transaction of the triggering action, so its failure belongs to
        // that transaction.
        return true;
    }

}
