package com.galdalor.portal.orchestrator.business.service.importexport.impl;

import com.galdalor.portal.orchestrator.business.service.importexport.ImportExportConfigurationService;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportHistoryService;
import com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportHistoryLog;
import com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportStatus;
import com.galdalor.portal.orchestrator.integration.persistence.ImportHistoryLogDao;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the ImportHistoryService interface
 *
 */

@Service("importHistoryService")
public class ImportHistoryServiceImpl implements ImportHistoryService {

    private final ImportHistoryLogDao importHistoryLogDao;
    private final boolean isAsyncImportAllowed;

    @Autowired
    public ImportHistoryServiceImpl(
            @Qualifier("importHistoryLogDao") final ImportHistoryLogDao importHistoryLogDao, ImportExportConfigurationService pConfigurationService) {
        this.importHistoryLogDao = importHistoryLogDao;
        // The setting is read once at construction, so later configuration changes do not reach
        // this service.
        isAsyncImportAllowed = pConfigurationService.isAsynchImportAllowed();
    }

    /**
     * Creates a new import entry on the File Import Log and returns the created entity
     *
     * @param portalName Name of the portal the import is created for
     * @param userName   The user name that initiates the import
     * @return the created import log entity
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImportHistoryLog createImportLogEntry(final String portalName, final String userName) {
        // Every new entry starts as IN_PROGRESS, which is the state isImportInProgress and
        // cancelCurrentImport test for.
        final ImportHistoryLog importHistoryLog = new ImportHistoryLog(portalName,
                ImportStatus.IN_PROGRESS);
        importHistoryLog.setCreatorUserId(userName);
        // The entry is persisted inside this transaction; if the add fails, the exception triggers
        // a rollback because rollbackFor covers checked exceptions too.
        importHistoryLogDao.addLog(importHistoryLog);
        return importHistoryLog;
    }

    /**
     * Finishes the import for a given portal name and sets the import status to SUCCESS Sets the end date to now, and
     * updates the import entity. It is expected that only one entry per portal name will be operating at a time
     *
     * @param portalName the name of the portal to finish the last import for
     * @return the updated import entity
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImportHistoryLog finishSuccessfulImportForPortal(final String portalName) {
        // Finds the portal's current entry whatever its status, so a cancelled entry found here is
        // overwritten with SUCCESS.
        final ImportHistoryLog importHistoryLog = importHistoryLogDao.getCurrentImportEntryForPortal(
                portalName);

        //No import entry to finish
        if (importHistoryLog == null) {
            // Returning null lets callers finish an import that was never logged without an
            // exception.
            return null;
        }

        importHistoryLog.setEndDate(new Date());
        importHistoryLog.setStatus(ImportStatus.SUCCESS);
        importHistoryLogDao.updateLog(importHistoryLog);
        return importHistoryLog;
    }

    /**
     * Finishes the import for a given portal name and sets the import status to SUCCESS Sets the end date to now, and
     * updates the import entity. It is expected that only one entry per portal name will be operating at a time
     *
     * @param portalName    the name of the portal to finish the last import for
     * @param errorMessage message to write to the import log entry
     * @return the updated import entity
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImportHistoryLog finishSuccessfulImportForPortal(final String portalName, final String errorMessage) {
        final ImportHistoryLog importHistoryLog = importHistoryLogDao.getCurrentImportEntryForPortal(
                portalName);

        //No import entry to finish
        if (importHistoryLog == null) {
            return null;
        }

        importHistoryLog.setEndDate(new Date());
        importHistoryLog.setStatus(ImportStatus.SUCCESS);
        // Despite its name, this parameter is stored as the entry message on a successful import.
        importHistoryLog.setMessage(errorMessage);
        importHistoryLogDao.updateLog(importHistoryLog);
        return importHistoryLog;
    }

    /**
     * Finishes the import for a given portal name and sets the import status to FAILED Sets the end date to now, and
     * updates the import entity. It is expected that only one entry per portal name will be operating at a time
     *
     * @param portalName   the name of the portal to finish the last import for
     * @param errorMessage message describing the cause of failure
     * @return the updated import entity
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImportHistoryLog finishFailedImportForPortal(final String portalName,
                                                        final String errorMessage) {
        final ImportHistoryLog importHistoryLog = importHistoryLogDao.getCurrentImportEntryForPortal(
                portalName);

        //No import entry to finish
        if (importHistoryLog == null) {
            return null;
        }

        importHistoryLog.setEndDate(new Date());
        // FAILED sets the end date and message together, so the entry is complete in a single
        // update.
        importHistoryLog.setStatus(ImportStatus.FAILED);
        importHistoryLog.setMessage(errorMessage);
        importHistoryLogDao.updateLog(importHistoryLog);
        return importHistoryLog;
    }

    /**
     * Sets the import status of the current import to CANCELLED If the current import is not IN_PROGRESS, then return
     * null
     *
     * @return the import entry that has been cancelled, if there is no import entry that is IN_PROGRESS, return null
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImportHistoryLog cancelCurrentImport() {
        final ImportHistoryLog importHistoryLog = importHistoryLogDao.getCurrentImportEntry();

        //No import entry to cancel
        if (importHistoryLog == null || !ImportStatus.IN_PROGRESS.equals(
                importHistoryLog.getStatus())) {
            return null;
        }

        // No end date is set here; the entry remains "cancelling" until finishImportCancellation
        // stamps it.
        importHistoryLog.setStatus(ImportStatus.CANCELLED);
        importHistoryLogDao.updateLog(importHistoryLog);
        return importHistoryLog;
    }

    /**
     * Finishes the import cancellation for the current import and sets the end date of the current import If the current
     * import is not CANCELLED, then return null
     *
     * @return the import entry that is cancelled, if there is no import entry that is CANCELLED, return null
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImportHistoryLog finishImportCancellation() {
        final ImportHistoryLog importHistoryLog = importHistoryLogDao.getCurrentImportEntry();

        //No cancelled import entry to finish
        if (importHistoryLog == null || !ImportStatus.CANCELLED.equals(
                importHistoryLog.getStatus())) {
            return null;
        }

        // Setting the end date is what makes isImportCancelling return false for this entry.
        importHistoryLog.setEndDate(new Date());
        importHistoryLogDao.updateLog(importHistoryLog);
        return importHistoryLog;
    }

    /**
     * Checks if an import is in progress
     *
     * @return true if an import is in progress, false otherwise
     */
    @Override
    @Transactional
    public boolean isImportInProgress() {
        final ImportHistoryLog importHistoryLog = importHistoryLogDao.getCurrentImportEntry();
        // getStatus is assumed non-null; a null status would throw NullPointerException here.
        return importHistoryLog != null && importHistoryLog.getStatus().equals(ImportStatus.IN_PROGRESS);
    }

    /**
     * Checks if an import is cancelling
     *
     * @return true if an import is cancelling, false otherwise
     */
    @Override
    @Transactional
    public boolean isImportCancelling() {
        final ImportHistoryLog importHistoryLog = importHistoryLogDao.getCurrentImportEntry();
        // A cancelled entry counts as cancelling only until its end date is set, which separates a
        // pending cancellation from a finished one.
        return importHistoryLog != null && importHistoryLog.getStatus().equals(ImportStatus.CANCELLED)
                && importHistoryLog.getEndDate() == null;
    }

    /**
     * Retrieves the current import entry in the system
     *
     * @return the current import entry
     */
    @Override
    @Transactional
    public ImportHistoryLog getCurrentImportEntry() {
        return importHistoryLogDao.getCurrentImportEntry();
    }


    /**
     * Retrieves the last import entry made by the given user
     *
     * @param userName the user that initiated the import
     * @return the last import entry made by the user
     */
    @Override
    @Transactional
    public ImportHistoryLog getLastImportEntryForUser(final String userName) {
        return importHistoryLogDao.getLastImportEntryForUser(userName);
    }
}
