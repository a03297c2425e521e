package com.galdalor.portal.orchestrator.domain.importexport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity class for holding a reference to an exported bundle, and any messages.
 */
@XmlRootElement(name = "exportResponse")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ExportResponse {
    /**
     * Kept as a String, so the size reaches XML exactly as the caller formatted it, with no
     * numeric conversion.
     */
    private String archiveLocation;
    private String archiveSize;
    private String logFileLocation;
    private String identifier;

    /**
     * JAXB needs this no-argument constructor to build the object when unmarshalling; every field
     * then stays null until its setter runs.
     */
    public ExportResponse() {
    }

    /**
     * Creates a new entity.
     *
     * @param pArchiveLocation reference to the zip archive.
     * @param pArchiveSize     size in bytes
     * @param pLogFileLocation reference to the log file
     * @param pidentifier      viewing session identifier
     */
    public ExportResponse(String pArchiveLocation, String pArchiveSize, String pLogFileLocation,
            String pidentifier) {
        this.archiveLocation = pArchiveLocation;
        this.archiveSize = pArchiveSize;
        this.logFileLocation = pLogFileLocation;
        this.identifier = pidentifier;
    }

    /**
     * PROPERTY access maps these getter/setter pairs, not the fields, so renaming one of them
     * renames its XML element.
     */
    public String getArchiveLocation() {
        return archiveLocation;
    }

    public void setArchiveLocation(String pArchiveLocation) {
        archiveLocation = pArchiveLocation;
    }

    public String getArchiveSize() {
        return archiveSize;
    }

    public void setArchiveSize(String pArchiveSize) {
        archiveSize = pArchiveSize;
    }

    public String getLogFileLocation() {
        return logFileLocation;
    }

    public void setLogFileLocation(String pLogFileLocation) {
        logFileLocation = pLogFileLocation;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String pIdentifier) {
        identifier = pIdentifier;
    }
}
