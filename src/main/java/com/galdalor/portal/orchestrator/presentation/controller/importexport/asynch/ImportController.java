/*
 * Accepts portal archive uploads over HTTP and runs each import asynchronously on a fixed-size
 * thread pool, recording progress in an import history that also serves as a busy lock. An upload
 * is checked against the async-allowed flag and the history's in-progress state, saved to the
 * import folder, and then an ImportPortalJob is submitted. That job creates a history entry if
 * none is in progress, runs the import and marks the entry as succeeded or failed. The lock
 * endpoint creates the history entry without running anything, so a later secured upload under the
 * same name passes the busy check and its job reuses that entry.
 */
package com.galdalor.portal.orchestrator.presentation.controller.importexport.asynch;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.process.importexport.ImportBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.common.BundleBusinessService;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportExportConfigurationService;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportHistoryService;
import com.galdalor.portal.orchestrator.commons.exception.DetailedOrchestratorImportException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportExceptionType;
import com.galdalor.portal.orchestrator.commons.utils.ImportExportLocationUtils;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveImportResponse;
import com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportHistoryLog;
import com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportStatus;
import com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportStatusResponse;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.presentation.controller.BaseController;
import com.galdalor.portal.orchestrator.presentation.logging.LogEvents;
import com.galdalor.portal.orchestrator.presentation.security.UserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Asynchronous import endpoints.
 * <p/>
 * <ul>
 * <li>asynch/import/upload</li>
 * <li>asynch/import/upload/{secureName}</li>
 * <li>asynch/import/lock</li>
 * <li>asynch/import/checkStatus</li>
 * </ul>
 * <p/>
 */
@Controller("asynchImportController")
public class ImportController extends BaseController {

