package com.galdalor.portal.foundation.business.events.handling;

import com.galdalor.portal.foundation.business.events.impl.permission.AfterPermissionVerifiedEvent;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.AbstractSynchronousEventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

/**
 * Helper class for implementing a PortalEventHandler that should handle
 * AfterPermissionVerifiedEvent. All EventHandler implementations should
 * preferably extend this class to minimize dependency on API
 * implementation.
 */
public abstract class AfterPermissionVerifiedEventHandler extends AbstractSynchronousEventHandler
{
    /**
     * Default constructor.
     */
    @SuppressWarnings("unchecked")
    protected AfterPermissionVerifiedEventHandler()
    {
        // Subscribes this handler to AfterPermissionVerifiedEvent only, so the dispatcher passes
        // it only events whose simple class name matches that type.
        super(AfterPermissionVerifiedEvent.class);
    }

    /**
     * Constructor with subscribed event class.
     *
     * @param eventClass is the class of subscribed AfterPermissionVerifiedEvent instance.
     *
     */
    private AfterPermissionVerifiedEventHandler(Class<? extends Event> eventClass)
    {
        // Both private constructors ignore their argument and fall back to the single fixed
        // subscription, so subclasses cannot widen the event types this handler receives.
        this();
    }

    /**
     * Constructor with multiple subscribed event classes.
     *
     * @param eventClasses is an array of subscribed AfterPermissionVerifiedEvent types.
     *
     */
    private AfterPermissionVerifiedEventHandler(Class<? extends Event>... eventClasses)
    {
        this();
    }


    /**
     * Abstract event handling delegation method.
     * 
     * @param event is AfterPermissionVerifiedEvent instance.
     * @throws EventHandlerException when something fails during event handling.
     */
    protected abstract void onAfterPermissionVerifiedEvent(AfterPermissionVerifiedEvent event) throws EventHandlerException;


    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleEvent(Event event) throws EventHandlerException
    {
        // The cast relies on the registry having routed only AfterPermissionVerifiedEvent
        // instances here; any other event type would fail with a ClassCastException.
        onAfterPermissionVerifiedEvent((AfterPermissionVerifiedEvent) event);
    }

}
