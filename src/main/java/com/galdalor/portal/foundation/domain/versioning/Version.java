/*
 * Holds the metadata of one stored version: who created it and when, the publish id, the link
 * uuid, a status text and the approval message, each read and written through a plain getter and
 * setter. Because access type is NONE, only the fields marked @XmlElement are bound to XML, each
 * as a child element named after its field.
 */
package com.galdalor.portal.foundation.domain.versioning;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A version 
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement
public class Version {

    @XmlElement
    private String createdBy;

    @XmlElement
    private Calendar createdDate;

    @XmlElement
    private String publishId;

    @XmlElement
    private String linkUuid;

    /**
     * Kept as free text, so any string is accepted here.
     */
    @XmlElement
    private String status;
    
    /**
     * The approval message for the version in the version management overview
     */
    @XmlElement
    private ApprovalMessage approvalMessage;

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String pCreatedBy) {
        this.createdBy = pCreatedBy;
    }

    /**
     * Hands out the stored Calendar itself, so changing the returned object changes this version's
     * date.
     */
    public Calendar getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Calendar pCreatedDate) {
        this.createdDate = pCreatedDate;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String pPublishId) {
        this.publishId = pPublishId;
    }

    public String getLinkUuid() {
        return linkUuid;
    }

    public void setLinkUuid(String pLinkUuid) {
        this.linkUuid = pLinkUuid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the approval message
     */
    public ApprovalMessage getApprovalMessage() {
        // Null until setApprovalMessage is called.
        return approvalMessage;
    }

    /**
     * @param approvalMessage
     *            is the message set from approver / rejecter for a published
     *            version
     */
    public void setApprovalMessage(ApprovalMessage approvalMessage) {
        this.approvalMessage = approvalMessage;
    }

}
