package com.galdalor.portal.foundation.domain.versioning;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Collected warnings from a restore action.
 */
@XmlRootElement(name = "restorewarnings")
@XmlSeeAlso(RestoreWarning.class)
public class RestoreWarnings extends GenericList<RestoreWarning> {

    /**
     * Constructs a new <i>RestoreWarnings</i> instance with a default initial
     * list capacity.
     */
    public RestoreWarnings() {
        super();
    }

    /**
     * Constructs a new <i>RestoreWarnings</i> instance.
     *
     * @param pCollection
     *            the collection that contains the items that need to be in the
     *            list
     */
    public RestoreWarnings(Collection<? extends RestoreWarning> pCollection) {
        super(pCollection);
    }

    /**
     * Constructs a new <i>RestoreWarnings</i> instance with the specified
     * initial list capacity.
     *
     * @param pInitialCapacity
     *            the initial capacity of this List
     */
    public RestoreWarnings(int pInitialCapacity) {
        super(pInitialCapacity);
    }

    /**
     * {@inheritDoc}
     */
    @XmlElement(name = "restorewarning")
    @Override
    public List<RestoreWarning> getObjects() {
        // Returns the list itself so JAXB writes each element as a restorewarning child of
        // restorewarnings.
        return this;
    }

}
