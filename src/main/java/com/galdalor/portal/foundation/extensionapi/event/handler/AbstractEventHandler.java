package com.galdalor.portal.foundation.extensionapi.event.handler;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A skeletal abstract class implementation of {@link EventHandler} which provides basic default implementations of
 * {@link #getSupportedEventClasses()} and {@link #getPriority()}.
 */
public abstract class AbstractEventHandler implements EventHandler {

    private final Set<Class<? extends Event>> supportedEventClasses;

    /**
     * Creates a new {@link AbstractEventHandler} for supporting events of type as defined by <code>eventClass</code>.
     * 
     * @param eventClass event class to add support for.
     */
    public AbstractEventHandler(Class<? extends Event> eventClass) {
        this.supportedEventClasses = createSetInstance(1);
        // A null eventClass is stored as a null element, since HashSet accepts null.
        supportedEventClasses.add(eventClass);
    }

    /**
     * Creates a new {@link AbstractEventHandler} for supporting events of types as defined by <code>eventClasses</code>.
     * 
     * @param eventClasses events class to add support for.
     */
    public AbstractEventHandler(Class<? extends Event>... eventClasses) {
        // A null array fails here on length; an empty array leaves no supported classes. The
        // length is only a capacity hint.
        this.supportedEventClasses = createSetInstance(eventClasses.length);
        // Duplicate classes collapse into one entry, because the backing store is a HashSet.
        Collections.addAll(supportedEventClasses, eventClasses);
    }

    /**
     * {@inheritDoc} <br />
     * <br />
     * <b>This method is final and returns the event classes passed to the constructor.</b>
     */
    @Override
    public final Set<Class<? extends Event>> getSupportedEventClasses() {
        // Returns the internal mutable set itself, so caller changes alter what this handler
        // reports as supported.
        return supportedEventClasses;
    }

    /**
     * Gets the priority for this {@link EventHandler} </br> </br> The default implementation of this method returns <code>0</code>,
     * thus the conventional priority has the highest value of 0.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    private Set<Class<? extends Event>> createSetInstance(int size) {
        return new HashSet<Class<? extends Event>>(size);
    }

    /**
     * {@inheritDoc} </br> </br> <b>Compares the {@link EventHandler} priorities as per defined by
     * {@link #getPriority()}</b>
     */
    @Override
    public int compareTo(EventHandler eventHandler) {
        // Ascending sorting puts lower numbers first, matching the rule that a lower number means
        // earlier handling. Equal priorities compare as 0, so their order stays undefined.
        if (getPriority() < eventHandler.getPriority())
            return -1;
        else if (getPriority() == eventHandler.getPriority())
            return 0;
        else
            return 1;
    }
}
