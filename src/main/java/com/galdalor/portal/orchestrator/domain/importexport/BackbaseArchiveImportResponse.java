package com.galdalor.portal.orchestrator.domain.importexport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "backbaseArchiveImportResponse")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class BackbaseArchiveImportResponse {

    /**
     * The status starts as "OK" and is only ever moved to "WARN" by the setters below; none of
     * them sets it back.
     */
    private String status = "OK";
    private String missingPortals;
    private String missingContents;
    private String missingRepositories;

    /**
     * Returns the status of this import, OK by default and WARN when anything is missing.
     *
     * @return the status of this import.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the missing portals.
     *
     * @return the missing portals.
     */
    public String getMissingPortals() {
        return missingPortals;
    }

    public void setMissingPortals(String missingPortals) {
        // Blank or null input leaves the status alone, but it is still stored, so an earlier
        // warning survives clearing the field.
        if (StringUtils.isNotBlank(missingPortals)) {
            setStatus("WARN");
        }
        this.missingPortals = missingPortals;
    }

    /**
     * Returns the missing contents.
     *
     * @return the missing contents.
     */
    public String getMissingContents() {
        return missingContents;
    }

    public void setMissingContents(String missingContents) {
        // Same rule as for missing portals: any non-blank value makes the status "WARN".
        if (StringUtils.isNotBlank(missingContents)) {
            setStatus("WARN");
        }
        this.missingContents = missingContents;
    }

    /**
     * Returns the missing content repositories.
     *
     * @return the missing content repositories.
     */
    public String getMissingRepositories() {
        return missingRepositories;
    }

    public void setMissingRepositories(String missingRepositories) {
        // Any non-blank value makes the status "WARN"; a blank value never resets it.
        if (StringUtils.isNotBlank(missingRepositories)) {
            setStatus("WARN");
        }
        this.missingRepositories = missingRepositories;
    }

}
