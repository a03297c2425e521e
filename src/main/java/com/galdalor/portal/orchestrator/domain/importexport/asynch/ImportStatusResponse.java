/*
 * JAXB serializes this class through its fields as an importStatus element. Most values are plain
 * strings plus a start date. lastUserImport nests a second element of the same type for the
 * caller's own earlier import, and it is set after construction. One constructor carries only a
 * status, and the no-argument one lets JAXB read the element back.
 */
package com.galdalor.portal.orchestrator.domain.importexport.asynch;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a status request of the asynchronous import: the current import and, where the
 * caller started one, the caller's last import.
 */
@XmlRootElement(name = "importStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImportStatusResponse {

    @XmlElement(name = "portalName")
    private String portalName;
    @XmlElement(name = "status")
    private String status;
    @XmlElement(name = "message")
    private String message;
    @XmlElement(name = "userName")
    private String userName;
    @XmlElement(name = "startDate")
    private Calendar startDate;
    /**
     * One nested level of the same type; it stays null unless setLastUserImport is called, and
     * JAXB then leaves the element out.
     */
    @XmlElement(name = "lastUserImport")
    private ImportStatusResponse lastUserImport;

    public ImportStatusResponse() {
    }

    /**
     * Only the status is set; the other fields stay null and are left out of the XML.
     */
    public ImportStatusResponse(final String pStatus) {
        this.status = pStatus;
    }

    public ImportStatusResponse(final String pPortalName, final String pStatus, final String pMessage,
            final String pUserName, final Calendar pStartDate) {
        this.portalName = pPortalName;
        this.status = pStatus;
        this.message = pMessage;
        this.userName = pUserName;
        this.startDate = pStartDate;
    }

    public String getPortalName() {
        return portalName;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getUserName() {
        return userName;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public ImportStatusResponse getLastUserImport() {
        return lastUserImport;
    }

    public void setLastUserImport(final ImportStatusResponse pLastUserImport) {
        this.lastUserImport = pLastUserImport;
    }
}
