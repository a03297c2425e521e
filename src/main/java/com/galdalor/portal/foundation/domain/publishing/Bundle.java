package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.foundation.domain.export.AbstractBundle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
})
@XmlRootElement(name = "bundle")
public class Bundle extends AbstractBundle {

    // Always starts as an empty list rather than null, so addMissingItemRef can append without a
    // check. It is serialized as itemRef elements inside a missingItemRefs wrapper.
    @XmlElementWrapper(name = "missingItemRefs")
    @XmlElement(name = "itemRef")
    private ItemRefs missingItemRefs = new ItemRefs();

    /**
     * Default Bundle constructor: creates a bundle without any itemrefs.
     */
    public Bundle() {
        super();
    }

    /**
     * Creates a new bundle using the given bundle as a template.
     *
     * @param bundle the bundle to be copied
     */
    public Bundle(Bundle bundle) {
        super(bundle);
    }

    /**
     * Create a new Bundle with an id and a name.
     *
     * @param bundleId the id of the bundle
     * @param bundleName the bundle name
     */
    public Bundle(String bundleId, String bundleName) {
        super(bundleId, bundleName);
    }

    /**
     * Adds a single item ref to the list of missing item refs.
     *
     * @param itemRef the missing item ref to be added
     */
    public void addMissingItemRef(ItemRef itemRef) {
        missingItemRefs.add(itemRef);
    }

    /**
     * Returns the list of missing item refs.
     *
     * @return The list of missing item refs.
     */
    public ItemRefs getMissingItemRefs() {
        return missingItemRefs;
    }

}
