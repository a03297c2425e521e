package com.galdalor.portal.orchestrator.domain.importexport.asynch;

import java.util.Date;

/**
 * An entry of the import history: one import of a package (named by its portal or secure name),
 * who started it, when it started and ended, and how it ended.
 */
public class ImportHistoryLog {

    /**
     * Storage id; newer entries have higher ids.
     */
    private Long itemId;
    private String portalName;
    private ImportStatus status;
    private Date startDate;
    private Date endDate;
    private String message;
    /**
     * Neither constructor sets the end date, message, creator or item id. They stay null until
     * their setters run.
     */
    private String creatorUserId;

    /**
     * Leaves every field null, including the start date.
     */
    public ImportHistoryLog() {
    }

    /**
     * The start date is taken at construction.
     */
    public ImportHistoryLog(final String pPortalName, final ImportStatus pStatus) {
        // The item id stays null here and is assigned later through setItemId.
        this.portalName = pPortalName;
        this.status = pStatus;
        this.startDate = new Date();
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(final Long pItemId) {
        this.itemId = pItemId;
    }

    public String getPortalName() {
        return portalName;
    }

    public void setPortalName(final String pPortalName) {
        this.portalName = pPortalName;
    }

    public ImportStatus getStatus() {
        return status;
    }

    public void setStatus(final ImportStatus pStatus) {
        this.status = pStatus;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(final Date pStartDate) {
        this.startDate = pStartDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(final Date pEndDate) {
        this.endDate = pEndDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String pMessage) {
        this.message = pMessage;
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }

    public void setCreatorUserId(final String pCreatorUserId) {
        this.creatorUserId = pCreatorUserId;
    }
}
