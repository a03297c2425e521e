/*
 * Typed list of BundleRight entries bound to XML as the bundleRights root element; the four
 * constructors pass capacity, source collection or frame size straight to GenericList.
 */
package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of bundle rights.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "bundleRights")
public class BundleRights extends GenericList<BundleRight> {

    public BundleRights(final int initialCapacity) {
        super(initialCapacity);
    }

    public BundleRights() {
        super();
    }

    public BundleRights(final Collection<? extends BundleRight> t) {
        super(t);
    }

    public BundleRights(final Collection<? extends BundleRight> t, final int pFrameSize) {
        super(t, pFrameSize);
    }

    @Override
    public List<BundleRight> getObjects() {
        // The list itself is returned, not a copy, so changes made through getObjects change this
        // instance.
        return this;
    }

}
