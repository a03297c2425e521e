package com.galdalor.portal.commons.api.publishing;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Support wrapper for a list of {@link CommonItemRef} objects.
 * 
 */
@XmlRootElement(name = "commonItemRefs")
@XmlSeeAlso({ CommonItemRef.class })
public class CommonItemRefs extends GenericList<CommonItemRef> {

    /**
     * new instance.
     */
    public CommonItemRefs() { //NOSONAR
        // The no-argument constructor is required by JAXB to unmarshal instances.
        super();
    }

    /**
     * Creates a new instance from a given size.
     * 
     * @param initialCapacity the initial capacity of this collection.
     */
    public CommonItemRefs(final int initialCapacity) { //NOSONAR
        super(initialCapacity);
    }

    /**
     * Creates a new instance from a Collection.
     * 
     * @param commonItemRefs
     *            from collection
     */
    public CommonItemRefs(final Collection<? extends CommonItemRef> commonItemRefs) { //NOSONAR
        // The given collection's elements are passed to the superclass; later changes to the
        // source are not assumed to show up here.
        super(commonItemRefs);
    }

    // JAXB reads and writes the list through this getter, producing one itemRef element per entry.
    @XmlElement(name = "itemRef", type = CommonItemRef.class)
    @Override
    public List<CommonItemRef> getObjects() {
        // The list is its own content, so changes made through this view change this object.
        return this;
    }

}
