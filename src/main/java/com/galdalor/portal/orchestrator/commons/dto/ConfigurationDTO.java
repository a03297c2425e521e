/*
 * Holds five folder paths as plain strings, each with a getter and setter that store and return it
 * unchanged. Nothing is checked, so any path the caller never sets reads as null.
 */
package com.galdalor.portal.orchestrator.commons.dto;

/**
 * The file system folders that an extraction of a bundle or archive works with.
 */
public class ConfigurationDTO {

    /**
     * Each path is kept exactly as given. Whether it is absolute or relative, or ends with a
     * separator, is left to the code that uses it.
     */
    private String importLocation;
    private String extractLocation;
    private String failedLocation;
    private String suspiciousLocation;
    private String completedLocation;

    public String getImportLocation() {
        return importLocation;
    }

    public void setImportLocation(String pImportLocation) {
        this.importLocation = pImportLocation;
    }

    public String getExtractLocation() {
        return extractLocation;
    }

    public void setExtractLocation(String pExtractLocation) {
        this.extractLocation = pExtractLocation;
    }

    public String getFailedLocation() {
        return failedLocation;
    }

    public void setFailedLocation(String pFailedLocation) {
        this.failedLocation = pFailedLocation;
    }

    public String getSuspiciousLocation() {
        return suspiciousLocation;
    }

    public void setSuspiciousLocation(String pSuspiciousLocation) {
        this.suspiciousLocation = pSuspiciousLocation;
    }

    public String getCompletedLocation() {
        return completedLocation;
    }

    /**
     * Like the other setters, this accepts null or empty text without complaint and replaces any
     * earlier value.
     */
    public void setCompletedLocation(String pCompletedLocation) {
        this.completedLocation = pCompletedLocation;
    }
}
