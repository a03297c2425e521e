package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of bundle rights.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "bundleRights")
public class BundleRights extends GenericList<BundleRight> {

    /**
     * Create an empty list of bundle rights.
     *
     * @param initialCapacity the capacity is the size of the underlying array.
     */
    public BundleRights(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Required no-arg constructor.
     *
     */
    public BundleRights() {
        super();
    }

    /**
     * Create a list of bundle rights from an existing Collection instance.
     *
     * @param t a Collection of bundle rights
     */
    public BundleRights(Collection<? extends BundleRight> t) {
        super((Collection) t);
    }

    /**
     * Create a list of bundle rights from an existing Collection instance.
     *
     * @param t a Collection of bundle rights
     * @param pFrameSize the size at which reallocations are done
     */
    public BundleRights(Collection<? extends BundleRight> t, int pFrameSize) {
        super((Collection) t, pFrameSize);
    }

    /**
     * The list returns itself, so the objects are the entries themselves.
     */
    public List<BundleRight> getObjects() {
        return this;
    }
}
