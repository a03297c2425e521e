/*
 * The result of an export, marshalled as "exportResponse" with field access. It carries the
 * archive location, the archive size as text, the log file location, an identifier and an optional
 * list of validation messages.
 */
package com.galdalor.portal.orchestrator.domain.importexport;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "exportResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExportResponse {

    @XmlElement
    private String archiveLocation;
    @XmlElement
    private String archiveSize;
    @XmlElement
    private String logFileLocation;
    @XmlElement
    private String identifier;

    /**
     * nillable makes JAXB write the wrapper with xsi:nil="true" when the list is null, rather than
     * leaving it out. An empty list gives an empty wrapper.
     */
    @XmlElementWrapper(name = "validationMessages", nillable = true)
    @XmlElement(name = "validationMessage")
    private List<String> validationMessages;

    public ExportResponse() {
        super();
    }

    /**
     * The convenience constructor leaves validationMessages null, so that list is written as a nil
     * wrapper unless it is set later.
     */
    public ExportResponse(String pArchiveLocation, String pArchiveSize, String pLogFileLocation, String pidentifier) {

        this.archiveLocation = pArchiveLocation;
        this.archiveSize = pArchiveSize;
        this.logFileLocation = pLogFileLocation;
        this.identifier = pidentifier;
    }

    public String getArchiveLocation() {
        return archiveLocation;
    }

    public void setArchiveLocation(String pArchiveLocation) {
        this.archiveLocation = pArchiveLocation;
    }

    public String getArchiveSize() {
        return archiveSize;
    }

    public void setArchiveSize(String pArchiveSize) {
        this.archiveSize = pArchiveSize;
    }

    public String getLogFileLocation() {
        return logFileLocation;
    }

    public void setLogFileLocation(String pLogFileLocation) {
        this.logFileLocation = pLogFileLocation;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String pIdentifier) {
        this.identifier = pIdentifier;
    }

    public List<String> getValidationMessages() {
        return validationMessages;
    }

    public void setValidationMessages(List<String> validationMessages) {
        this.validationMessages = validationMessages;
    }

}
