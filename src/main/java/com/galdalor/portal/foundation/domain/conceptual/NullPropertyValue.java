/*
 * Property value whose bind and unbind both yield null, so whatever text or object is passed in,
 * it binds and unbinds to null.
 */
package com.galdalor.portal.foundation.domain.conceptual;

/**
 * Property value which always holds null
 */
public class NullPropertyValue extends BasePropertyValue<Object> {

    /**
     * Only this constructor sets the type to "null"; the copying one leaves type handling to the
     * base class.
     */
    public NullPropertyValue() {
        super();
        this.setType("null");
    }

    public NullPropertyValue(BasePropertyValue pPropertyValue) {
        super(pPropertyValue);
    }


    @Override
    protected Object bind(String pPropertyValue) {
        return null;
    }

    @Override
    protected String unbind(Object pPropertyValue) {
        return null;
    }

}
