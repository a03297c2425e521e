/*
 * Wraps a PortalExportRequest in an "exportRequest" root element and maps it through property
 * access.
 */
package com.galdalor.portal.orchestrator.domain.importexport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "exportRequest")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ExportRequestHolder {

    private PortalExportRequest exportRequest;

    public ExportRequestHolder() {
        super();
    }

    public ExportRequestHolder(PortalExportRequest pExportRequest) {
        this.exportRequest = pExportRequest;
    }

    public PortalExportRequest getExportRequest() {
        return exportRequest;
    }

    @XmlElementRef
    public void setExportRequest(PortalExportRequest pExportRequest) {
        this.exportRequest = pExportRequest;
    }
}
