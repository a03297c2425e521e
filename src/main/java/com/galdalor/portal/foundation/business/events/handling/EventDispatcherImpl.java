package com.galdalor.portal.foundation.business.events.handling;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandler;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Frontend for dispatching events to EventHandler which are registered as
 * listening to the incoming event type.
 */
@Component("eventDispatcher")
public class EventDispatcherImpl implements EventDispatcher
{
    private final transient EventHandlerRegistry eventHandlerRegistry;
    private final transient TaskExecutor        taskExecutor;

    @SuppressWarnings("PMD")
    private static final StrictLogger           LOGGER =
        LoggerFactory.PS.logger(EventDispatcherImpl.class);

    /**
     * Constructor.
     *
     * @param pEventHandlerRegistry is a reference to the EventHandlerRegistry instance.
     * @param pTaskExecutor for asynchronous event dispatching.
     */
    @Autowired
    public EventDispatcherImpl(final EventHandlerRegistry pEventHandlerRegistry,
                               @Qualifier("eventTaskExecutor") final TaskExecutor pTaskExecutor)
    {
        eventHandlerRegistry = pEventHandlerRegistry;
        taskExecutor = pTaskExecutor;
    }

    /**
     * Dispatches the given event to all the event handlers which are registered to the event type.
     * <p>
     * Handlers that require synchronous processing are invoked directly,
     * all others are executed asynchronously.
     *
     * @param event is the Event that should be dispatched to listening EventHandlers.
     * @throws EventHandlerException when a synchronous event handler fails.
     */
    @Override
    public void dispatchEvent(final Event event) throws EventHandlerException
    {
        // Handlers are looked up by the event's runtime class, and an event type with no handlers
        // yields an empty collection, so the loop simply does nothing.
        final Collection<EventHandler> eventHandlersForEvent =
            eventHandlerRegistry.getEventHandlers(event.getClass());
        for (final EventHandler eventHandler : eventHandlersForEvent)
        {
            // Handlers run in the order the registry returns them; a synchronous handler that
            // throws stops the loop, so later handlers, including asynchronous ones, are never
            // dispatched.
            if (eventHandler.isSynchronousEventProcessing())
            {
                LOGGER.debug("Dispatching event synchronously to {}", eventHandler);
                eventHandler.handleEvent(event);
            }
            else
            {
                LOGGER.debug("Dispatching event asynchronously to {}", eventHandler);
                asynchronousDispatchEvent(event, eventHandler);
            }

        }
    }

    private void asynchronousDispatchEvent(final Event event, final EventHandler eventHandler)
    {
        // The handler runs on the "eventTaskExecutor" thread after this method has returned, so
        // the caller never sees its outcome.
        taskExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    eventHandler.handleEvent(event);
                }
                catch (final EventHandlerException e)
                {
                    // Failures are only logged here and never reach the caller; only
                    // EventHandlerException is caught, so a runtime exception escapes to the
                    // executor thread.
                    LOGGER.error(LogEvents.ERROR.ASYNCRONOUS_EVENT_PROCESSING_FAILED,
                                 eventHandler, event, e.getMessage());
                }
            }

        });
    }

}
