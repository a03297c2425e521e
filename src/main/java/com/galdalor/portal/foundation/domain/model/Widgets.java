package com.galdalor.portal.foundation.domain.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "widgets")
@XmlSeeAlso({Widget.class})
public class Widgets extends ItemList<Widget> {
    /**
     * Create an empty list of Widgets.
     *
     * @param initialCapacity the capacity is the size of the underlying array
     */
    public Widgets(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Create an empty list of Widgets.
     */
    public Widgets() {
        super();
    }

    /**
     * Create a list of Widgets from an existing Collection instance.
     *
     * @param widgets a Collection of widgets
     */
    public Widgets(Collection<Widget> widgets) {
        super(widgets);
    }

    // The list is its own payload, so JAXB writes each entry as a "widget" element.
    @Override
    @XmlElement(name = "widget")
    public List<Widget> getObjects() {
        return this;
    }
}