    private final transient BundleBusinessService bundleBusinessService;
    private final transient ImportExportConfigurationService configurationService;
    private final transient ImportBusinessProcess importBusinessProcess;
    /**
     * Pool sized once from configuration at construction; every ImportPortalJob submitted by
     * doUploadPackage runs on it, so no more imports execute at once than the configured thread
     * count.
     */
    private final ExecutorService executorService;
    private final ImportHistoryService importHistoryService;
    private final UserUtils userUtils;
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ImportController.class);
    /**
     * Substituted wherever the optional p parameter is absent, so each ImportPortalJob receives a
     * non-null array of portals.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Read once in the constructor rather than per request, so every endpoint checks the value
     * configured at startup.
     */
    private final boolean isAsyncImportAllowed;

    @Autowired
    public ImportController(BundleBusinessService pBundleBusinessService,
                            ImportExportConfigurationService pConfigurationService,
                            ImportBusinessProcess pImportBusinessProcess,
                            ImportHistoryService pImportHistoryService, UserUtils userUtils) {
        this.bundleBusinessService = pBundleBusinessService;
        this.configurationService = pConfigurationService;
        this.importBusinessProcess = pImportBusinessProcess;
        this.importHistoryService = pImportHistoryService;
        // Executors.newFixedThreadPool throws IllegalArgumentException when the configured maximum
        // is below 1, which would make construction of this controller fail.
        this.executorService = Executors.newFixedThreadPool(this.configurationService.getMaximumNumberOfImportThreads());
        this.isAsyncImportAllowed = configurationService.isAsynchImportAllowed();
        this.userUtils = userUtils;
    }

    /**
     * Unsecured upload, refused while any import is in progress; it answers 204 as soon as the job
     * is queued, without waiting for the import.
     */
    @RequestMapping(value = "/asynch/import/upload", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void uploadBackbaseArchive(@RequestParam(value = "file") MultipartFile pFile,
                                      @RequestParam(value = "p", required = false) String[] portalsToAddTo, HttpServletRequest httpServletRequest) {

        LOGGER.info("Incoming import file upload");

        // Both guards throw before the uploaded file is read, so a refused upload stores nothing
        // in the import folder.
        if (!isAsyncImportAllowed) {
            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_ASYNC_NOT_ALLOWED.getMessage());
        }

        if (this.importHistoryService.isImportInProgress()) {
            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_ASYNC_IS_BUSY.getMessage());
        }

        doUploadPackage(pFile, null, portalsToAddTo, httpServletRequest);
    }

    @RequestMapping(value = "/asynch/import/upload/{secureName}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void uploadBackbaseArchiveSecured(@RequestParam(value = "file") MultipartFile pFile,
                                             @PathVariable(value = "secureName") String secureName,
                                             @RequestParam(value = "p", required = false) String[] portalsToAddTo, HttpServletRequest httpServletRequest) {

        LOGGER.info("Incoming import file upload");

        if (!isAsyncImportAllowed) {
            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_ASYNC_NOT_ALLOWED.getMessage());
        }


        // Unlike the plain upload, a running import blocks this one only when it is recorded under
        // a different name. For example, an entry (IN_PROGRESS, "shop") lets secureName "shop"
        // proceed, such as after a lock call, while secureName "blog" is rejected as busy.
        ImportHistoryLog currentLog = importHistoryService.getCurrentImportEntry();
        if (currentLog != null && ImportStatus.IN_PROGRESS.equals(currentLog.getStatus()) &&
                ! secureName.equals(currentLog.getPortalName())) {

            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_ASYNC_IS_BUSY.getMessage());
        }

        doUploadPackage(pFile, secureName, portalsToAddTo, httpServletRequest);
    }

    /**
     * Reserves the import slot for secureName by writing a history entry now, without a file and
     * without submitting a job. The empty filename and portal list given to the job object are not
     * used, because only initiateImport is called and never call().
     */
    @RequestMapping(value = "/asynch/import/lock", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void initiateImportSecured(@RequestParam(value = "secureName") String secureName,
                                      @RequestParam(value = "p", required = false) String[] portalsToAddTo,
                                      HttpServletRequest httpServletRequest) {

        LOGGER.info("Incoming import file upload");

        if (!isAsyncImportAllowed) {
            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_ASYNC_NOT_ALLOWED.getMessage());
        }

        if (this.importHistoryService.isImportInProgress()) {
            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_ASYNC_IS_BUSY.getMessage());
        }

        if (portalsToAddTo == null) {
            portalsToAddTo = EMPTY_STRING_ARRAY;
        }
        User user = userUtils.createFromRequest(httpServletRequest);

        ImportPortalJob importPortalJob = new ImportPortalJob("", secureName, portalsToAddTo, user.getUsername());
        importPortalJob.initiateImport();
    }

    /**
     * Reports the current import; with no current entry it answers a bare SUCCESS, otherwise it
     * also attaches the caller's own most recent import when the history has one.
     */
    @RequestMapping(value = "/asynch/import/checkStatus", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ImportStatusResponse checkStatus(HttpServletRequest request) {
        ImportHistoryLog importHistoryLog = this.importHistoryService.getCurrentImportEntry();
        if (importHistoryLog == null) {
            return new ImportStatusResponse(ImportStatus.SUCCESS.name());
        } else {
            User user = userUtils.createFromRequest(request);
            ImportStatusResponse result = createStatusResponse(importHistoryLog);

            ImportHistoryLog userHistoryLog =  this.importHistoryService.getLastImportEntryForUser(user.getUsername());
            if (userHistoryLog != null){
                result.setLastUserImport(createStatusResponse(userHistoryLog));
            }

            return result;
        }
    }

    /**
     * Copies the history fields into a response, converting the entry's start Date into a Calendar
     * in the JVM's default time zone.
     */
    private ImportStatusResponse createStatusResponse(ImportHistoryLog importHistoryLog) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(importHistoryLog.getStartDate());

        return new ImportStatusResponse(importHistoryLog.getPortalName(), importHistoryLog.getStatus().name(),
                importHistoryLog.getMessage(), importHistoryLog.getCreatorUserId(), calendar);
    }

    /**
     * Saves the uploaded bytes into the configured import folder and queues the import. The
     * outcome of the import itself is recorded in the import history, not returned in this HTTP
     * response.
     */
    private void doUploadPackage(MultipartFile pFile, String secureName, String[] portalsToAddTo, HttpServletRequest httpServletRequest) {
        final User user = this.userUtils.createFromRequest(httpServletRequest);

        if (portalsToAddTo == null) {
            portalsToAddTo = EMPTY_STRING_ARRAY;
        }
        // The unsecured path passes null here, so its history entry is keyed by the
        // client-supplied original file name.
        if (secureName == null) {
            secureName = pFile.getOriginalFilename();
        }

        try {
            // The stream is closed in finally whether saving succeeds or throws. Any IOException
            // raised in this block, including one from close, is logged and rethrown as
            // ERROR_UPLOADING.
            InputStream inputStream = null;
            try {
                inputStream = pFile.getInputStream();
                String importLocation = ImportExportLocationUtils.importFolder(this.configurationService.getImportLocation());
                LOGGER.info("Storing incoming file into " + importLocation);
                // The job receives the stored file name returned by the bundle service, not the
                // upload's own name, so the import reads the saved copy after this request's
                // stream has been closed.
                final String filename = this.bundleBusinessService.saveInboundBundle(inputStream,
                        importLocation);
                LOGGER.info("Incoming file stored into " + importLocation + ", running import");

                ImportPortalJob importPortalJob = new ImportPortalJob(filename, secureName, portalsToAddTo, user.getUsername());
                executorService.submit(importPortalJob);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.ORCHESTRATOR_IMPORT_ERROR_UPLOADING, ioe);
            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_UPLOADING.getMessage(), ioe);
        }

    }

    /**
     * Holds one import's arguments and runs it on a pool thread; as an inner class it reaches the
     * controller's services through ImportController.this.
     */
    private class ImportPortalJob implements Callable<Void> {

        private String filename;
        private String packageName;
        private String[] portalsToAddTo;
        private String userName;

        ImportPortalJob(String filename, String packageName, String[] portalsToAddTo, String userName) {
            this.filename = filename;
            this.portalsToAddTo = portalsToAddTo;
            this.packageName = packageName;
            this.userName = userName;
        }

        @Override
        public Void call() throws OrchestratorImportException {
            // An entry already in progress, e.g. one written by the lock endpoint, is reused
            // instead of a second entry being created; the finish calls below identify the entry
            // by packageName.
            if (!ImportController.this.importHistoryService.isImportInProgress()) {
                ImportController.this.importHistoryService.createImportLogEntry(packageName, userName);
            }
            
            try {
                BackbaseArchiveImportResponse response = ImportController.this.importBusinessProcess
                        .importUploaded(filename, portalsToAddTo);
                
                // When the import reports missing repositories, they are recorded alongside the
                // success; a null or empty string takes the plain success call instead.
                if (StringUtils.hasLength(response.getMissingRepositories())) {
                	ImportController.this.importHistoryService.finishSuccessfulImportForPortal(this.packageName, response.getMissingRepositories());
                } else {
                	ImportController.this.importHistoryService.finishSuccessfulImportForPortal(this.packageName);
                }
                
                LOGGER.info("Import finished"); 
                return null;
            } catch (DetailedOrchestratorImportException ex){                
            	ImportController.this.importHistoryService.finishFailedImportForPortal(this.packageName, ex.getReason());
                throw ex;
            } catch (OrchestratorImportException ex){
                ImportController.this.importHistoryService.finishFailedImportForPortal(this.packageName, ex.getMessage());
                throw ex;
            } catch (RuntimeException ex){
                ImportController.this.importHistoryService.finishFailedImportForPortal(this.packageName, ex.getMessage());
                throw ex;
            }
        }

        /**
         * Writes the history entry unconditionally, whether or not an import is already in
         * progress; this is how the lock endpoint takes the import slot.
         */
        public void initiateImport() throws OrchestratorImportException {
            ImportController.this.importHistoryService.createImportLogEntry(packageName, userName);
        }
    }
}
