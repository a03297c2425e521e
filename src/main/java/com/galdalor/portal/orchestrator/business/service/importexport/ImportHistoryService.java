package com.galdalor.portal.orchestrator.business.service.importexport;

import com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportHistoryLog;

/**
 * Interface for the Import Entry Management
 * Used to manage entries used for tracking/logging asynchronous imports into the portal
 *
 */

public interface ImportHistoryService {

    /**
     * Creates a new import entry on the File Import Log and returns the created entity
     *
     * @param portalName Name of the portal the import is created for
     * @param userName   The user name that initiates the import
     * @return the created import log entity
     */
    ImportHistoryLog createImportLogEntry(String portalName, String userName);

    /**
     * Finishes the import for a given portal name and sets the import status to SUCCESS
     * Sets the end date to now, and updates the import entity.
     * It is expected that only one entry per portal name will be operating at a time
     *
     * @param portalName the name of the portal to finish the last import for
     * @return the updated import entity
     */
    ImportHistoryLog finishSuccessfulImportForPortal(String portalName);

    /**
     * Finishes the import for a given portal name and sets the import status to SUCCESS
     * Sets the end date to now, and updates the import entity.
     * It is expected that only one entry per portal name will be operating at a time
     *
     * @param portalName    the name of the portal to finish the last import for
     * @param successMessage message to write to the import log entry
     * @return the updated import entity
     */
    ImportHistoryLog finishSuccessfulImportForPortal(String portalName, String successMessage);

    /**
     * Finishes the import for a given portal name and sets the import status to FAILED
     * Sets the end date to now, and updates the import entity.
     * It is expected that only one entry per portal name will be operating at a time
     *
     * @param portalName   the name of the portal to finish the last import for
     * @param errorMessage message describing the cause of failure
     * @return the updated import entity
     */
    ImportHistoryLog finishFailedImportForPortal(String portalName, String errorMessage);

    /**
     * Sets the import status of the current import to CANCELLED
     * If the current import is not IN_PROGRESS, then return null
     *
     * @return the import entry that has been cancelled, if there is no import entry that is IN_PROGRESS, return null
     */
    ImportHistoryLog cancelCurrentImport();

    /**
     * Finishes the import cancellation for the current import and sets the end date of the current import
     * If the current import is not CANCELLED, then return null
     *
     * @return the import entry that is cancelled, if there is no import entry that is CANCELLED, return null
     */
    ImportHistoryLog finishImportCancellation();

    /**
     * Checks if an import is in progress
     *
     * @return true if an import is in progress, false otherwise
     */
    boolean isImportInProgress();

    /**
     * Checks if an import is cancelling
     *
     * @return true if an import is cancelling, false otherwise
     */
    boolean isImportCancelling();

    /**
     * Retrieves the current import entry in the system
     *
     * @return the current import entry
     */
    ImportHistoryLog getCurrentImportEntry();

    /**
     * Retrieves the last import entry made by the given user
     *
     * @param userName the user that initiated the import
     * @return the last import entry made by the user
     */
    ImportHistoryLog getLastImportEntryForUser(String userName);
}
