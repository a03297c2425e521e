package com.galdalor.portal.foundation.domain.publishing;

/**
 * Plain mutable record. id stays 0 until it is set, since the constructor never assigns it.
 */
public class DeletedPageItem {
    private long id;
    private String uuid;
    private String pageUuid;
    private String itemName;
    private String itemTitle;
    private String itemType;

    /**
     * Default constructor.
     */
    public DeletedPageItem() {
    }
    /**
     * Creates a deleted page item.
     * 
     * @param pUuid The uuid of the deleted item.
     * @param pPageUuid The uuid of the page.
     * @param pName The name of the deleted item.
     * @param pTitle The title of the deleted item.
     * @param pType The type of the deleted item.
     */
    public DeletedPageItem(String pUuid, String pPageUuid, String pName, String pTitle, String pType) {
        uuid = pUuid;
        pageUuid = pPageUuid;
        itemName = pName;
        itemTitle = pTitle;
        itemType = pType;
    }

    public long getId() {
        return id;
    }

    public void setId(long pId) {
        this.id = pId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String pUuid) {
        this.uuid = pUuid;
    }

    public String getPageUuid() {
        return pageUuid;
    }

    public void setPageUuid(String pPageUuid) {
        this.pageUuid = pPageUuid;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String pItemName) {
        this.itemName = pItemName;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String pItemTitle) {
        this.itemTitle = pItemTitle;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String pItemType) {
        this.itemType = pItemType;
    }

}
