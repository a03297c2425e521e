package com.galdalor.portal.orchestrator.integration.persistence.impl;

import org.hibernate.property.BasicPropertyAccessor;
import org.hibernate.property.Getter;
import org.hibernate.property.NoopAccessor;
import org.hibernate.property.PropertyAccessor;
import org.hibernate.property.Setter;

/**
 * Hibernate access for a property that the domain object works out itself (a getter without a
 * setter), such as the state of a work package: the value of the getter is written to the
 * database so that queries can filter on it, and the value read back is not set on the object.
 */
public class DerivedPropertyAccessor implements PropertyAccessor {

    /**
     * BasicPropertyAccessor needs a getter method for the property on the mapped class.
     */
    private final PropertyAccessor getterAccessor = new BasicPropertyAccessor();
    /**
     * The Noop setter discards the loaded column value, so the mapped class needs no setter and
     * its computed value is never overwritten on load.
     */
    private final PropertyAccessor setterAccessor = new NoopAccessor();

    @Override
    public Getter getGetter(Class theClass, String propertyName) {
        return getterAccessor.getGetter(theClass, propertyName);
    }

    @Override
    public Setter getSetter(Class theClass, String propertyName) {
        return setterAccessor.getSetter(theClass, propertyName);
    }
}
