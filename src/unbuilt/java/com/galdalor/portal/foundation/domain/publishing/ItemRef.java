package com.galdalor.portal.foundation.domain.publishing;

import com.galdalor.portal.commons.api.publishing.CommonItemRef;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Contains a (source) item reference and the actual item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "itemRef")
@XmlSeeAlso({SourceItemRef.class})
public class ItemRef extends CommonItemRef implements Serializable {
    /**
     * The ID of this item reference.
     */
    @XmlTransient
    private long id;

    // Required in the XML form; the constructors still accept null.
    @XmlElement(required = true)
    private String itemType;

    @XmlElement
    private Boolean modifiedAfterLastPublish;

    /**
     * The type of action of this item reference.
     */
    @XmlElement
    private PublishActionType publishActionType;

    @XmlElement
    private Integer publishOrder;

    /**
     * The resolved item (and associated items) of this item reference.
     * Optional, can be null.
     */
    @XmlTransient
    private Item item;

    @XmlElement
    private Date lastModifiedTimestamp;

    /**
     * The publish state of the item reference.
     */
    @XmlElement(name = "publishState")
    private PublishState publishState;

    public ItemRef(
            final String pContextItemName,
            final String pItemName,
            final String pItemType,
            final Boolean pModifiedAfterLastPublish,
            final PublishActionType pPublishActionType,
            final Item pItem) {
        // The Boolean is stored as is, so a null pModifiedAfterLastPublish stays null.
        this(pContextItemName, pItemName, pItemType);
        modifiedAfterLastPublish = pModifiedAfterLastPublish;
        publishActionType = pPublishActionType;
        item = pItem;
    }

    /**
     * Create a new instance.
     * 
     * @param pContextItemName
     *            context item name
     * @param pItemName
     *            name of the source item
     * @param pItemType
     *            item type of source item
     * @param pModifiedAfterLastPublish
     *            modified
     * @param pPublishActionType
     *            type of publish action
     */
    public ItemRef(
            final String pContextItemName,
            final String pItemName,
            final String pItemType,
            final boolean pModifiedAfterLastPublish,
            final PublishActionType pPublishActionType) {
        this(pContextItemName, pItemName, pItemType, pModifiedAfterLastPublish);
        publishActionType = pPublishActionType;
    }

    /**
     * Create a new instance.
     * 
     * @param pContextItemName
     *            Context item name
     * @param pItemName
     *            Item name
     * @param pItemType
     *            Item type
     * @param pModifiedAfterLastPublish
     *            Is the item modified after last publish
     */
    public ItemRef(
            final String pContextItemName,
            final String pItemName,
            final String pItemType,
            final boolean pModifiedAfterLastPublish) {
        this(pContextItemName, pItemName, pItemType);
        modifiedAfterLastPublish = pModifiedAfterLastPublish;
    }

    public ItemRef(final String pContextItemName, final String pItemName, final String pItemType) {
        setContextItemName(pContextItemName);
        setItemName(pItemName);
        itemType = pItemType;
    }

    // Needed for XML unmarshalling; every field starts null or zero.
    public ItemRef() {
        super();

    }

    public long getId() {
        return id;
    }

    public void setId(final long pId) {
        id = pId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(final String pItemType) {
        itemType = pItemType;
    }

    // Returns the wrapper and may be null when unset or built by the no-argument constructor.
    public Boolean isModifiedAfterLastPublish() {
        return modifiedAfterLastPublish;
    }

    public void setModifiedAfterLastPublish(final Boolean pModifiedAfterLastPublish) {
        modifiedAfterLastPublish = pModifiedAfterLastPublish;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(final Item pItem) {
        item = pItem;
    }

    public PublishActionType getPublishActionType() {
        return publishActionType;
    }

    public void setPublishActionType(final PublishActionType pPublishActionType) {
        publishActionType = pPublishActionType;
    }

    public Date getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public void setLastModifiedTimestamp(final Date pLastModifiedTimestamp) {
        lastModifiedTimestamp = pLastModifiedTimestamp;
    }

    public PublishState getPublishState() {
        return publishState;
    }

    public void setPublishState(final PublishState pPublishState) {
        publishState = pPublishState;
    }

    public Integer getPublishOrder() {
        return publishOrder;
    }

    public void setPublishOrder(final Integer pPublishOrder) {
        publishOrder = pPublishOrder;
    }

    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }

        // Exact class match means an ItemRef never equals a SourceItemRef with the same names,
        // keeping equals symmetric across the subclass.
        if (getClass() == that.getClass()) {
            final ItemRef castedThat = (ItemRef) that;
            // Two refs count as equal only when both names are set on this side; a ref with either
            // name null is not equal to anything but itself, even an identical copy.
            if (itemName != null && contextItemName != null) {
                return itemName.equals(castedThat.itemName)
                        && contextItemName.equals(castedThat.contextItemName);
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Mirrors equals: refs missing either name all hash to 0, which is allowed since they are
        // never equal to another instance.
        if (contextItemName != null && itemName != null) {
            result = contextItemName.hashCode();
            // Example: hash is contextItemName.hashCode() * 31 + itemName.hashCode(), so swapping
            // the two names gives a different hash.
            result = 31 * result + itemName.hashCode();
        }
        return result;
    }
}
