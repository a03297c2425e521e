/*
 * Carries the rights granted on one item, named by context item name, item name and item type, for
 * XML binding through JAXB field access. The rights list mixes three kinds of Right, each written
 * under its own element name inside a rights wrapper, so reading the XML back yields the matching
 * subclass. Instances come either from JAXB through the no-arg constructor or from the
 * four-argument constructor. There are no setters, so fields keep their constructed values.
 */
package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.foundation.security.ContentItemRefRight;
import com.galdalor.portal.foundation.security.ItemRight;
import com.galdalor.portal.foundation.security.PropertyDefinitionRight;
import com.galdalor.portal.foundation.security.Right;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.springframework.security.acls.model.Sid;

/**
 * An empty propOrder leaves the order of child elements unconstrained.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
})
@XmlRootElement(name = "bundleRight")
public class BundleRight {

    @XmlElement
    private String contextItemName;
    @XmlElement
    private String itemName;
    @XmlElement(name = "itemType")
    private String itemType;
    // When reading XML, the element name picks the class: itemRight gives ItemRight, propertyRight
    // PropertyDefinitionRight, contentRight ContentItemRefRight.
    @XmlElementWrapper(name = "rights")
    @XmlElements({
        @XmlElement(name = "itemRight", type = ItemRight.class),
        @XmlElement(name = "propertyRight", type = PropertyDefinitionRight.class),
        @XmlElement(name = "contentRight", type = ContentItemRefRight.class)
    })
    private List<Right<? extends Sid>> rights;

    /**
     * Required by JAXB, do not call this directly.
     */
    public BundleRight() {
    }

    /**
     * Creates a new BundleRight instance.
     *
     * @param pContextItemName the context item name (portal name).
     * @param pItemName the item name.
     * @param pItemType the item type.
     * @param pRights the rights to be added.
     *
     */
    public BundleRight(String pContextItemName, String pItemName, String pItemType, List<Right<? extends Sid>> pRights) {
        this.contextItemName = pContextItemName;
        this.itemName = pItemName;
        this.itemType = pItemType;
        // The caller's list is kept by reference, so later changes to it show through getRights.
        this.rights = pRights;
    }

    public String getContextItemName() {
        return contextItemName;
    }

    public String getItemName() {
        return itemName;
    }

    public List<Right<? extends Sid>> getRights() {
        return rights;
    }

    public String getItemType() {
        return itemType;
    }

}
