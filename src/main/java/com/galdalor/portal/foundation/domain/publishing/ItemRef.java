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
 * Serializable, while id and item are left out of XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "itemRef")
@XmlSeeAlso({SourceItemRef.class})
public class ItemRef extends CommonItemRef implements Serializable {

    /**
     * Not serialized to XML.
     */
    @XmlTransient
    private long id;

    @XmlElement(required = true)
    private String itemType;

    @XmlElement
    private Boolean modifiedAfterLastPublish;

    @XmlElement
    private PublishActionType publishActionType;

    @XmlElement
    private Integer publishOrder;

    /**
     * Not serialized to XML.
     */
    @XmlTransient
    private Item item;

    @XmlElement
    private Date lastModifiedTimestamp;

    @XmlElement(name = "publishState")
    private PublishState publishState;

    /**
     * Constructor that takes all the parameters.
     *
     * @param pContextItemName The context item name.
     * @param pItemName The item name.
     * @param pItemType The item type.
     * @param pModifiedAfterLastPublish Whether this item is modified after last publish.
     * @param pPublishActionType The action to be performed.
     * @param pItem The item.
     */
    public ItemRef(String pContextItemName, String pItemName,
            String pItemType, Boolean pModifiedAfterLastPublish, PublishActionType pPublishActionType, Item pItem) {

        // The Boolean is stored as is, so a null pModifiedAfterLastPublish stays null.
        this(pContextItemName, pItemName, pItemType);
        this.modifiedAfterLastPublish = pModifiedAfterLastPublish;
        this.publishActionType = pPublishActionType;
        this.item = pItem;
    }

    /**
     * Constructor that takes all the parameters except the item.
     * 
     * @param pContextItemName The context item name.
     * @param pItemName The item name.
     * @param pItemType The item type.
     * @param pModifiedAfterLastPublish Whether this item is modified after last publish.
     * @param pPublishActionType The action to be performed.
     */
    public ItemRef(String pContextItemName, String pItemName,
            String pItemType, boolean pModifiedAfterLastPublish, PublishActionType pPublishActionType) {

        // Chained constructors: each one sets a single extra field on top of the next one down.
        this(pContextItemName, pItemName, pItemType, pModifiedAfterLastPublish);
        this.publishActionType = pPublishActionType;
    }
    
    public ItemRef(String pContextItemName, String pItemName,
            String pItemType, boolean pModifiedAfterLastPublish) {

        this(pContextItemName, pItemName, pItemType);
        // Autoboxed, so refs built this way never carry a null flag. Refs from the shorter
        // constructors leave it null.
        this.modifiedAfterLastPublish = pModifiedAfterLastPublish;
    }

    /**
     * Constructor that takes only the contextItemName, itemName and itemType.
     * 
     * @param pContextItemName The context item name.
     * @param pItemName The item name.
     * @param pItemType The item type.
     */
    public ItemRef(String pContextItemName, String pItemName,
            String pItemType) {
        this.setContextItemName(pContextItemName);
        this.setItemName(pItemName);
        this.itemType = pItemType;
    }

    /**
     * Default constructor.
     */
    public ItemRef() {
    }

    /**
     * @return The id.
     */
    public long getId() {
        return id;
    }

    /**
     * @param pId The id.
     */
    public void setId(long pId) {
        this.id = pId;
    }

    /**
     * @return The item type.
     */
	public String getItemType() {
        return itemType;
    }

    /**
     * @param pItemType The item type.
     */
	public void setItemType(String pItemType) {
        this.itemType = pItemType;
    }

    /**
     * @return Whether this item is modified after last publication.
     */
	public Boolean isModifiedAfterLastPublish() {
        return modifiedAfterLastPublish;
    }

    /**
     * @param pModifiedAfterLastPublish Whether this item is modified after last publish.
     */
	public void setModifiedAfterLastPublish(Boolean pModifiedAfterLastPublish) {
        this.modifiedAfterLastPublish = pModifiedAfterLastPublish;
    }

    /**
     * @return The item represented by this item ref.
     */
	public Item getItem() {
        return item;
    }

    /**
     * @param pItem The item represented by this item ref.
     */
	public void setItem(Item pItem) {
        this.item = pItem;
    }

    /**
     * @return The publish action type.
     */
	public PublishActionType getPublishActionType() {
        return publishActionType;
    }

    /**
     * @param pPublishActionType The publish action type.
     */
	public void setPublishActionType(PublishActionType pPublishActionType) {
        this.publishActionType = pPublishActionType;
    }

    /**
     * @return The last modification timestamp for the item referred by this item ref.
     */
    public Date getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /**
     * @param pLastModifiedTimestamp The last modification timestamp for the item referred by this item ref.
     */
    public void setLastModifiedTimestamp(Date pLastModifiedTimestamp) {
        this.lastModifiedTimestamp = pLastModifiedTimestamp;
    }

    /**
     * @return The publish state of this item ref.
     */
    public PublishState getPublishState() {
        return publishState;
    }

    /**
     * @param pPublishState The publish state of this item ref.
     */
    public void setPublishState(PublishState pPublishState) {
        this.publishState = pPublishState;
    }

	public Integer getPublishOrder() {
		return publishOrder;
	}

	public void setPublishOrder(Integer pPublishOrder) {
		publishOrder = pPublishOrder;
	}

	// Equality uses only the context item name and item name; type, action and state are ignored.
	// A ref with either name null equals only itself. Because the class check is exact, an ItemRef
	// never equals a SourceItemRef.
	@Override
    public boolean equals(Object that) {

        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        if (this.getClass() == that.getClass()) {
             ItemRef castedThat = (ItemRef) that;
            return ((this.itemName != null
                     && this.contextItemName != null)
                    && this.itemName.equals(castedThat.itemName)
                    && this.contextItemName.equals(castedThat.contextItemName));
        }
        return false;
    }

    // Consistent with equals: any ref with a null name hashes to 0. Example: names "p" and "w"
    // give 31*"p".hashCode()+"w".hashCode().
    @Override
    public int hashCode() {
        int result;
        if (this.contextItemName != null && this.itemName != null) {
            result = this.contextItemName.hashCode();
            result = 31 * result + itemName.hashCode();
        } else {
            result = 0;
        }
        return result;
    }
}
