/*
 * Exposes portal export over HTTP. A POST hands a portal export request to the export business
 * process and returns its response, and a GET streams a previously produced export file back as a
 * download. Both endpoints delegate all export work to the single ExportBusinessProcess injected
 * through the constructor. The controller itself only adjusts the request flags and builds the
 * download headers.
 */
package com.galdalor.portal.orchestrator.presentation.controller.importexport;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.process.importexport.ExportBusinessProcess;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorExportException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorExportExceptionType;
import com.galdalor.portal.orchestrator.domain.importexport.ExportRequestHolder;
import com.galdalor.portal.orchestrator.domain.importexport.ExportResponse;
import com.galdalor.portal.orchestrator.domain.importexport.PortalExportRequest;
import com.galdalor.portal.orchestrator.presentation.controller.BaseController;
import com.galdalor.portal.orchestrator.presentation.logging.LogEvents;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller("exportController")
public class ExportController extends BaseController {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ExportController.class);

    /**
     * Header names and values used to build the download response; the file name is wrapped in
     * DOUBLE_QUOTE and suffixed with BAR_EXTENSION.
     */
    public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String ATTACHMENT = "attachment; ";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String BAR_EXTENSION = ".bar";

    private final transient ExportBusinessProcess exportBusinessProcess;

    @Autowired
    public ExportController(ExportBusinessProcess pExportBusinessProcess) {
        this.exportBusinessProcess = pExportBusinessProcess;
    }

    /**
     * Unwraps the request from its holder and runs the export within the same HTTP request, so the
     * caller receives the business process's ExportResponse directly as the response body with
     * status 200.
     */
    @RequestMapping(value = "/export/exportrequests", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ExportResponse requestExport(
            @RequestBody ExportRequestHolder exportRequestHolder)
            throws OrchestratorExportException {

        PortalExportRequest exportRequest = exportRequestHolder.getExportRequest();
        // A model-only export never carries content: includeContent is forced to false here,
        // overriding whatever the client sent, before the request reaches the business process.
        if (exportRequest.getModelOnly()) {
            exportRequest.setIncludeContent(false);
        }
        return exportBusinessProcess.exportPortal(exportRequest);
    }

    /**
     * Looks up the export file by identifier and returns it with status 200 as an octet-stream
     * attachment; the stream is wrapped in an InputStreamResource and handed to Spring as the body
     * rather than read here.
     */
    @RequestMapping(value = "/export/files/{identifier}", method = RequestMethod.GET)
    public ResponseEntity downloadBackbaseArchive(@PathVariable("identifier")
            String identifier, HttpServletResponse response)
    {

        try {
            InputStream inputStream = exportBusinessProcess.downloadExportFile(identifier);
            InputStreamResource inputStreamResource = new InputStreamResource(inputStream);
            // Builds the quoted download name, e.g. identifier abc gives "abc.bar" with the quotes
            // included.
            String fileName = new StringBuilder(DOUBLE_QUOTE)
                    .append(identifier)
                    .append(BAR_EXTENSION)
                    .append(DOUBLE_QUOTE).toString();
            MultiValueMap<String, String> headers = createContentTypeHeaders(fileName);
            return new ResponseEntity(inputStreamResource, headers, HttpStatus.OK);
        }
        catch (FileNotFoundException fnfe) {
            // A missing file is logged and turned into an OrchestratorExportException carrying the
            // FILE_NOT_FOUND message, with the original exception kept as the cause.
            LOGGER.error(LogEvents.ERROR.ORCHESTRATOR_EXPORT_FILE_NOT_FOUND, fnfe);
            throw new OrchestratorExportException(OrchestratorExportExceptionType.FILE_NOT_FOUND.getMessage(), fnfe);
        }

    }

    /**
     * Produces the two headers in insertion order; for file name "abc.bar" the disposition value
     * becomes attachment; "abc.bar".
     */
    private MultiValueMap<String, String> createContentTypeHeaders(String pFileName) {
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add(CONTENT_TYPE, APPLICATION_OCTET_STREAM);
        headers.add(CONTENT_DISPOSITION, ATTACHMENT + pFileName);
        return headers;
    }
}
