/*
 * Exports a named portal into a zip archive and later serves finished archives back as streams.
 * exportPortal validates the request. doExport then creates a BackbaseArchive with a fresh package
 * id, pulls the portal model from the portal server, marshals it into the package's assembly
 * folder, checks the bundle's size and, when configured, its structure, saves content repository
 * bundles beside it, and has the bundle service pack the assembly folder into the export folder.
 * Non-fatal validation findings accumulate in one shared message list that ends up in the
 * ExportResponse. Size overflow, I/O and server failures stop the export with
 * OrchestratorExportException. downloadExportFile maps an identifier to a file under the
 * configured export location.
 */
package com.galdalor.portal.orchestrator.business.process.importexport.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.importexport.ExportBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.importexport.domain.ItemPlacement;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.BundleBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ContentBundleBusinessService;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportExportConfigurationService;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorExportException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorExportExceptionType;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.commons.utils.ImportExportLocationUtils;
import com.galdalor.portal.orchestrator.domain.BundleType;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchive;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveBundle;
import com.galdalor.portal.orchestrator.domain.importexport.ExportResponse;
import com.galdalor.portal.orchestrator.domain.importexport.PortalExportRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.FileSystemResource;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Implementation of ExportBusinessProcess.
 * <p>
 * This class defines the service behavior for the orchestrator export process.
 *
 */
