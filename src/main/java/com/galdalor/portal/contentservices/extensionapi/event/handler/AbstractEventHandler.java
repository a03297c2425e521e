package com.galdalor.portal.contentservices.extensionapi.event.handler;

import com.galdalor.portal.contentservices.extensionapi.event.domain.ContentEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class serves as a base class for event handlers.
 * 
 * @see AbstractSynchronousEventHandler
 * @see AbstractAsynchronousEventHandler
 */
public abstract class AbstractEventHandler implements EventHandler {
	
	/**
	 * Holds the subscribed event classes; the same mutable instance is returned to callers, so
	 * changes made through the getter affect this handler.
	 */
	private final Set<Class<? extends ContentEvent>> supportedEventClasses;
	
	/**
	 * The constructor of an event handler serves to bind an event handler with a related event class.
	 * 
	 * @param eventClass
	 * 			the event class to which an event handler is related with
	 */
	public AbstractEventHandler(Class<? extends ContentEvent> eventClass) {
		supportedEventClasses = createSetInstance(1);
		supportedEventClasses.add(eventClass);
	}
	
	/**
	 * The constructor of an event handler serves to bind an event handler with related event classes.
	 * 
	 * @param eventClasses
	 * 			the event classes to which an event handler is related with
	 */
	public AbstractEventHandler(Class<? extends ContentEvent>... eventClasses) {
		// Initial capacity only sizes the set; it grows as needed, so this is not a limit.
		supportedEventClasses = createSetInstance(eventClasses.length);
		// Duplicates are dropped by the set; an empty array gives an empty set, so the handler
		// subscribes to nothing.
		Collections.addAll(supportedEventClasses, eventClasses);
	}
	
	/* (non-Javadoc)
	 * @see com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandler#getSupportedEventClasses()
	 */
	@Override
	public final Set<Class<? extends ContentEvent>> getSupportedEventClasses() {
		return supportedEventClasses;
	}
	
	/* (non-Javadoc)
	 * @see com.galdalor.portal.contentservices.extensionapi.event.handler.EventHandler#getPriority()
	 */
	@Override
	public int getPriority() {
		// Default priority; override to move this handler earlier (lower value) or later (higher
		// value).
		return 0;
	}
	
	private Set<Class<? extends ContentEvent>> createSetInstance(int size) {
		return new HashSet<Class<? extends ContentEvent>>(size);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(EventHandler eventHandler) {
		// Lower priority sorts first, so with the default of 0 a handler with -5 comes before one
		// with 10; the priorities are compared directly, not subtracted, so extreme values cannot
		// overflow.
		if (getPriority() < eventHandler.getPriority()) {
			return -1;
		} else if (getPriority() == eventHandler.getPriority()) {
			// Equal priority returns 0, so handlers that share a priority are not ordered among
			// themselves.
			return 0;
		} else {
			return 1;
		}
	}
	
}
