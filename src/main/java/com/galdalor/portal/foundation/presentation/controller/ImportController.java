/*
 * Serves the portal server's import screens and import endpoints. A GET on /import reads import
 * metadata from the importer and builds an ImportForm that preselects every portal, every listed
 * item of each catalog, template, container and widget file, and groups and users when present.
 * The POST on /import copies the submitted choices onto the metadata and starts the importer.
 * Other POST endpoints pass an export bundle, the file-system portal, uploaded bundle files or
 * catalog packages to the business processes, writing uploads to randomly named temp files first.
 * Runtime failures are logged through ControllerExceptionLogger and rethrown, while the package
 * endpoints report failures inside an ImportResponse instead.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.exceptions.ImportException;
import com.galdalor.portal.foundation.business.importer.ImportFileInfo;
import com.galdalor.portal.foundation.business.importer.ImportMetaData;
import com.galdalor.portal.foundation.business.importer.ImportPortal;
import com.galdalor.portal.foundation.business.importer.Importer;
import com.galdalor.portal.foundation.business.process.CatalogItemImportBusinessProcess;
import com.galdalor.portal.foundation.business.process.ImportBusinessProcess;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.presentation.logging.ControllerExceptionLogger;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.model.ImportResponse;
import com.galdalor.portal.foundation.presentation.model.ImportResponseLevel;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Class meant for importing portals to the Portal Server.
 * <p>
 * It shows a list of portals that the importer can import, you select the portals that you need to import
 * and start the import.
 */