@Component("exportBusinessProcess")
public class ExportBusinessProcessImpl implements ExportBusinessProcess {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ExportBusinessProcessImpl.class);

    /**
     * Passed as the first constructor argument of every BackbaseArchive built in doExport.
     */
    private static final String VERSION_ID = "5.7.3.0";

    /**
     * MessageFormat patterns for validation messages; each placeholder index matches the argument
     * order used where the pattern is formatted.
     */
    private static final String ITEM_PLACEMENT_MESSAGE_PATTERN =
            "Item placement for item with name {0} (area = {1}, order = {2}) has a duplicate in parent with name {3}";
    private static final String MISSING_PROPERTY_MESSAGE_PATTERN = "{0} property is missing for item with name {1}";
    private static final String EXTENDED_ITEM_NAME_MISSING_MESSAGE_PATTERN =
            "Extended item name is missing for item with name {0}";
    private static final String EXTENDED_ITEM_MISSING_MESSAGE_PATTERN =
            "Extended item with name {0} for item with name {1} is missing in the bundle";

    /**
     * Collaborators are assigned once in the constructor and never reassigned; transient keeps
     * them out of Java serialization of this bean.
     */
    private final transient ImportExportConfigurationService configurationService;
    private final transient ContentBundleBusinessService contentBundleBusinessService;
    private final transient ContentBusinessService contentBusinessService;
    private final transient PortalBusinessService portalBusinessService;
    private final transient BundleBusinessService bundleBusinessService;
    private final transient Jaxb2Marshaller marshaller;

    /**
     * Creates a new instance of this class.
     *
     * @param pConfigurationService
     *            the configuration service
     * @param pContentBundleBusinessService
     *            the content bundle business service
     * @param pContentBusinessService
     *            the content business service
     * @param pPortalBusinessService
     *            the portal business service
     * @param pBundleBusinessService
     *            the bundle busness service
     * @param pMarshaller
     *            the portal server marshaller
     */
    @Autowired
    public ExportBusinessProcessImpl(
            final ImportExportConfigurationService pConfigurationService,
            final ContentBundleBusinessService pContentBundleBusinessService,
            final ContentBusinessService pContentBusinessService,
            final PortalBusinessService pPortalBusinessService,
            final BundleBusinessService pBundleBusinessService,
            @Qualifier("portalServerMarshaller")
            final Jaxb2Marshaller pMarshaller) {

        configurationService = pConfigurationService;
        contentBundleBusinessService = pContentBundleBusinessService;
        contentBusinessService = pContentBusinessService;
        portalBusinessService = pPortalBusinessService;
        bundleBusinessService = pBundleBusinessService;
        marshaller = pMarshaller;
    }

    /**
     * Logs before validating only when the request is non-null, because validateExportRequest is
     * what rejects a null request and the log call would otherwise dereference null first.
     * Validation must run before doExport, which unboxes the request's Boolean flags.
     */
    @Override
    public ExportResponse exportPortal(final PortalExportRequest pExportRequest) {
        if (pExportRequest != null) {
            LOGGER.debug("Starting export for portal " + pExportRequest.getPortalName());
        }
        validateExportRequest(pExportRequest);
        LOGGER.debug("PortalExportRequest is valid, proceeding with export");
        return doExport(pExportRequest);
    }


    /**
     * Returns an open stream on the archive file; the caller owns it and must close it. A null
     * identifier, a path outside the export location and a missing file all end in
     * FileNotFoundException; only a failure to open an existing file becomes
     * OrchestratorExportException.
     */
    @Override
    @SuppressWarnings("checkstyle:avoidnestedblocks")
    public InputStream downloadExportFile(final String pArchiveIdentifier) throws FileNotFoundException {

        // Appends ".zip" when absent, so "site-1" and "site-1.zip" resolve to the same file.
        String validatedIdentifier = validateArchiveIdentifier(pArchiveIdentifier);

        final String exportLocation = configurationService.getExportLocation();
        String exportPackagePath = ImportExportLocationUtils
                .exportFileNameForPackage(exportLocation, validatedIdentifier);
        // Rejects identifiers whose resolved path leaves the export folder, for example one
        // containing "../", before anything is opened.
        if (!isWithinExportLocation(exportLocation, exportPackagePath)) {
            LOGGER.error(LogEvents.ERROR.DOWNLOAD_ARCHIVE_FILE_NOT_FOUND);
            throw new FileNotFoundException(OrchestratorExportExceptionType.FILE_NOT_FOUND.getMessage());
        }
        final FileSystemResource fsr = new FileSystemResource(exportPackagePath);

        // The existence check comes after the containment check, so a path outside the location is
        // reported the same way as a missing file.
        if (fsr.exists()) {
            try {
                return fsr.getInputStream();
            } catch (IOException e) {
                LOGGER.error(LogEvents.ERROR.DOWNLOAD_ARCHIVE_IO_EXCEPTION, e.getMessage());
                throw new OrchestratorExportException(OrchestratorExportExceptionType.ERROR_ACCESSING_ARCHIVE.getMessage(),
                        e);
            }
        } else {
            LOGGER.error(LogEvents.ERROR.DOWNLOAD_ARCHIVE_FILE_NOT_FOUND);
            throw new FileNotFoundException(OrchestratorExportExceptionType.FILE_NOT_FOUND.getMessage());
        }
    }


    /**
     * Validates the archive identifier for null values. and ensures a
     * <emph>.zip<emph> ending. In case the pArchiveIdentifier did not pass the
     * validation a {@link FileNotFoundException} is thrown.
     *
     * @param pArchiveIdentifier
     *            to be validated
     * @return a validated archive identifier with a ".zip" ending
     * @throws FileNotFoundException
     *             in case no proper archive identifier could be derrived
     *             (archive identifier is <code>null</code>)
     */
    private boolean isWithinExportLocation(final String exportLocation, final String filePath) {
        // Resolves both paths canonically, which removes "." and ".." segments and follows
        // symbolic links, then tests containment by path elements.
        try {
            // A null export location becomes the empty path, which canonicalizes to the process
            // working directory.
            Path base = new File(exportLocation == null ? "" : exportLocation).getCanonicalFile().toPath();
            Path target = new File(filePath).getCanonicalFile().toPath();
            // Path.startsWith compares whole name elements, so "/data/exports-old/a.zip" is not
            // inside "/data/exports" even though the string starts with it.
            return target.startsWith(base);
        } catch (IOException e) {
            // A path that can't be canonicalized counts as outside, so downloadExportFile reports
            // it as not found.
            return false;
        }
    }

    /**
     * Only null is rejected here; any other value passes and is normalized to end in ".zip", so
     * "abc" becomes "abc.zip" while "abc.zip" stays unchanged.
     */
    private String validateArchiveIdentifier(final String pArchiveIdentifier) throws FileNotFoundException {
        String result = pArchiveIdentifier;
        if (pArchiveIdentifier == null) {
            LOGGER.error(LogEvents.ERROR.VALIDATION_ARCHIVE_IDENTIFIER_MISSING);
            throw new FileNotFoundException("Empty file name");
        } else {
            if (!pArchiveIdentifier.endsWith(".zip")) {
                result = result + ".zip";
            }
        }
        return result;
    }

    /**
     * The order matters: the portal model is exported and saved first, the bundle is validated,
     * portal repositories and optional shared content are saved into the same assembly folder, and
     * only then is the package assembled. The one validationMessages list is passed through every
     * step and returned in the response.
     */
    private ExportResponse doExport(final PortalExportRequest pExportRequest)
            throws OrchestratorExportException {

        // getIncludeContent is unboxed here and below; validateExportRequest has already ensured
        // it is non-null.
        BackbaseArchive bar = new BackbaseArchive(
                VERSION_ID, Calendar.getInstance(), "Backbase Archive", pExportRequest.getIncludeContent());
        // The package id doubles as the archive identifier that names the assembly and export
        // folders used by every later step.
        bar.setPackageId(generatePackageId(pExportRequest));

        String archiveIdentifier = bar.getPackageId();

        ExportBundle exportBundle = doPortalServerExport(pExportRequest, archiveIdentifier);
        List<String> validationMessages = new LinkedList<String>();
        // A bundle over the size limit throws here, before any content repository is exported.
        validateExportBundle(exportBundle, validationMessages);
        // Only export portal-specific repositories
        LOGGER.debug("include portal specific content");
        List<ContentRepository> portalContentRepositories = exportBundle.getPortalContentRepositories();
        // The list is turned into an array to fit the varargs parameter of exportRepositories.
        exportRepositories(
                archiveIdentifier,
                pExportRequest.getModelOnly(),
                validationMessages,
                portalContentRepositories.toArray(new ContentRepository[portalContentRepositories.size()]));

        LOGGER.debug("include shared content = '{}'", pExportRequest.getIncludeContent());
        if (pExportRequest.getIncludeContent()) {
            // Only repositoryId is set, since exportRepositories reads nothing else; the name
            // "contentRepository" is what makes it save under the CONTENT_SERVICES bundle name.
            ContentRepository sharedContentRepository = new ContentRepository();
            sharedContentRepository.setProperty(
                new PropertyDefinition("repositoryId", new StringPropertyValue("contentRepository")));
            // Include binary content only for shared content repository
            exportRepositories(archiveIdentifier, false, validationMessages, sharedContentRepository);
        }

        return assemblePackage(bar, validationMessages);
    }

    /**
     * Gets a new package id made of the request's package id prefix and a random UUID. Assumes the request is valid.
     *
     * @param exportRequest the request to generate a package ID from.
     * @return the package ID.
     */
    private String generatePackageId(final PortalExportRequest exportRequest) {
        // With prefix "site" this yields "site-" followed by a random UUID, so two exports with
        // the same prefix get different folders.
        return exportRequest.getPackageIdPrefix() + "-" + UUID.randomUUID().toString();
    }

    /**
     * Adds up nine lists: server, portal and plain pages, containers and widgets. For example 40
     * server items, 30 portal items and 31 plain items give 101, which throws when the configured
     * maximum is 100; a total equal to the maximum passes because the test is strictly greater.
     * The size check always runs, while structural checks run only when bundle validation is
     * allowed.
     */
    private void validateExportBundle(final ExportBundle pExportBundle, List<String> validationMessages) {
        int numberOfItemsInBundle = pExportBundle.getServerPages().size()
                + pExportBundle.getServerContainers().size()
                + pExportBundle.getServerWidgets().size();

        numberOfItemsInBundle += pExportBundle.getPortalPages().size()
                + pExportBundle.getPortalContainers().size()
                + pExportBundle.getPortalWidgets().size();

        numberOfItemsInBundle += pExportBundle.getPages().size()
                + pExportBundle.getContainers().size()
                + pExportBundle.getWidgets().size();

        if (numberOfItemsInBundle > configurationService.getMaximumNumberItems()) {
            LOGGER.error(LogEvents.ERROR.EXPORT_BUNDLE_TOO_BIG, numberOfItemsInBundle,
                    configurationService.getMaximumNumberItems());
            throw new OrchestratorExportException(OrchestratorExportExceptionType.EXPORT_TOO_BIG.getMessage());
        }

        if (configurationService.isBundleValidationAllowed()) {
            validateExtendedItems(pExportBundle, validationMessages);
            validateItemPlacement(pExportBundle, validationMessages);
        }
    }

    /**
     * Builds the name lookup once and shares it between both passes, so missing area or order
     * values can be inherited from extended items. Instantiated items and assigned items are
     * checked separately and never compared with each other.
     */
    private void validateItemPlacement(final ExportBundle exportBundle, final List<String> validationMessages) {
        // get full list of items to be validated
        Map<String, Item> nameItemData = getItemExtensions(exportBundle);

        // collect instantiated items
        LOGGER.debug("Validating item placement (area and order) uniqueness for instantiated items");
        validateItemPlacementForState(collectInstantiatedItems(exportBundle), nameItemData, validationMessages);
        // collect assigned items
        LOGGER.debug("Validating item placement (area and order) uniqueness for assigned items");
        validateItemPlacementForState(collectAssignedItems(exportBundle), nameItemData, validationMessages);
    }

    /**
     * Keys are parent item names and values their children in bundle order. A fresh set per parent
     * means placements are compared only among siblings, never across parents.
     */
    private void validateItemPlacementForState(final Map<String, List<Item>> parentToChildren,
                                               final Map<String, Item> nameItemData,
                                               final List<String> validationMessages) {
        for (Map.Entry<String, List<Item>> entry : parentToChildren.entrySet()) {
            List<Item> value = entry.getValue();
            Set<ItemPlacement> placements = new HashSet<ItemPlacement>(value.size());

            for (Item item : value) {
                // A missing order or area adds its own message and yields null, and the placement
                // is still built and checked with that null value.
                String order = getPropertyValue("order", item, nameItemData, validationMessages);
                String area = getPropertyValue("area", item, nameItemData, validationMessages);

                ItemPlacement itemPlacement = ItemPlacement.of(item.getName(), area, order);
                // check duplicate
                if (placements.contains(itemPlacement)) {
                    String placementMessage = MessageFormat.format(
                            ITEM_PLACEMENT_MESSAGE_PATTERN,
                            itemPlacement.getItemName(),
                            itemPlacement.getArea(),
                            itemPlacement.getOrder(),
                            entry.getKey());
                    validationMessages.add(placementMessage);
                    LOGGER.debug(placementMessage);
                }
                placements.add(itemPlacement);
            }
        }
    }

    /**
     * Reads the property from the item itself and, only when absent, from the item named by its
     * extendedItemName. Example: an item with no "order" that extends "base", where base has order
     * "2", returns "2". Inheritance goes one level only, so a value held by base's own extended
     * item isn't found. When still null, one message is added and null is returned.
     */
    private String getPropertyValue(final String key, final Item item, final Map<String, Item> nameItemData,
                                    final List<String> validationMessages) {

        String propertyValue = item.getPropertyValue(key);
        // Requires a non-empty extended name that is present in the lookup; an unknown extended
        // name falls through to the missing-property message.
        if (propertyValue == null
                && StringUtils.hasLength(item.getExtendedItemName())
                && nameItemData.containsKey(item.getExtendedItemName())) {

            Item extendedItem = nameItemData.get(item.getExtendedItemName());
            // inherit the property from the extended item
            propertyValue = extendedItem.getPropertyValue(key);
        }
        if (propertyValue == null) {
            String missingPropertyMessage = MessageFormat.format(MISSING_PROPERTY_MESSAGE_PATTERN,
                    key, item.getName());
            validationMessages.add(missingPropertyMessage);
            LOGGER.debug(missingPropertyMessage);
        }
        return propertyValue;
    }

    /**
     * Checks that each item's extended item exists one level up: plain containers against portal
     * containers, portal containers against server containers, and the same chain for widgets, and
     * plain pages against portal pages. Each check adds one message per offending item.
     */
    private void validateExtendedItems(final ExportBundle exportBundle, final List<String> validationMessages) {
        // The validation here does not take into account the potential parent containers specified for an item,
        // so two actually identical items (same parent, extended item and widget type) may not be detected as
        // duplicates. Also, no distinction is made between widget/container id or item type
        // Duplicate grandchildren items will remain undetected as well

        Set<String> portalItems = prepareItemNameSet(exportBundle.getPortalContainers());
        validateExtendedItemsForType(exportBundle.getContainers(), portalItems, validationMessages);

        // With no server containers, portal containers are not checked at all, so they add no
        // messages here; the widget check below follows the same rule.
        if (CollectionUtils.isNotEmpty(exportBundle.getServerContainers())) {
            portalItems = prepareItemNameSet(exportBundle.getServerContainers());
            LOGGER.debug("Validating extended item for containers");
            validateExtendedItemsForType(exportBundle.getPortalContainers(), portalItems, validationMessages);
        }

        portalItems = prepareItemNameSet(exportBundle.getPortalWidgets());
        validateExtendedItemsForType(exportBundle.getWidgets(), portalItems, validationMessages);

        if (CollectionUtils.isNotEmpty(exportBundle.getServerWidgets())) {
            portalItems = prepareItemNameSet(exportBundle.getServerWidgets());
            LOGGER.debug("Validating extended item for widgets");
            validateExtendedItemsForType(exportBundle.getPortalWidgets(), portalItems, validationMessages);
        }

        portalItems = prepareItemNameSet(exportBundle.getPortalPages());
        LOGGER.debug("Validating extended item for pages");
        validateExtendedItemsForType(exportBundle.getPages(), portalItems, validationMessages);
    }

    /**
     * Only names are kept, so items sharing a name collapse into one entry.
     */
    private Set<String> prepareItemNameSet(final List<? extends Item>  itemList) {
        Set<String> itemSet = new HashSet<String>();
        for (Item item : itemList) {
            itemSet.add(item.getName());
        }
        return itemSet;
    }

    /**
     * An item with a null extended name adds a "name missing" message; an item whose extended name
     * is not in the supplied set adds an "extended item missing" message. Every item adds at most
     * one message.
     */
    private void validateExtendedItemsForType(final List<? extends Item> itemsToValidate,
                                              final Set<String> extendedItemNames,
                                              final List<String> validationMessages) {
        LOGGER.trace("Items to be validated:\n" + itemsToValidate);
        LOGGER.trace("Extended item names:\n" + extendedItemNames);
        for (Item item : itemsToValidate) {
            if (item.getExtendedItemName() == null) {
                String extendedItemNameMissingMessage = MessageFormat.format(EXTENDED_ITEM_NAME_MISSING_MESSAGE_PATTERN,
                        item.getName());
                validationMessages.add(extendedItemNameMissingMessage);
                LOGGER.debug(extendedItemNameMissingMessage);
            } else {
                if (!extendedItemNames.contains(item.getExtendedItemName())) {
                    String extendedItemMissingMessage = MessageFormat.format(EXTENDED_ITEM_MISSING_MESSAGE_PATTERN,
                            item.getExtendedItemName(), item.getName());
                    validationMessages.add(extendedItemMissingMessage);
                    LOGGER.debug(extendedItemMissingMessage);
                }
            }
        }
    }

    /**
     * Collect instantiated portal items. We use a flat map for all items.
     *
     * @param exportBundle bundle to fetch data from
     * @return map of instantiated items per parent
     */
    private Map<String, List<Item>> collectInstantiatedItems(final ExportBundle exportBundle) {
        // Merges the per-parent maps of plain containers and plain widgets into one map keyed by
        // parent name.
        Map<String, List<Item>> result = new HashMap<String, List<Item>>();

        result.putAll(collectItemsForType(exportBundle.getContainers()));
        result.putAll(collectItemsForType(exportBundle.getWidgets()));

        LOGGER.trace("Collected instantiated items for validation " + result);
        return result;
    }

    /**
     * Collect assigned portal items. We use a flat map for all items.
     *
     * @param exportBundle bundle to fetch data from
     * @return map of assigned items per parent
     */
    private Map<String, List<Item>> collectAssignedItems(final ExportBundle exportBundle) {
        // Merges the per-parent maps of portal containers and portal widgets into one map keyed by
        // parent name.
        Map<String, List<Item>> result = new HashMap<String, List<Item>>();

        result.putAll(collectItemsForType(exportBundle.getPortalContainers()));
        result.putAll(collectItemsForType(exportBundle.getPortalWidgets()));

        LOGGER.trace("Collected assigned items for validation " + result);
        return result;
    }

    /**
     * Groups items by parent name and keeps the input order inside each group. Example: widgets A
     * and B with parent P and C with no parent give {P: [A, B]}. An empty input gives an empty
     * map.
     */
    private Map<String, List<Item>> collectItemsForType(final List<? extends Item> items) {
        Map<String, List<Item>> result = new HashMap<String, List<Item>>(items.size());

        for (Item item : items) {
            String parentItemName = item.getParentItemName();

            // Top-level items have no siblings to clash with, so they take no part in placement
            // checks.
            if (StringUtils.isEmpty(parentItemName)) {
                // skip items without a parent
                continue;
            }

            if (result.containsKey(parentItemName)) {
                List<Item> children = result.get(parentItemName);
                children.add(item);
            } else {
                List<Item> children = new ArrayList<Item>();
                children.add(item);
                result.put(parentItemName, children);
            }
        }

        return result;
    }

    private ExportResponse assemblePackage(final BackbaseArchive pBar, final List<String> errorMessages) {

        String archiveIdentifier = pBar.getPackageId();

        // Both folders come from the same export location and package id that the earlier steps
        // used, so the bundle service finds everything saved during this export.
        String assemblyLocation =
                ImportExportLocationUtils.assemblyFolderForPackage(
                        configurationService.getExportLocation(), archiveIdentifier);
        String exportLocation =
                ImportExportLocationUtils.exportFolderForPackage(
                        configurationService.getExportLocation(), archiveIdentifier);

        try {
            BackbaseArchiveBundle barb =
                    bundleBusinessService.createBundle(assemblyLocation, exportLocation, pBar);

            ExportResponse response = new ExportResponse();
            // The identifier returned already ends in ".zip", so passing it back to
            // downloadExportFile leaves it unchanged during validation.
            response.setIdentifier(archiveIdentifier + ".zip");
            response.setArchiveLocation(barb.getLocation());
            response.setArchiveSize(
                    ImportExportLocationUtils.bytesToReadableString(barb.getLength(),
                            false));
            response.setLogFileLocation(configurationService.getExportLogFileLocation());
            // The same list that collected messages during validation and content export, returned
            // as the response's validation messages.
            response.setValidationMessages(errorMessages);

            return response;
        } catch (IOException e) {
            // An I/O failure while building the archive is logged and rethrown as
            // ERROR_CREATING_EXPORT_ARCHIVE, so the caller gets no response.
            LOGGER.error(LogEvents.ERROR.PACKAGE_ASSEMBLY_FAILED_IO_EXCEPTION, e.getMessage());
            throw new OrchestratorExportException(
                    OrchestratorExportExceptionType.ERROR_CREATING_EXPORT_ARCHIVE.getMessage(), e);
        }

    }

    /**
     * Loops through the list of provided content repositories, and exports their contents to bundles, storing them
     * on the available disk space.
     *
     * @param archiveIdentifier the archive ID
     * @param modelOnly only export the model
     * @param errorMessages list collecting the validation messages
     * @param contentRepositories the content repositories to export
     */
    private void exportRepositories(final String archiveIdentifier, boolean modelOnly, List<String> errorMessages,
                                    final ContentRepository... contentRepositories) {
        // Each repository with a non-null bundle is saved into the package's assembly folder as
        // "<repositoryId>.zip"; the shared repository is saved under the CONTENT_SERVICES name
        // instead. An IOException from any repository ends the loop and is rethrown as
        // ERROR_EXPORTING_CONTENT.
        LOGGER.debug("Exporting content");
        try {
            String assemblyLocation =
                    ImportExportLocationUtils.assemblyFolderForPackage(
                            configurationService.getExportLocation(), archiveIdentifier);
            for (ContentRepository contentRepository: contentRepositories) {
                String repositoryName = contentRepository.getRepositoryId();
                LOGGER.debug("Exporting content for repository: " + repositoryName);

                // A null bundle means the repository is skipped without a message.
                byte[] contentBundle = contentBusinessService.exportRepository(repositoryName, modelOnly);
                if (contentBundle != null) {
                    String bundleName = repositoryName + ".zip";
                    if ("contentRepository".equals(repositoryName)) {
                        bundleName = BundleType.CONTENT_SERVICES.toString();
                    }
                    // When bundle validation is allowed, the messages returned while saving are
                    // appended to the shared list; otherwise the bundle is only saved.
                    if (configurationService.isBundleValidationAllowed()) {
                        errorMessages.addAll(contentBundleBusinessService
                                .saveBundleAndFilterMessages(contentBundle, assemblyLocation, bundleName));
                    } else {
                        contentBundleBusinessService
                                .saveBundle(contentBundle, assemblyLocation, bundleName);
                    }
                }
            }

        } catch (IOException e) {
            LOGGER.warn(LogEvents.WARN.EXCEPTION_DURING_EXPORT, e.getMessage());
            throw new OrchestratorExportException(OrchestratorExportExceptionType.ERROR_EXPORTING_CONTENT.getMessage(),
                    e);
        }
        LOGGER.debug("Exported content");
    }

    /**
     * Fetches the model over the portal server client, drops groups unless requested, and saves
     * the marshalled XML into the assembly folder before returning the bundle. Communication
     * failures and I/O failures map to different export exception types.
     */
    private ExportBundle doPortalServerExport(final PortalExportRequest pExportRequest,
            final String pArchiveIdentifier) throws OrchestratorExportException {
        LOGGER.debug("Exporting portal model from portal server");

        Host portalServerHost = configurationService.getPortalServerHost();

        try {
            ExportBundle exportBundle = portalBusinessService.exportPortal(
                    portalServerHost,
                    pExportRequest.getPortalName(),
                    pExportRequest.getIncludeGroups(),
                    pExportRequest.getModelOnly()
            );

            // users/groups
            // groups are filtered out unless they were requested
            if (!pExportRequest.getIncludeGroups()) {
                // Clears the bundle's group list so groups are left out of the marshalled model
                // and the returned bundle.
                exportBundle.getGroups().clear();
            }

            String assemblyLocation =
                    ImportExportLocationUtils.assemblyFolderForPackage(
                            configurationService.getExportLocation(), pArchiveIdentifier);

            // Marshalling happens after group filtering, so the saved XML reflects the filtered
            // bundle that is also returned for validation.
            bundleBusinessService.saveBundle(marshalExportBundle(exportBundle), assemblyLocation);

            LOGGER.debug("Exported portal model from portal server");

            return exportBundle;
        } catch (PortalServerCommunicationException e) {
            LOGGER.error(LogEvents.ERROR.PORTAL_EXPORT_COMMUNICATION_ERRROR, e.getMessage());
            throw new OrchestratorExportException(
              OrchestratorExportExceptionType.ERROR_EXPORTING_FROM_PORTAL_SERVER.getMessage(), e);
        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.PORTAL_EXPORT_IO_ERROR, ioe.getMessage());
            throw new OrchestratorExportException(
              OrchestratorExportExceptionType.ERROR_CREATING_PORTAL_SERVER_BUNDLE.getMessage(), ioe);
        }
    }

    /**
     * Marshals the whole bundle into memory and returns a stream over those bytes, so the full XML
     * is held in memory at once.
     */
    private InputStream marshalExportBundle(final ExportBundle pExportBundle) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamResult streamResult = new StreamResult(bos);
        marshaller.marshal(pExportBundle, streamResult);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    /**
     * Checks run in order and the first failure throws IllegalArgumentException. hasText also
     * rejects a portal name made only of whitespace. The three Boolean flags must be non-null
     * because doExport and doPortalServerExport unbox them.
     */
    private void validateExportRequest(final PortalExportRequest pExportRequest) {
        if (pExportRequest == null) {
            LOGGER.error(LogEvents.ERROR.EXPORT_REQUEST_VALIDATION_MISSING_REQUEST);
            throw new IllegalArgumentException("PortalExportRequest should not be null");
        }
        if (!StringUtils.hasText(pExportRequest.getPortalName())) {
            LOGGER.error(
              LogEvents.ERROR.EXPORT_REQUEST_VALIDATION_MISSING_PORTAL_NAME);
            throw new IllegalArgumentException("PortalExportRequest Portal Name should not be null");
        }
        if (pExportRequest.getIncludeContent() == null) {
            LOGGER.error(
              LogEvents.ERROR.EXPORT_REQUEST_VALIDATION_MISSING_INCLUDED_CONTENT);
            throw new IllegalArgumentException("PortalExportRequest include Content should not be null");
        }
        if (pExportRequest.getIncludeGroups() == null) {
            LOGGER.error(
              LogEvents.ERROR.EXPORT_REQUEST_VALIDATION_MISSING_INCLUDED_GROUPS);
            throw new IllegalArgumentException("PortalExportRequest include Groups should not be null");
        }
        if (pExportRequest.getModelOnly() == null) {
            LOGGER.error(
              LogEvents.ERROR.EXPORT_REQUEST_VALIDATION_MISSING_INCLUDED_GROUPS);
            throw new IllegalArgumentException("PortalExportRequest model Only should not be null");
        }
    }

    /**
     * Returns a map that represents all items in the provided export bundle where the map key is the item name.
     *
     * @param exportBundle bundle to fetch data from
     * @return map of all items in the bundle
     */
    private Map<String, Item> getItemExtensions(final ExportBundle exportBundle) {
        // Items are added in the order portal widgets, portal containers, server widgets, server
        // containers, and a later item overwrites an earlier one with the same name. So a server
        // container named X replaces a portal widget named X in the lookup.
        List<Item> allBundledItemsList = new ArrayList<Item>();

        allBundledItemsList.addAll(exportBundle.getPortalWidgets());
        allBundledItemsList.addAll(exportBundle.getPortalContainers());
        allBundledItemsList.addAll(exportBundle.getServerWidgets());
        allBundledItemsList.addAll(exportBundle.getServerContainers());

        Map<String, Item> nameItemData = new HashMap<String, Item>();
        for (Item item : allBundledItemsList) {
            nameItemData.put(item.getName(), item);
        }
        return nameItemData;
    }
}
