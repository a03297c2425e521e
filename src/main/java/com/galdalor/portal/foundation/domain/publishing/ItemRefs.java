package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.commons.domain.GenericList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "itemRefs")
@XmlSeeAlso({ItemRef.class, SourceItemRef.class})
/**
 * A list of {@link ItemRef}s.
 *
 */
public class ItemRefs extends GenericList<ItemRef> {

    /**
     * Create an empty list of ItemRefs.
     *
     * @param initialCapacity the capacity is the size of the underlying array
     */
    public ItemRefs(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Required no-arg constructor.
     */
    public ItemRefs() {
        super();
    }

    /**
     * Create a list of ItemRefs from an existing Collection instance.
     *
     * @param itemRefs a Collection of ItemRef objects
     */
    public ItemRefs(Collection<? extends ItemRef> itemRefs) {
        super((Collection) itemRefs);
    }

    /**
     * Create a list of ItemRefs from an existing Collection instance.
     *
     * @param itemRefs a Collection of ItemRef objects
     * @param pFrameSize the size at which reallocations are done
     */
    public ItemRefs(Collection<? extends ItemRef> itemRefs, int pFrameSize) {
        super((Collection) itemRefs, pFrameSize);
    }

    // The element name records the runtime type, so each entry comes back as the right class when
    // read.
    @XmlElements({
            @XmlElement(name = "itemRef", type = ItemRef.class),
            @XmlElement(name = "sourceItemRef", type = SourceItemRef.class)
    })
    public List<ItemRef> getObjects() {
        return this;
    }
}
