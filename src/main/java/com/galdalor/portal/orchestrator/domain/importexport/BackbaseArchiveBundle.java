/*
 * Pairs a BackbaseArchive descriptor with a length and a location. It has no JAXB annotations.
 * Until the setters are called, length is 0 and location is null.
 */
package com.galdalor.portal.orchestrator.domain.importexport;

public class BackbaseArchiveBundle {

    private BackbaseArchive backbaseArchive;
    private long length;
    private String location;

    public BackbaseArchiveBundle(BackbaseArchive pBackbaseArchive) {
        this.backbaseArchive = pBackbaseArchive;
    }

    public BackbaseArchive getBackbaseArchive() {
        return backbaseArchive;
    }

    public void setBackbaseArchive(BackbaseArchive pBackbaseArchive) {
        this.backbaseArchive = pBackbaseArchive;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long pLength) {
        this.length = pLength;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String pLocation) {
        this.location = pLocation;
    }

}
