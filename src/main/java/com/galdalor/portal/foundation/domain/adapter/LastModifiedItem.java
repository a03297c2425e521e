/*
 * A serializable holder of five values, filled one by one through the setters. Access is by field,
 * so JAXB reads and writes the fields directly, and the getters and setters play no part in the
 * XML.
 */
package com.galdalor.portal.foundation.domain.adapter;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The name and the creation and modification data of the most recently modified item of an item
 * tree, written with the tree's root.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LastModifiedItem implements Serializable {

    /**
     * A fixed version id. If the fields change but this id does not, copies serialized earlier may
     * fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String createdBy;
    /**
     * Date is mutable and the getter returns the stored reference, so a caller that changes the
     * returned date also changes this object; the same holds for the modification timestamp.
     */
    private Date createdTimestamp;
    private String lastModifiedBy;
    private Date lastModifiedTimestamp;

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        this.name = pName;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String pCreatedBy) {
        this.createdBy = pCreatedBy;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Date pCreatedTimestamp) {
        this.createdTimestamp = pCreatedTimestamp;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String pLastModifiedBy) {
        this.lastModifiedBy = pLastModifiedBy;
    }

    public Date getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public void setLastModifiedTimestamp(Date pLastModifiedTimestamp) {
        this.lastModifiedTimestamp = pLastModifiedTimestamp;
    }
}
