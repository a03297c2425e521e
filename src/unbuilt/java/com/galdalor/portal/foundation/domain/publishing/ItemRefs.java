/*
 * Typed list of ItemRef entries bound as the itemRefs root element; the constructors forward
 * capacity, source collection or frame size to GenericList, and getObjects exposes the entries for
 * XML mapping.
 */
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

/**
 * Contains a list of item references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "itemRefs")
@XmlSeeAlso({ItemRef.class, SourceItemRef.class})
public class ItemRefs extends GenericList<ItemRef> {

    public ItemRefs(final int initialCapacity) {
        super(initialCapacity);
    }

    public ItemRefs() {
        super();
    }

    public ItemRefs(final Collection<? extends ItemRef> itemRefs) {
        super(itemRefs);
    }

    public ItemRefs(final Collection<? extends ItemRef> itemRefs, final int pFrameSize) {
        super(itemRefs, pFrameSize);
    }

    // The element name follows each entry's class, so a SourceItemRef is written as sourceItemRef
    // and a plain ItemRef as itemRef.
    @XmlElements({
            @XmlElement(name = "itemRef", type = ItemRef.class),
            @XmlElement(name = "sourceItemRef", type = SourceItemRef.class),
    })
    @Override
    public List<ItemRef> getObjects() {
        // Returns this same list, so edits go straight to it.
        return this;
    }
}
