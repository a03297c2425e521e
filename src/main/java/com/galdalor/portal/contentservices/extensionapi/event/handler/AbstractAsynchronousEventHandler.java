package com.galdalor.portal.contentservices.extensionapi.event.handler;

import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentEvent;

/**
 * This class serves as a base class for event handlers that want to process events in asynchronous mode.<br><br>
 * 
 * The concrete registered event handlers that extends from this class, MUST implement a handleEvent method that
 * serves as a callback to which events are dispatched. To read about:
 * 
 * <p><ul>
 * 		<li>Synchronous event handler processing see: AbstractSynchronousEventHandler</li>
 * </ul></p>
 */
public abstract class AbstractAsynchronousEventHandler extends AbstractEventHandler {
	
	/**
	 * The constructor of an Asynchronous event handler serves to bind an event handler with a related event class.
	 * 
	 * @param eventClass
	 * 			the event class to which an event handler is related with
	 */
	protected AbstractAsynchronousEventHandler(Class<? extends ContentEvent> eventClass) {
		// With a single class argument this constructor is picked over the varargs one, and the
		// set starts with one entry.
		super(eventClass);
	}
	
	/**
	 * The constructor of an Asynchronous event handler serves to bind an event handler with related event classes.
	 * 
	 * @param eventClasses
	 * 			the event classes to which an event handler is related with
	 */
	protected AbstractAsynchronousEventHandler(Class<? extends ContentEvent>... eventClasses) {
		// Duplicate event classes collapse into one entry, since the base class stores them in a
		// set.
		super(eventClasses);
	}
	
	/* (non-Javadoc)
	 * @see com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandler#isSynchronousEventProcessing()
	 */
	@Override
	public final boolean isSynchronousEventProcessing() {
		// Final, so a subclass can never switch to synchronous mode; asynchronous processing is
		// fixed by choosing this base class.
		return false;
	}
	
}
