package com.galdalor.portal.orchestrator.presentation.controller.importexport;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.process.importexport.ImportBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.common.BundleBusinessService;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportExportConfigurationService;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportHistoryService;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorImportExceptionType;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorRuntimeException;
import com.galdalor.portal.orchestrator.commons.utils.ImportExportLocationUtils;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveImportResponse;
import com.galdalor.portal.orchestrator.domain.importexport.asynch.ImportHistoryLog;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.presentation.controller.BaseController;
import com.galdalor.portal.orchestrator.presentation.logging.LogEvents;
import com.galdalor.portal.orchestrator.presentation.security.UserUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Synchronous import. The upload is saved, imported and recorded in the import history, all within
 * the calling request.
 */
@Controller("importController")
public class ImportController extends BaseController {
    private final transient BundleBusinessService bundleBusinessService;
    private final transient ImportExportConfigurationService configurationService;
    private final transient ImportBusinessProcess importBusinessProcess;
    private final transient ImportHistoryService importHistoryService;
    private final transient UserUtils userUtils;

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ImportController.class);

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    @Autowired
    public ImportController(BundleBusinessService pBundleBusinessService, ImportExportConfigurationService pConfigurationService, ImportBusinessProcess pImportBusinessProcess,
                            ImportHistoryService importHistoryService, UserUtils userUtils) {
        this.bundleBusinessService = pBundleBusinessService;
        this.configurationService = pConfigurationService;
        this.importBusinessProcess = pImportBusinessProcess;
        this.importHistoryService = importHistoryService;
        this.userUtils = userUtils;
    }

    @RequestMapping(value = "/import/upload", method = RequestMethod.POST)
    public ResponseEntity<BackbaseArchiveImportResponse> uploadBackbaseArchive(@RequestParam(value = "file") MultipartFile pFile,
                                                                               @RequestParam(value = "p", required = false) String[] portalsToAddTo, HttpServletRequest httpServletRequest) {

        LOGGER.info("Incoming import file upload");
        // A new upload is rejected while another import is still running or being cancelled,
        // because the history service tracks a single current import.
        if(importHistoryService.isImportInProgress() || importHistoryService.isImportCancelling()){
            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_ASYNC_IS_BUSY.getMessage());
        }

        // "p" is optional. An empty array keeps importUploaded from ever receiving null.
        if (portalsToAddTo == null) {
            portalsToAddTo = EMPTY_STRING_ARRAY;
        }

        try {
            User user = userUtils.createFromRequest(httpServletRequest);
            // The history entry is created before the file is read, so failures from this point on
            // are recorded against it.
            importHistoryService.createImportLogEntry(pFile.getOriginalFilename(), user.getUsername());

            InputStream inputStream = null;
            HttpHeaders responseHeaders = new HttpHeaders();
            try {
                inputStream = pFile.getInputStream();
                String importLocation = ImportExportLocationUtils.importFolder(this.configurationService.getImportLocation());
                LOGGER.info("Storing incoming file into " + importLocation);
                final String filename = this.bundleBusinessService.saveInboundBundle(inputStream,
                        importLocation);
                LOGGER.info("Incoming file stored into " + importLocation + ", running import");
                BackbaseArchiveImportResponse backbaseArchiveImportResponse = this.importBusinessProcess
                        .importUploaded(filename, portalsToAddTo);
                LOGGER.info("Import finished");
                importHistoryService.finishSuccessfulImportForPortal(pFile.getOriginalFilename());
                return new ResponseEntity<>(backbaseArchiveImportResponse, responseHeaders, HttpStatus.OK);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException ioe) {
            importHistoryService.finishFailedImportForPortal(pFile.getOriginalFilename(), ioe.getMessage());
            LOGGER.error(LogEvents.ERROR.ORCHESTRATOR_IMPORT_ERROR_UPLOADING, ioe);
            throw new OrchestratorImportException(OrchestratorImportExceptionType.ERROR_UPLOADING.getMessage(), ioe);
        } catch (Exception ex){
            importHistoryService.finishFailedImportForPortal(pFile.getOriginalFilename(), ex.getMessage());
            throw ex;
        }
    }

    @RequestMapping(value = "/import/stop", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void stopImport(HttpServletRequest httpServletRequest) {
        // Only when the caller created the current import is it cancelled in the history and the
        // cancel dispatched to the business process; otherwise the refusal is only logged. A null
        // log means there was nothing to cancel, and the request still returns 200.
        ImportHistoryLog importHistoryLog = this.importHistoryService.getCurrentImportEntry();
        if(importHistoryLog != null){
            User user = userUtils.createFromRequest(httpServletRequest);
            // This throws a NullPointerException if the log has no creator user id.
            if(importHistoryLog.getCreatorUserId().equals(user.getUsername())){
                if(this.importHistoryService.cancelCurrentImport() != null){
                    this.importBusinessProcess.dispatchCancelImport();
                }
            } else {
                LOGGER.info(LogEvents.WARN.IMPORT_CANCEL_NOT_ALLOWED, user.getUsername(), importHistoryLog.getCreatorUserId());
            }
        }
    }

    /**
     * Starts importPortal with no upload and answers 201 once it returns.
     */
    @RequestMapping(value = "/import/files/portal", method = RequestMethod.POST)
    public ResponseEntity importBackbaseArchive() throws OrchestratorRuntimeException {
        this.importBusinessProcess.importPortal();
        return new ResponseEntity(HttpStatus.CREATED);
    }
}
