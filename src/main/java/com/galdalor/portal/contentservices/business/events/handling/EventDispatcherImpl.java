/*
 * Routes a content event to each handler the registry returns for the event's runtime class, in
 * the order of that collection. Handlers that ask for synchronous processing run on the caller's
 * thread, so an EventHandlerException from one propagates and ends the loop. The others are
 * wrapped in a Runnable and handed to the TaskExecutor bean qualified eventTaskExecutor, where
 * failures are only logged.
 */
package com.galdalor.portal.contentservices.business.events.handling;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentEvent;
import com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandler;
import com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.contentservices.extensionapi.event.logging.LogEvents;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link EventDispatcher}.
 */
@Component("eventDispatcher")
public class EventDispatcherImpl implements EventDispatcher {
    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.PS
            .logger(EventDispatcherImpl.class);

    /**
     * Instance of {@link EventHandlerRegistry} that allows this dispatcher to lookup {@link EventHandler}'s that have
     * subscribed at particular events.
     */
    private final transient EventHandlerRegistry eventHandlerRegistry;

    /**
     * Used for executing events asynchronously.
     */
    private final transient TaskExecutor taskExecutor;

    /**
     * Constructor.
     * 
     * @param pEventHandlerRegistry
     *            Used to look-up registered event handlers for content events.
     * @param pTaskExecutor
     *            Used for executing events asynchronously.
     */
    @Autowired
    public EventDispatcherImpl(final EventHandlerRegistry pEventHandlerRegistry,
            final @Qualifier("eventTaskExecutor") TaskExecutor pTaskExecutor) {
        eventHandlerRegistry = pEventHandlerRegistry;
        taskExecutor = pTaskExecutor;
    }

    @Override
    public void dispatchEvent(final ContentEvent contentEvent) throws EventHandlerException {
        LOGGER.debug("dispatchEvent({})", contentEvent);
        // Keyed on the runtime class, so the lookup matches the event's own class and not a
        // superclass; when nothing is registered the registry returns an empty list and the loop
        // does nothing.
        final Collection<EventHandler> eventHandlersForEvent = eventHandlerRegistry
                .getEventHandlers(contentEvent.getClass());
        for (final EventHandler eventHandler : eventHandlersForEvent) {
            if (eventHandler.isSynchronousEventProcessing()) {
                LOGGER.debug("Dispatching event synchronously to {}", eventHandler);
                // A failure here leaves later handlers in the list undispatched, asynchronous ones
                // included.
                eventHandler.handleEvent(contentEvent);
            } else {
                LOGGER.debug("Dispatching event asynchronously to {}", eventHandler);
                // Hands the task over without waiting for it here; depending on the executor it
                // may run on another thread, which then reads the same event instance.
                asynchronousDispatchEvent(contentEvent, eventHandler);
            }
        }
    }

    private void asynchronousDispatchEvent(final ContentEvent event, final EventHandler eventHandler) {
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    eventHandler.handleEvent(event);
                } catch (final EventHandlerException e) {
                    // Only the handler, the event and the exception message are logged, and the
                    // caller of dispatchEvent does not see the failure.
                    LOGGER.error(LogEvents.ERROR.ASYNCRONOUS_EVENT_PROCESSING_FAILED, eventHandler, event, e
                            .getMessage());
                }
            }
        };
        taskExecutor.execute(command);
    }
}
