/*
 * A JAXB-bound list of Portal items written under a root element named portals, with each entry
 * written as a portal element. The constructors pass an initial capacity or an existing collection
 * on to ItemList.
 */
package com.galdalor.portal.foundation.domain.model;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "portals")
@XmlSeeAlso(Portal.class)
public class Portals extends ItemList<Portal> {

    public Portals(final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Instantiates a new portals.
     */
    public Portals() {
        super();
    }

    /**
     * Instantiates a new portals.
     * 
     * @param portals
     *            the portals
     */
    public Portals(final Collection<Portal> portals) {
        super(portals);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galdalor.portal.foundation.domain.model.ItemList#getObjects()
     */
    @Override
    @XmlElement(name = "portal")
    public List<Portal> getObjects() {
        // The list itself is returned, so the serialized portal elements are exactly the entries
        // held here.
        return this;
    }
}
