/*
 * Ties a work package to a target context and a stored location, along with a salt and a hash kept
 * as byte arrays. Salt and hash are cloned with ArrayUtils.clone both when set and when read, so
 * callers never share the held arrays, and null passes through as null.
 */
package com.galdalor.portal.orchestrator.domain;

import org.apache.commons.lang.ArrayUtils;

public class WorkPackageBundle {

    private long workPackageBundleId;
    private WorkPackage workPackage;
    private String targetContext;
    private String storedLocation;
    private byte[] salt;
    private byte[] hash;

    /**
     * The id, stored location, salt and hash start as 0 or null and are filled in later through
     * the setters.
     */
    public WorkPackageBundle(WorkPackage pWorkPackage, String pTargetContext) {
        this.workPackage = pWorkPackage;
        this.targetContext = pTargetContext;
    }

    public long getWorkPackageBundleId() {
        return workPackageBundleId;
    }

    public void setWorkPackageBundleId(long pWorkPackageBundleId) {
        this.workPackageBundleId = pWorkPackageBundleId;
    }

    public String getTargetContext() {
        return targetContext;
    }

    public void setTargetContext(String pTargetContext) {
        this.targetContext = pTargetContext;
    }

    public WorkPackage getWorkPackage() {
        return workPackage;
    }

    public void setWorkPackage(WorkPackage pWorkPackage) {
        this.workPackage = pWorkPackage;
    }

    public void setSalt(byte[] pSalt) {
        this.salt = ArrayUtils.clone(pSalt);
    }

    public void setHash(byte[] pHash) {
        this.hash = ArrayUtils.clone(pHash);
    }

    public byte[] getHash() {
        return ArrayUtils.clone(hash);
    }

    public byte[] getSalt() {
        return ArrayUtils.clone(salt);
    }

    public String getStoredLocation() {
        return storedLocation;
    }

    public void setStoredLocation(String pStoredLocation) {
        this.storedLocation = pStoredLocation;
    }

}
