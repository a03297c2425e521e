/*
 * Routes an event to every handler the registry returns for the event's runtime class, in the
 * order the registry gives them. Handlers that report synchronous processing run on the caller's
 * thread inside dispatchEvent, so their EventHandlerException reaches the caller. The other
 * handlers are wrapped in a Runnable and handed to the task executor qualified as
 * eventTaskExecutor, where failures are only logged.
 */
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

@Component("eventDispatcher")
public class EventDispatcherImpl implements EventDispatcher {

    private final transient EventHandlerRegistry eventHandlerRegistry;

    private final transient TaskExecutor taskExecutor;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(EventDispatcherImpl.class);

    @Autowired
    public EventDispatcherImpl(final EventHandlerRegistry pEventHandlerRegistry,
                               @Qualifier(value = "eventTaskExecutor") final TaskExecutor pTaskExecutor) {
        this.eventHandlerRegistry = pEventHandlerRegistry;
        this.taskExecutor = pTaskExecutor;
    }

    @Override
    public void dispatchEvent(final Event event) throws EventHandlerException {
        // Lookup uses event.getClass(). With the registry shown here, which keys by simple class
        // name, a handler registered only for a superclass does not receive subclass events.
        Collection<EventHandler> eventHandlersForEvent =
                        this.eventHandlerRegistry.getEventHandlers(event.getClass());
        for (EventHandler eventHandler : eventHandlersForEvent) {
            if (eventHandler.isSynchronousEventProcessing()) {
                LOGGER.debug("Dispatching event synchronously to {}", eventHandler);
                // A thrown EventHandlerException leaves the loop at once, so handlers later in the
                // list, including asynchronous ones, do not receive the event.
                eventHandler.handleEvent(event);
            } else {
                // put the event on the processing queue
                LOGGER.debug("Dispatching event asynchronously to {}", eventHandler);
                this.asynchronousDispatchEvent(event, eventHandler);
            }
        }
    }

    // put the event on the processing queue
    private void asynchronousDispatchEvent(final Event event, final EventHandler eventHandler) {
        // The Runnable captures the event and the handler, and when it runs depends on the
        // executor. Only EventHandlerException is caught and logged inside it; any other exception
        // is left to the executor.
        this.taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    eventHandler.handleEvent(event);
                } catch (EventHandlerException e) {
                    LOGGER.error(LogEvents.ERROR.ASYNCRONOUS_EVENT_PROCESSING_FAILED, eventHandler, event, e
                                    .getMessage());
                }
            }
        });
    }
}