@Controller
public class ImportController extends AbstractBaseController {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ImportController.class);
    private final Importer importer;
    private final ImportBusinessProcess importBusinessProcess;
    private final CatalogItemImportBusinessProcess catalogItemImportBusinessProcess;
    /**
     * Shared zero-length array used when the optional p parameter is absent, so the business
     * processes and the debug log never receive null.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Each collaborator is chosen by bean name; the marshaller and configuration go to the base
     * controller, and the three import services are kept for the handlers below.
     */
    @Autowired
    public ImportController(
            @Qualifier("importBusinessProcess") ImportBusinessProcess pImportBusinessProcess,
            @Qualifier("catalogItemImportBusinessProcess") CatalogItemImportBusinessProcess pCatalogItemImportBusinessProcess,
            @Qualifier("importer") Importer pImporter, @Qualifier("importMarshaller") Marshaller xmlMarshaller,
            ApplicationConfiguration pApplicationConfiguration) {
        super(xmlMarshaller, pApplicationConfiguration);
        this.importer = pImporter;
        this.importBusinessProcess = pImportBusinessProcess;
        this.catalogItemImportBusinessProcess = pCatalogItemImportBusinessProcess;
    }

    @RequestMapping(value = "/import", method = RequestMethod.GET)
    public ModelAndView selectImport() throws FoundationException, IOException {
        ImportMetaData importMetaData = importer.readImportMetadata();

        // One map serves all four file kinds and is keyed only by file name; startImport later
        // looks each file up by that same name to learn which of its items to import.
        Map<String, Map<String, Boolean>> importServerItemFlags = new HashMap<String, Map<String, Boolean>>();
        List<ImportFileInfo> catalogFiles = importMetaData.getCatalogs();
        createDefaultServerFormItems(importServerItemFlags, catalogFiles);

        List<ImportFileInfo> templateFiles = importMetaData.getTemplates();
        createDefaultServerFormItems(importServerItemFlags, templateFiles);

        List<ImportFileInfo> containerFiles = importMetaData.getContainers();
        createDefaultServerFormItems(importServerItemFlags, containerFiles);

        List<ImportFileInfo> widgetFiles = importMetaData.getWidgets();
        createDefaultServerFormItems(importServerItemFlags, widgetFiles);

        // Sized to the portal count, since one entry is added per portal name.
        Map<String, ImportFormItem> portalMap = new HashMap<String, ImportFormItem>(importMetaData.getImportPortal().size());
        createDefaultPortalFormItems(importMetaData, portalMap);

        ImportForm importFormItems = new ImportForm();
        // Set import groups flag
        if (importMetaData.getGroups() != null) {
            // Both options are shown and preselected only when the metadata carries groups;
            // otherwise the flags keep their false defaults and the option stays hidden.
            importFormItems.setShowGroupsImport(true);
            importFormItems.setImportGroupsFlag(true);
        }

        // Set import users flag
        if (importMetaData.getUsers() != null) {
            // Same rule for users: shown and preselected only when the metadata lists them.
            importFormItems.setShowUsersImport(true);
            importFormItems.setImportUsersFlag(true);
        }

        importFormItems.setServerItems(importServerItemFlags);
        importFormItems.setPortals(portalMap);

        // The form goes under formObject and the metadata under importMetaData, the same names
        // startImport binds its parameters to.
        ModelAndView returnModelAndView = new ModelAndView("import/chooseImport");
        returnModelAndView.addObject("formObject", importFormItems);
        returnModelAndView.getModelMap().addAttribute("importMetaData", importMetaData);

        return returnModelAndView;
    }

    /*
     * Create a form item for the import form per server item.
     */
    private void createDefaultServerFormItems(Map<String, Map<String, Boolean>> importServerItemFlags, List<ImportFileInfo> serverItems) {
        // Every file gets an entry even when it lists no items, so its value is an empty map
        // rather than absent. Example: a file a.xml listing items x and y yields {a.xml: {x: true,
        // y: true}}, so both start out selected.
        for (ImportFileInfo serverItem : serverItems) {
            Map<String, Boolean> serverItemFlags = new HashMap<String, Boolean>();
            importServerItemFlags.put(serverItem.getFileName(), serverItemFlags);
            if (serverItem.getImportTheseItems() != null) {
                for (String serverItemName : serverItem.getImportTheseItems().keySet()) {
                    serverItemFlags.put(serverItemName, true);
                }
            }
        }
    }

    /*
     * Create a form item for the import form per portal.
     */
    private void createDefaultPortalFormItems(ImportMetaData importMetaData,
                                              Map<String, ImportFormItem> portalMap) {
        // Each portal defaults to import on and override off; portals sharing a name end up as one
        // entry.
        for (ImportPortal importPortal : importMetaData.getImportPortal()) {
            ImportFormItem importFormItem = new ImportFormItem();
            importFormItem.setImportIt(true);
            importFormItem.setDeleteIt(false);
            portalMap.put(importPortal.getName(), importFormItem);
        }
    }

    /**
     * Applies the user's choices and runs the import: group and user flags, each file's item
     * selection and each portal's import and override choice are copied onto the metadata before
     * importer.startImport runs.
     */
    @RequestMapping(value = "/import", method = RequestMethod.POST)
    public View startImport(HttpServletRequest request, @ModelAttribute("formObject") ImportForm importFormItems, @ModelAttribute("importMetaData") ImportMetaData importMetaData) throws IOException, FoundationException {

        // Falls back to a fresh read when binding produced no metadata or one without portals,
        // since the portal loop below walks the portal list.
        if (importMetaData == null || importMetaData.getImportPortal() == null
                || importMetaData.getImportPortal().size() == 0) {
            importMetaData = importer.readImportMetadata();
        }

        importMetaData.setImportGroups(importFormItems.isImportGroupsFlag());
        importMetaData.setImportUsers(importFormItems.isImportUsersFlag());

        // Handle the server items
        Map<String, Map<String, Boolean>> serverItems = importFormItems.getServerItems();
        // Each file's selection is replaced by the form's map for its file name. If the form still
        // holds its default lazy map, a name missing from the request yields a new empty map there
        // rather than null.
        List<ImportFileInfo> templateFiles = importMetaData.getTemplates();
        for (ImportFileInfo templateFile : templateFiles) {
            Map<String, Boolean> importTheseItems = serverItems.get(templateFile.getFileName());
            templateFile.setImportTheseItems(importTheseItems);
        }

        List<ImportFileInfo> containers = importMetaData.getContainers();
        for (ImportFileInfo container : containers) {
            Map<String, Boolean> importTheseItems = serverItems.get(container.getFileName());
            container.setImportTheseItems(importTheseItems);
        }

        List<ImportFileInfo> widgets = importMetaData.getWidgets();
        for (ImportFileInfo widget : widgets) {
            Map<String, Boolean> importTheseItems = serverItems.get(widget.getFileName());
            widget.setImportTheseItems(importTheseItems);
        }

        List<ImportFileInfo> catalogs = importMetaData.getCatalogs();
        for (ImportFileInfo catalog : catalogs) {
            Map<String, Boolean> importTheseItems = serverItems.get(catalog.getFileName());
            catalog.setImportTheseItems(importTheseItems);
        }

        // Handle the portal items
        Map<String, ImportFormItem> portalMap = importFormItems.getPortals();
        for (ImportPortal importPortal : importMetaData.getImportPortal()) {

            // With the form's default lazy map, a portal missing from the request gets a new
            // ImportFormItem here, which means import on and override off.
            ImportFormItem importFormItem = portalMap.get(importPortal.getName());
            LOGGER.debug("{} import: {}", importPortal.getName(), importFormItem.getImportIt());
            LOGGER.debug("{} clean: {}", importPortal.getName(), importFormItem.getDeleteIt());
            importPortal.setImportThis(importFormItem.getImportIt());
            // The form's deleteIt choice becomes the portal's override flag.
            importPortal.setOverride(importFormItem.getDeleteIt());
        }

        // Runtime failures are passed to ControllerExceptionLogger with the import-start event
        // codes for the Hibernate, ACL data access and transaction cases, then rethrown so the
        // request still fails.
        try {
            importer.startImport(importMetaData);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_START_IMPORT,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_START_IMPORT, LogEvents.ERROR.TRANSACTION_EX_START_IMPORT, e.getMessage());
            throw e;
        }

        // Redirects to the import page under the application's context path once the import call
        // returns.
        return new RedirectView(request.getContextPath() + "/import/");
    }

    /**
     * Hands a request-body export bundle to the import business process and answers 201 with no
     * body; on a runtime failure the bundle id is included in the logged event before rethrowing.
     */
    @RequestMapping(value = "/import/portal", method = RequestMethod.POST)
    public ResponseEntity<Void> importBundle(@RequestBody ExportBundle pExportBundle) throws FoundationException {

        try {
            importBusinessProcess.importBundle(pExportBundle);
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_IMPORT_BUNDLE,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_IMPORT_BUNDLE, LogEvents.ERROR.TRANSACTION_EX_IMPORT_BUNDLE, pExportBundle.getBundleId(), e.getMessage());
            throw e;
        }
        return new ResponseEntity<Void>(HttpStatus.CREATED);
    }


    /**
     * Takes no input: the business process imports the portal from the file system, and 201 is
     * returned on success.
     */
    @RequestMapping(value = "/import/files/portal", method = RequestMethod.POST)
    public ResponseEntity importPortal() throws FoundationException {
        try {
            importBusinessProcess.importPortalFromFileSystem();
        } catch (RuntimeException e) {
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_IMPORT_PORTAL,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_IMPORT_PORTAL, LogEvents.ERROR.TRANSACTION_EX_IMPORT_PORTAL, e.getMessage());
            throw e;
        }
        return new ResponseEntity<Void>(HttpStatus.CREATED);
    }

    /**
     * imports portal bundles.
     *
     * @param portalServerBundle portal server bundle which contains portal artifacts. Upload this as multipart/form-data file upload.
     * @param resourceBundle     resource bundle which contains container and widget resources. Upload this as multipart/form-data file upload.
     * @param portalsToAddTo     specifies optional portals to import to
     * @return HTTP Status 201 if successful, with the missing portals as a comma separated string
     */
    @RequestMapping(value = "/import/bundles", method = RequestMethod.POST)
    public ResponseEntity<String> importBundles(
            @RequestParam(value = "portalServerBundle", required = false) MultipartFile portalServerBundle,
            @RequestParam(value = "resourceBundle", required = false) MultipartFile resourceBundle,
            @RequestParam(value = "p", required = false, defaultValue = "") String[] portalsToAddTo
    ) throws FoundationException {

        // Normalised to an empty array so the log line and importBundles always receive a non-null
        // array.
        if (portalsToAddTo == null) {
            portalsToAddTo = EMPTY_STRING_ARRAY;
        }
        // Both uploads are optional parameters, so a missing part is logged as null.
        LOGGER.debug("importBundles({}, {}, {})", portalServerBundle == null ? null : portalServerBundle.getOriginalFilename(), resourceBundle == null ? null : resourceBundle.getOriginalFilename(), Arrays.asList(portalsToAddTo));
        try {

            // Both uploads become File objects in every case, so importBundles never gets null; a
            // missing upload is a temp-directory path with nothing written to it.
            File portalServerBundleFile = createFileFromUpload(portalServerBundle);
            File resourceBundleFile = createFileFromUpload(resourceBundle);

            // The returned names are the missing portals; for example [a, b] becomes the body a,b
            // and an empty list gives an empty body.
            List<String> missingPortals = importBusinessProcess.importBundles(
                    portalServerBundleFile, resourceBundleFile, portalsToAddTo
            );

            // return the result as a comma separated string
            return new ResponseEntity<String>(StringUtils.join(missingPortals, ','), HttpStatus.CREATED);
        } catch (IOException e) {
            // Read failures are wrapped in ImportException with the original exception as cause.
            LOGGER.error(LogEvents.ERROR.IMPORT_CONTROLLER_CANNOT_READ_FILE, e.getMessage());
            throw new ImportException(e.getMessage(), e);
        } catch (CmisConnectionException e) {
            // CMIS exceptions are runtime exceptions, so these two catches must stay before the
            // RuntimeException catch; both become an ImportException with a fixed message and no
            // cause.
            LOGGER.error(LogEvents.ERROR.CONTENT_SERVICES_DOWN, e.getMessage());
            throw new ImportException("Content services seems to be down");
        } catch (CmisObjectNotFoundException e) {
            LOGGER.error(LogEvents.ERROR.CONTENT_SERVICES_DOWN, e.getMessage());
            throw new ImportException("Content services seems to be down");
        } catch (RuntimeException e) {
            // Remaining runtime failures are logged with both upload names, either of which may be
            // null, then rethrown.
            ControllerExceptionLogger.handle(e, LOGGER, LogEvents.ERROR.HIBERNATE_EX_IMPORT_BUNDLES,
                    LogEvents.ERROR.ACL_DATA_ACCESS_EX_IMPORT_BUNDLES, LogEvents.ERROR.TRANSACTION_EX_IMPORT_BUNDLES, portalServerBundle == null ? null : portalServerBundle.getOriginalFilename(), resourceBundle == null ? null : resourceBundle.getOriginalFilename(), e.getMessage());
            throw e;
        }
    }


    /**
     * Imports an uploaded package into the enterprise catalog, optionally adding it to the portals
     * named by p. The reply always carries an ImportResponse under response, rendered by the
     * marshalling view: INFO with SUCCESS unless a failure occurs.
     */
    @RequestMapping(value = "/import/package", method = RequestMethod.POST)
    public
    View importPackage(
            ModelMap pModelMap,
            @RequestParam("package") MultipartFile pPackage,
            @RequestParam(value = "p", required = false) String[] portalsToAddTo
    ) throws ItemNotFoundException {

        if (portalsToAddTo == null) {
            portalsToAddTo = EMPTY_STRING_ARRAY;
        }

        ImportResponse importResponse = new ImportResponse();
        importResponse.setLevel(ImportResponseLevel.INFO);
        importResponse.setMessage("SUCCESS");

        try {
            File packageFile = createFileFromUpload(pPackage);
            catalogItemImportBusinessProcess.importPackageToEnterpriseCatalog(packageFile, portalsToAddTo);
        } catch (ItemNotFoundException e) {
            throw e;
        } catch (Exception e) {
            importResponse.setLevel(ImportResponseLevel.ERROR);
            importResponse.setMessage(e.getMessage());
        }

        pModelMap.addAttribute("response", importResponse);
        return createMarshallingView();
    }

    /**
     * Same response handling as importPackage, but the package goes to the catalog of the portal
     * named in the path and no p list is read.
     */
    @RequestMapping(value = "/import/package/{portalName}", method = RequestMethod.POST)
    public
    View importPackageToPortal(
            ModelMap pModelMap,
            @PathVariable("portalName") String portalName,
            @RequestParam("package") MultipartFile pPackage
    ) throws ItemNotFoundException {


        ImportResponse importResponse = new ImportResponse();
        importResponse.setLevel(ImportResponseLevel.INFO);
        importResponse.setMessage("SUCCESS");

        try {
            File packageFile = createFileFromUpload(pPackage);
            catalogItemImportBusinessProcess.importPackageToPortalCatalog(packageFile, portalName);
        } catch (ItemNotFoundException e) {
            throw e;
        } catch (Exception e) {
            importResponse.setLevel(ImportResponseLevel.ERROR);
            importResponse.setMessage(e.getMessage());
        }

        pModelMap.addAttribute("response", importResponse);
        return createMarshallingView();
    }

    /**
     * Returns a fresh temp path on each call; transferTo may throw IOException, which each caller
     * handles.
     */
    private File createFileFromUpload(MultipartFile multipartFile) throws IOException {
        File result = createTempFile();
        // A missing or empty upload is never transferred, so the returned file may not exist on disk.
        if (multipartFile != null && !multipartFile.isEmpty()) {
            multipartFile.transferTo(result);
        }
        return result;
    }

    private File createTempFile() {
        // Joins the system temp directory with a random UUID so concurrent uploads get distinct
        // names; no file is created on disk here.
        return new File(FileUtils.getTempDirectoryPath() + "/" + UUID.randomUUID().toString());
    }
}
