package com.galdalor.portal.foundation.extensionapi.event.handler;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import java.util.Set;

/**
 * Defines a handler to handle incoming {@link Event}. </br></br>Implementations of this interface must define or state
 * if processing of triggered {@link Event} will occur synchronously or asynchronously.</br></br> Implementer's
 * conventional name is [optional prefix][event class name e.g. UserLogin][Event Handler]. Example:
 * UserLoginEventHandler.
 */
public interface EventHandler extends Comparable<EventHandler> {
    /**
     * Gets all {@link Event} classes supported by this <code>EventHandler</code>.
     * 
     * @return event classes supported by this handler.
     */
    Set<Class<? extends Event>> getSupportedEventClasses();

    /**
     * Handles an incoming {@link Event}.
     * 
     * @param event to be handled.
     * @throws EventHandlerException if there was an error while handling the event.
     */
    void handleEvent(Event event) throws EventHandlerException;

    /**
     * Gets priority of this {@link EventHandler}. In case two ore more <code>EventHandler</code> implementations
     * serving the same events are available at runtime each of these will receive notification in a sequential way.
     * Priority defines order of processing and the order of transactions. The higher the priority is (lowest number) the
     * earliest an {@link EventHandler} will handle for the same event. </br></br> <b>If two instances of
     * <code>EventHandler</code> implementations have the same priority the order of processing is undefined.</b>.
     * 
     * @return priority
     */
    int getPriority();

    /**
     * Gets whether event processing occurs in the same TX of processing of the original domain action (create, delete,
     * update) or not. <br>
     * Whenever {@link #isSynchronousEventProcessing()} returns <code>true</code> the execution of the handling of the
     * event will happen in the same TX of the processing of the original action which triggered the {@link Event}.</br>
     * </br>
     * Whenever {@link #isSynchronousEventProcessing()} returns <code>false</code> the execution of the handling of the
     * event will happen in a new TX when the original action which triggered the event has completed.
     * 
     * @return <code>true</code> if TX context is preserved, <code>false</code> otherwise.
     */
    boolean isSynchronousEventProcessing();
}
