package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "itemRefs",
    "affectedItemRefs",
    "contentItemRefs"
})
@XmlRootElement(name = "publicationSet")
public class PublicationSet {

    // Each list is written inside its own wrapper element; the propOrder above fixes the order of
    // the three wrappers.
    @XmlElementWrapper(name = "itemRefs")
    @XmlElement(name = "itemRef", required = true)
    protected ItemRefs itemRefs;
    @XmlElementWrapper(name = "affectedItemRefs")
    @XmlElement(name = "itemRef", required = false)
    protected ItemRefs affectedItemRefs;
    @XmlElementWrapper(name = "contentItemRefs")
    @XmlElement(name = "contentItemRef", required = false)
    protected List<ContentItemRef> contentItemRefs;

    /**
     * Get the item refs.
     *
     * @return the item refs.
     *
     */
    public ItemRefs getItemRefs() {
        return itemRefs;
    }

    /**
     * Sets the item refs.
     *
     * @param value allowed object is {@link ItemRefs }
     *
     */
    public void setItemRefs(ItemRefs value) {
        this.itemRefs = value;
    }

    /**
     * Gets the collection of affected item references.
     * 
     * @return The affected item refs
     */
    public ItemRefs getAffectedItemRefs() {
        return affectedItemRefs;
    }

    /**
     * Sets the collection of affected item references.
     * 
     * @param pAffectedItemRefs the collection of affected {@link ItemRef item refs}
     */
    public void setAffectedItemRefs(ItemRefs pAffectedItemRefs) {
        this.affectedItemRefs = pAffectedItemRefs;
    }

    /**
     * Returns list of additional {@link ContentItemRef content references}.
     * 
     * @return a list of extra {@link ContentItemRef item content references}
     */
    public List<ContentItemRef> getContentItemRefs() {
        return contentItemRefs;
    }

    /**
     * Sets the list of additional {@link ContentItemRef content references}.
     * 
     * @param contentItemRefs an extra list of {@link ContentItemRef item content references}
     */
    public void setContentItemRefs(List<ContentItemRef> contentItemRefs) {
        this.contentItemRefs = contentItemRefs;
    }
}
