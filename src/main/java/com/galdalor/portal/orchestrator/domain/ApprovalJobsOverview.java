package com.galdalor.portal.orchestrator.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity model for the approval jobs overview. 
 * Better known as approval job dashboard.
 * 
 */
@XmlRootElement(name = "approvaljobsoverview")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ApprovalJobsOverview {

    /**
     * Counts are kept as strings so an unknown count can be left out of the XML as null.
     */
    private String userWorkpackageCount;
    private String approvalWorkpackageCount;
    private String totalWorkpackageCount;

    public ApprovalJobsOverview() {}

    /**
     * Constructor that takes the count for all three counters.
     * 
     */
    public ApprovalJobsOverview(int pUserWorkpackageCount, int pApprovalWorkpackageCount,
            int pTotalWorkpackageCount) {
        // A negative count, e.g. -1, becomes null rather than "-1".
        this.userWorkpackageCount = emptyOrValue(pUserWorkpackageCount);
        this.approvalWorkpackageCount = emptyOrValue(pApprovalWorkpackageCount);
        this.totalWorkpackageCount = emptyOrValue(pTotalWorkpackageCount);
    }

    public String getUserWorkpackageCount() {
        return userWorkpackageCount;
    }

    public String getApprovalWorkpackageCount() {
        return approvalWorkpackageCount;
    }

    public String getTotalWorkpackageCount() {
        return totalWorkpackageCount;
    }

    public void setUserWorkpackageCount(String pUserWorkPackageCount) {
        this.userWorkpackageCount = pUserWorkPackageCount;
    }

    public void setApprovalWorkpackageCount(String pApprovalWorkpackageCount) {
        this.approvalWorkpackageCount = pApprovalWorkpackageCount;
    }

    public void setTotalWorkpackageCount(String pTotalWorkpackageCount) {
        this.totalWorkpackageCount = pTotalWorkpackageCount;
    }

    /**
     * Converts a number value to String, except if the value is negative, and then null is
     * returned.
     * 
     * @param numberValue
     * @return the value as String, or null.
     */
    private static String emptyOrValue(int numberValue) {
        // Zero is kept and rendered as "0"; only negatives map to null.
        return numberValue < 0 ? null : Integer.toString(numberValue);
    }

}
