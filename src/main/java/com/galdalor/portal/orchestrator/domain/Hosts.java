package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A generic List to easily pass on a list of Hosts (i.e. portal server or content services).
 */
@XmlRootElement
@XmlSeeAlso({Host.class})
public class Hosts extends GenericList<Host> {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public Hosts() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param pCollection The collection to use to initialize this list.
     */
    public Hosts(final Collection<? extends Host> pCollection) {
        super(pCollection);
    }

    /**
     * Constructor.
     * 
     * @param pInitialCapacity The initial capacity of the list.
     */
    public Hosts(final int pInitialCapacity) {
        super(pInitialCapacity);
    }

    /**
     * Constructor.
     * 
     * @param pHosts The hosts to initialize the list with
     */
    public Hosts(final Host... pHosts) {
        // Presizes to the argument count and keeps the given order, duplicates and nulls included.
        super(pHosts.length);
        for (Host item : pHosts) {
            add(item);
        }
    }

    // The list itself is its element list, each written as a host element.
    @Override
    @XmlElement(name = "host")
    public List<Host> getObjects() {
        return this;
    }
}
