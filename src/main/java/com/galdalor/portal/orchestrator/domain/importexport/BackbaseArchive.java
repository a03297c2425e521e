/*
 * Describes an exported archive and is marshalled as "backbaseArchiveDescriptor" through its
 * getter and setter pairs, because it uses property access. It carries a package id, version id,
 * export date, description and a flag telling whether content is included.
 */
package com.galdalor.portal.orchestrator.domain.importexport;

import java.util.Calendar;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "backbaseArchiveDescriptor")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class BackbaseArchive {

    private String packageId;
    private String versionId;
    private Calendar exportDate;
    private String description;
    private boolean includesContent;

    public BackbaseArchive(String pVersionId, Calendar pExportDate, String pDescription, boolean pIncludesContent) {

        // A new random UUID string is made on every call, so two archives built with the same
        // arguments still get different package ids.
        this.packageId = UUID.randomUUID().toString();
        this.versionId = pVersionId;
        this.exportDate = pExportDate;
        this.description = pDescription;
        this.includesContent = pIncludesContent;
    }

    /**
     * JAXB uses this constructor. It leaves every field unset, including the package id, until the
     * setters run.
     */
    public BackbaseArchive() {

    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String pPackageId) {
        this.packageId = pPackageId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String pVersionId) {
        this.versionId = pVersionId;
    }

    public Calendar getExportDate() {
        return exportDate;
    }

    public void setExportDate(Calendar pExportDate) {
        this.exportDate = pExportDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String pDescription) {
        this.description = pDescription;
    }

    public boolean isIncludesContent() {
        return includesContent;
    }

    public void setIncludesContent(boolean pIncludesContent) {
        this.includesContent = pIncludesContent;
    }

}
