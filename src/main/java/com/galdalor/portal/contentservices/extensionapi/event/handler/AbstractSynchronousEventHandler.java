package com.galdalor.portal.contentservices.extensionapi.event.handler;

import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentEvent;

/**
 * This class serves as a base class for event handlers that want to process events in synchronous mode.<br><br>
 * 
 * As a synchronous processed event, the concrete registered event handlers that extends from 
 * this class, MUST implement a handleEvent method that serves as a callback to which events are dispatched. To read
 * about:
 * 
 * <p><ul>
 * 		<li>Asynchronous event handler processing see: AbstractAsynchronousEventHandler</li>
 * </ul></p>
 */
public abstract class AbstractSynchronousEventHandler extends AbstractEventHandler {
	
	/**
	 * The constructor of a synchronous event handler serves to bind an event handler with a related event class.
	 * 
	 * @param eventClass
	 * 			the event class to which an event handler is related with
	 */
	protected AbstractSynchronousEventHandler(Class<? extends ContentEvent> eventClass) {
		// With a single class argument this constructor is picked over the varargs one, and the
		// set starts with one entry.
		super(eventClass);
	}
	
	/**
	 * The constructor of a synchronous event handler serves to bind an event handler with related event classes.
	 * 
	 * @param eventClasses
	 * 			the event classes to which an event handler is related with
	 */
	protected AbstractSynchronousEventHandler(Class<? extends ContentEvent>... eventClasses) {
		// Duplicate event classes collapse into one entry, since the base class stores them in a
		// set.
		super(eventClasses);
	}
	
	/* (non-Javadoc)
	 * @see com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandler#isSynchronousEventProcessing()
	 */
	@Override
	public final boolean isSynchronousEventProcessing() {
		// Final, so a subclass can never switch to asynchronous mode; synchronous processing is
		// fixed by choosing this base class.
		return true;
	}
	
}
