/*
 * Holds four counts for a publishing summary: approval work packages, approval history,
 * publication work packages and publication history. It is a JAXB root element with property
 * access, so the getter and setter pairs are what gets marshalled and unmarshalled.
 */
package com.galdalor.portal.orchestrator.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "publishingverview")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PublishingOverview {

    private long approvalHistoryCount;

    private long approvalCount;

    private long publishingCount;

    private long publishingHistoryCount;

    /**
     * Arguments are taken in the order approval count, approval history, publishing count,
     * publishing history, and the parameter names differ from the field names they fill.
     */
    public PublishingOverview(long pApprovalWorkpackageCount, long pApprovalHistoryCount,
                              long pPublicationWorkpackageCount, long pPublicationHistoryCount) {
        this.approvalCount = pApprovalWorkpackageCount;
        this.approvalHistoryCount = pApprovalHistoryCount;
        this.publishingCount = pPublicationWorkpackageCount;
        this.publishingHistoryCount = pPublicationHistoryCount;
    }
    
    /**
     * Only the approval counts are set; both publishing counts stay at the long default of 0.
     */
    public PublishingOverview(long approvalWorkpackageCount, long approvalHistoryCount) {
        this.approvalCount = approvalWorkpackageCount;
        this.approvalHistoryCount = approvalHistoryCount;
    }

    /**
     * JAXB needs this no-argument constructor to build the object before it calls the setters.
     */
    public PublishingOverview() {
    }

    public long getApprovalHistoryCount() {
        return approvalHistoryCount;
    }

    public void setApprovalHistoryCount(long approvalHistoryCount) {
        this.approvalHistoryCount = approvalHistoryCount;
    }

    public long getApprovalCount() {
        return approvalCount;
    }

    public void setApprovalCount(long approvalCount) {
        this.approvalCount = approvalCount;
    }

    public long getPublishingCount() {
        return publishingCount;
    }

    public void setPublishingCount(long publishingCount) {
        this.publishingCount = publishingCount;
    }

    public long getPublishingHistoryCount() {
        return publishingHistoryCount;
    }

    public void setPublishingHistoryCount(long publishingHistoryCount) {
        this.publishingHistoryCount = publishingHistoryCount;
    }

}
