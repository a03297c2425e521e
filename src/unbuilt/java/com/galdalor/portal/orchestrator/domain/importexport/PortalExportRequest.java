package com.galdalor.portal.orchestrator.domain.importexport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity class for holding details of an export request.
 */
@XmlRootElement(name = "portalExportRequest")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PortalExportRequest {
    private String portalName;
    /**
     * Both flags default to false for the no-argument path, but the three-argument constructor can
     * still set them to null.
     */
    private Boolean includeContent = false;
    private Boolean includeGroups = false;

    public PortalExportRequest() {
    }

    /**
     * Creates a new entity.
     *
     * @param pPortalName    name of portal to export. Not null.
     * @param includeContent whether content should be included.
     * @param includeGroups  whether groups should be included
     */
    public PortalExportRequest(String pPortalName, Boolean includeContent, Boolean includeGroups) {
        // A null portal name is not rejected here; it only shows up later as "Portal-null" from
        // getPackageIdPrefix.
        this.portalName = pPortalName;
        this.includeContent = includeContent;
        this.includeGroups = includeGroups;
    }

    public String getPortalName() {
        return portalName;
    }

    public void setPortalName(String pPortalName) {
        portalName = pPortalName;
    }

    /**
     * Derived, not stored: for portal "retail" this returns "Portal-retail". Because it is a
     * getter with no setter under PROPERTY access, JAXB may also write it out.
     */
    public String getPackageIdPrefix() {
        return "Portal-" + getPortalName();
    }

    public Boolean getIncludeContent() {
        return includeContent;
    }

    public void setIncludeContent(Boolean pIncludeContent) {
        includeContent = pIncludeContent;
    }

    public Boolean getIncludeGroups() {
        return includeGroups;
    }

    public void setIncludeGroups(Boolean pIncludeGroups) {
        includeGroups = pIncludeGroups;
    }
}
