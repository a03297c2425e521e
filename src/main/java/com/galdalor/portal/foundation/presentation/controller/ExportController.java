package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.foundation.business.process.ExportBusinessProcess;
import com.galdalor.portal.foundation.business.service.ResourceExportBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.presentation.exceptions.ExportNotAvailableException;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Controller for processing export related requests.
 */
@Controller
public class ExportController extends AbstractBaseController {

    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String ATTACHMENT = "attachment; filename=";
    private static final String DOUBLE_QUOTE = "\"";
    /**
     * Prefix removed from the matched path to get the resource path; it must match
     * EXPORT_FILES_EXPR without the wildcard.
     */
    private static final String EXPORT_FILES = "/export/files/";
    private static final String EXPORT_FILES_EXPR = "/export/files/**";
    private final ResourceExportBusinessService resourceExportService;
    private Environment environment;
    private ExportBusinessProcess exportBusinessProcess;

    /**
     * Creates an instance of <code>ExportController</code>.
     *
     * @param resourceExportBusinessService the resource export business service
     * @param pExportBusinessProcess the export business process
     * @param xmlMarshaller the XML marshaller
     * @param pApplicationConfiguration the application configuration
     * @param env the environment
     */
    @Autowired
    public ExportController(
            ResourceExportBusinessService resourceExportBusinessService,
            @Qualifier("exportBusinessProcess") ExportBusinessProcess pExportBusinessProcess,
            @Qualifier("jaxb2Marshaller") Marshaller xmlMarshaller,
            ApplicationConfiguration pApplicationConfiguration,
            Environment env) {

        super(xmlMarshaller, pApplicationConfiguration);
        exportBusinessProcess = pExportBusinessProcess;
        resourceExportService = resourceExportBusinessService;
        this.environment = env;
    }

    /**
     * Export a portal
     *
     * @param pPortalName the portal name.
     * @param includeGroups indicates whether to include groups when exporting the portal
     *
     * @return the portal.
     *
     * @throws FoundationException in case the export fails.
     */
    @RequestMapping(value = "/export/portal", method = RequestMethod.GET)
    public ResponseEntity<ExportBundle> exportPortal(
            @RequestParam("portalName") String pPortalName,
            @RequestParam("includeGroups") boolean includeGroups)
            throws FoundationException {
        ExportBundle exportBundle = exportBusinessProcess.exportPortal(pPortalName, includeGroups);
        return new ResponseEntity<>(exportBundle, new HttpHeaders(), HttpStatus.OK);
    }

    /**
     * Export a template resource.
     *
     * @param servletRequest the servlet request.
     *
     * @return the resource.
     *
     * @throws IOException when reading the file content failed.
     * @throws ItemNotFoundException when the resource could not be found.
     */
    @RequestMapping(EXPORT_FILES_EXPR)
    @ResponseBody
    public byte[] exportTemplateResource(ServletRequest servletRequest)
            throws IOException, ItemNotFoundException {

        // Spring supplies the part of the URL matched by the mapping, such as
        // /export/files/a/b.css, which the wildcard route needs.
        String urlPath = (String) servletRequest.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
        // For /export/files/a/b.css this gives a/b.css, with slashes turned into the platform
        // separator.
        String filePath = StringUtils.substringAfter(urlPath, EXPORT_FILES).replace("/", File.separator);

        // Any path containing '..' is rejected before the file is read, so requests cannot step
        // out of the export directory.
        if (filePath.contains("..")) {
            throw new FoundationIllegalArgumentException("Path may not contain '..'");
        }

        return resourceExportService.exportResourceFile(filePath);
    }

    /**
     * Export an item package.
     *
     * @param itemName the item name.
     *
     * @return the export package.
     *
     * @throws ItemNotFoundException in case the item could not be found
     * @throws IOException in case of input/output exceptions
     * @throws ExportNotAvailableException in case the export is disabled
     * @throws FoundationDataException in case the export fails
     */
    @RequestMapping(value = "/export/package/{itemName}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> exportItem(
            @PathVariable("itemName") String itemName)
            throws ItemNotFoundException, IOException,
            ExportNotAvailableException, FoundationDataException {

        // Requests without a context item are exported with the fixed context name [BBHOST].
        return exportItem("[BBHOST]", itemName);
    }

    /**
     * Export an item package.
     *
     * @param contextItemname the context item name.
     * @param itemName        the item name.
     *
     * @return the item.
     *
     * @throws ItemNotFoundException in case the item could not be found
     * @throws IOException in case of input/output exceptions
     * @throws ExportNotAvailableException in case the export is disabled
     * @throws FoundationDataException in case the export fails
     */
    @RequestMapping(value = "/export/package/{contextItemname}/{itemName}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> exportItem(
            @PathVariable("contextItemname") String contextItemname,
            @PathVariable("itemName") String itemName)
            throws ItemNotFoundException, IOException, ExportNotAvailableException, FoundationDataException {

        // Package export is refused whenever the ps-exportimport-ext profile is active, before any
        // export work starts.
        if (isExternalProfileEnabled()) {
            throw new ExportNotAvailableException();
        }

        byte[] bytes = exportBusinessProcess.exportItemPackage(contextItemname, itemName);

        // The name is wrapped in double quotes so names with spaces survive in the header; item
        // widget becomes "widget.zip".
        String fileName = new StringBuilder().append(DOUBLE_QUOTE).
                append(itemName).append(".zip").append(DOUBLE_QUOTE).toString();

        HttpHeaders headers = new HttpHeaders();
        // Octet-stream together with the attachment disposition makes clients save the zip as a
        // file rather than display it.
        headers.add(CONTENT_TYPE, APPLICATION_OCTET_STREAM);
        headers.add(CONTENT_DISPOSITION, ATTACHMENT + fileName);

        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    /**
     * True when the active Spring profiles include ps-exportimport-ext.
     */
    private boolean isExternalProfileEnabled() {
        return environment.acceptsProfiles("ps-exportimport-ext");
    }
}
