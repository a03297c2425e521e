/*
 * Groups three collections of references and writes them to XML as a publicationSet root, with one
 * wrapper element per collection. The no-arg constructor gives each collection an empty instance,
 * and both JAXB and merge rely on that. merge fills a fresh third set from two existing ones.
 */
package com.galdalor.portal.orchestrator.domain.portalserver;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML child order whatever the field order is, so renaming a field means
 * updating this list too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "itemRefs", "affectedItemRefs", "contentItemRefs" })
@XmlRootElement(name = "publicationSet")
public class PublicationSet {

    @XmlElementWrapper(name = "itemRefs")
    @XmlElement(name = "itemRef", required = true)
    private ItemRefs itemRefs;

    // Both ItemRefs wrappers use the element name itemRef. Only the wrapper name tells them apart
    // in XML.
    @XmlElementWrapper(name = "affectedItemRefs")
    @XmlElement(name = "itemRef", required = false)
    private ItemRefs affectedItemRefs;

    @XmlElementWrapper(name = "contentItemRefs")
    @XmlElement(name = "contentItemRef", required = false)
    private List<ContentItemRef> contentItemRefs;

    public PublicationSet() {
        itemRefs = new ItemRefs();
        affectedItemRefs = new ItemRefs();
        contentItemRefs = new ArrayList<>();
    }

    public ItemRefs getItemRefs() {
        return itemRefs;
    }

    public void setItemRefs(ItemRefs pItemRefs) {
        itemRefs = pItemRefs;
    }

    public ItemRefs getAffectedItemRefs() {
        return affectedItemRefs;
    }

    public void setAffectedItemRefs(ItemRefs pAffectedItemRefs) {
        affectedItemRefs = pAffectedItemRefs;
    }

    public List<ContentItemRef> getContentItemRefs() {
        return contentItemRefs;
    }

    public void setContentItemRefs(List<ContentItemRef> pContentItemRefs) {
        contentItemRefs = pContentItemRefs;
    }

    // Copies this set's entries first and the argument's entries second into each collection. The
    // content list's addAll keeps duplicates, so 2 refs here and 3 there give 5 in the merged
    // list. A null argument, or a content list set to null on either side, throws
    // NullPointerException.
    public PublicationSet merge(PublicationSet publicationSet) {
        PublicationSet mergedPublicationSet = new PublicationSet();
        mergedPublicationSet.itemRefs.addAll(this.itemRefs);
        mergedPublicationSet.itemRefs.addAll(publicationSet.itemRefs);
        mergedPublicationSet.affectedItemRefs.addAll(this.affectedItemRefs);
        mergedPublicationSet.affectedItemRefs.addAll(publicationSet.affectedItemRefs);
        mergedPublicationSet.contentItemRefs.addAll(this.contentItemRefs);
        mergedPublicationSet.contentItemRefs.addAll(publicationSet.contentItemRefs);
        return mergedPublicationSet;
    }

}
