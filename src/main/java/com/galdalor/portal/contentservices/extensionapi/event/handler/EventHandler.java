package com.galdalor.portal.contentservices.extensionapi.event.handler;

import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentEvent;

import java.util.Set;

/**
 * Provides an interface to handle Content Services' domain events.<br><br>
 * 
 * AbstractAsynchronousEventHandler and AbstractSynchronousEventHandler are the 2 base implementations that must be extended by clients.
 * Clients MUST specify the communication type, and specify the event classes handled (see: getSupportedEventClasses).<br><br>
 * 
 * Multiple clients can handle the same event, handlers are ordered by their priority.
 * 
 * <p><ul>
 * 		<li>Asynchronous event handler processing see: AbstractAsynchronousEventHandler</li>
 * 		<li>Synchronous event handler processing see: AbstractSynchronousEventHandler</li>
 * </ul></p>
 */
public interface EventHandler extends Comparable<EventHandler> {
	
	/**
	 * Returns the set of event classes subscribed by the current event handler.
	 * 
	 * @return the set of event classes subscribed by the current event handler. 
	 */
	Set<Class<? extends ContentEvent>> getSupportedEventClasses();
	
	/**
	 * Callback executed for triggered events.
	 * 
	 * @param event
	 * 			the event
	 * 
	 * @throws EventHandlerException
	 * 			if the event could not be handled
	 */
	void handleEvent(ContentEvent event) throws EventHandlerException;
	
	/**
	 * Indicates the event handler priority; handlers with a lower value are ordered first.
	 * 
	 * @return the priority
	 */
	int getPriority();
	
	/**
	 * Returns whether the event handler is processed synchronously.
	 * 
	 * @return true for synchronous event processing, false otherwise.
	 */
	boolean isSynchronousEventProcessing();
	
}
