package com.galdalor.portal.commons.api.publishing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The <code>CommonItemRef</code> class references an item by its name and the name of its context item.
 * <p>
 * Two references are equal when both names are set and match.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "commonItemRef")
public class CommonItemRef implements Serializable {
    /**
     * Changing this value breaks deserialization of instances stored earlier.
     */
    private static final long serialVersionUID = 10053232234L;

    /**
     * name of the item
     */
    @XmlElement(required = true)
    protected String itemName;

    /**
     * name of the context item
     */
    @XmlElement(required = true)
    protected String contextItemName;
    
    /**
     * title of the item
     */
    @XmlElement(required = true)
    private String itemTitle;

    /**
     * publish warnings attached to this item
     */
    @XmlElementWrapper(name = "publishWarnings")
    @XmlElement(name = "publishWarning")
    private List<PublishWarning> publishWarningList = null;

    /**
     * @return the itemTitle
     */
    public String getItemTitle() {
        return itemTitle;
    }

    /**
     * @return the itemName
     */
    public String getItemName() {
        return itemName;
    }

    public void setItemName( String itemName) {
        this.itemName = itemName;
    }
    /**
     * @return the contextItemName
     */
    public String getContextItemName() {
        return contextItemName;
    }

    public void setContextItemName( String contextItemName) {
        this.contextItemName = contextItemName;
    }

    /**
     * @param itemName the itemTitle to set
     */
    public void setItemTitle(String itemName) {
        this.itemTitle = itemName;
    }


    public List<PublishWarning> getPublishWarningList() {
        return publishWarningList;
    }

    public void setPublishWarningList(List<PublishWarning> publishWarningList) {
        this.publishWarningList = publishWarningList;
    }

    /**
     * The list is created lazily, so it stays null until the first warning is added; callers of
     * the getter must handle null.
     */
    public void addPublishWarning(PublishWarning pPublishWarning) {
        if (publishWarningList == null) {
            publishWarningList = new ArrayList<PublishWarning>();
        }
        publishWarningList.add(pPublishWarning);
    }


    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        if (that == null) {
            return false;
        }

        // Equality needs both names to be set on this object. A reference with a null name never
        // equals another object, not even an identical copy, only itself.
        if (that instanceof CommonItemRef) {
            CommonItemRef castedThat = (CommonItemRef) that;
            return itemName != null && contextItemName != null &&
            		itemName.equals(castedThat.itemName) && 
            		contextItemName.equals(castedThat.contextItemName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result;
        // The hash matches equals: references with a missing name all hash to 0. A missing name
        // makes a reference equal only to itself, so the shared value stays correct.
        if (contextItemName == null || itemName == null ) {
            result = 0;
        } else {
            result = contextItemName.hashCode();
            result = 31 * result + itemName.hashCode();
        }
        return result;
    }
}
