/*
 * An export request for one portal, marshalled as "portalExportRequest" through property access.
 * It holds the portal name and three flags: include content, include groups and model only. It
 * also derives the package id prefix from the name.
 */
package com.galdalor.portal.orchestrator.domain.importexport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "portalExportRequest")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PortalExportRequest {

    private String portalName;
    /**
     * These are boxed Booleans that default to false only through the field initialisers. The
     * four-argument constructor and the setters can replace them with null.
     */
    private Boolean includeContent = false;
    private Boolean includeGroups = false;
    private Boolean modelOnly = false;

    public PortalExportRequest() {
    }

    public PortalExportRequest(String pPortalName, Boolean includeContent, Boolean includeGroups, Boolean modelOnly) {

        this.portalName = pPortalName;
        this.includeContent = includeContent;
        this.includeGroups = includeGroups;
        this.modelOnly = modelOnly;
    }

    public String getPortalName() {
        return portalName;
    }

    public void setPortalName(String pPortalName) {
        this.portalName = pPortalName;
    }

    /**
     * Built from the current name each time it is called. For example, portal "retail" gives
     * "Portal-retail", and a null name gives "Portal-null".
     */
    public String getPackageIdPrefix() {
        return "Portal-" + getPortalName();
    }

    public Boolean getIncludeContent() {
        return includeContent;
    }

    public void setIncludeContent(Boolean pIncludeContent) {
        this.includeContent = pIncludeContent;
    }

    public Boolean getIncludeGroups() {
        return includeGroups;
    }

    public void setIncludeGroups(Boolean pIncludeGroups) {
        this.includeGroups = pIncludeGroups;
    }

    public Boolean getModelOnly() {
        return modelOnly;
    }

    public void setModelOnly(final Boolean modelOnly) {
        this.modelOnly = modelOnly;
    }
}
