/*
 * A list of PortalMapping entries built on GenericList. It can be created empty, from a
 * collection, with a starting capacity or from varargs. getObjects returns the list itself, so
 * changes made through it change this instance. @XmlSeeAlso makes PortalMapping known to the JAXB
 * context.
 */
package com.galdalor.portal.orchestrator.domain.configuration;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso(PortalMapping.class)
public class PortalMappings extends GenericList<PortalMapping> {

    private static final long serialVersionUID = 1L;

    public PortalMappings() {
    }

    public PortalMappings(Collection<? extends PortalMapping> coll) {
        super((Collection<? extends PortalMapping>) coll);
    }

    public PortalMappings(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Presizes the list to the argument count and adds the items in the order given.
     */
    public PortalMappings(PortalMapping... objects) {
        super(objects.length);

        for (PortalMapping item : objects) {
            this.add(item);
        }
    }

    public List<PortalMapping> getObjects() {
        return this;
    }

}
