package com.galdalor.portal.orchestrator.business.service.importexport.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportExportConfigurationService;
import com.galdalor.portal.orchestrator.commons.utils.ImportExportLocationUtils;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.configuration.Configuration;
import com.galdalor.portal.orchestrator.integration.persistence.ConfigurationDao;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implementation of the ImportExportConfigurationService interface
 *
 */

@Service("importExportConfigurationService")
public class ImportExportConfigurationServiceImpl implements ImportExportConfigurationService {

    private static final StrictLogger LOGGER =
            LoggerFactory.OT.logger(ImportExportConfigurationServiceImpl.class);

    private static final String CONFIGURATION_PREFIX = "orchestrator";
    private static final String EXPORT_LOCATION = "export.location";
    private static final String EXPORT_LOG_LOCATION = "export.log.location";
    private static final String IMPORT_LOCATION = "import.location";
    private static final String FAILED_LOCATION = "failed.location";
    private static final String COMPLETED_LOCATION = "completed.location";
    private static final String SUSPICIOUS_LOCATION = "suspicious.location";
    private static final String MAX_NUMBER_OF_ITEMS = "export.items.maximum";
    private static final String IS_ASYNCH_IMPORT_ALLOWED = "import.asynch.allowed";
    private static final String IS_BUNDLE_VALIDATION_ALLOWED = "export.validation.allowed";
    private static final int DEFAULT_MAX_NUMBER_OF_ITEMS = 10000;
    private static final int DEFAULT_MAX_NUMBER_OF_IMPORT_THREADS = 1;
    private static final boolean DEFAULT_ASYNCH_IMPORT_ALLOWED = false;
    private static final boolean DEFAULT_BUNDLE_VALIDATION_ALLOWED = true;

    private final transient BackbaseConfiguration importExportConfiguration;
    private final ConfigurationDao configurationDao;

    /**
     * Constructor with the configurationDao and the Portal Administration configuration
     * Checks if folder paths exist, create the folder for later functionality
     *
     * @param pConfiguration  the Base configuration injected
     * @param pConfigurationDao the configurationDao object to get host related information
     */
    @Autowired
    public ImportExportConfigurationServiceImpl(
            @Qualifier("backbaseConfiguration") final BackbaseConfiguration pConfiguration, final ConfigurationDao pConfigurationDao) {
        this.configurationDao = pConfigurationDao;
        // Every key below is read relative to the "orchestrator" subset, so "export.location" is
        // looked up as "orchestrator.export.location" in the injected configuration.
        this.importExportConfiguration = pConfiguration.subset(CONFIGURATION_PREFIX);
        // Folders are created only when the export and export log locations are both present;
        // missing settings are logged at info level and the constructor still completes.
        final boolean folderConfigurationValid = validateFolderConfiguration();
        if (folderConfigurationValid) {
            setupImportExportFolders();
        }
    }

    /**
     * Validates folder configuration
     * Check if location folders are set
     *
     * @return true if folder configuration is valid, false if its not valid
     */
    private boolean validateFolderConfiguration() {
        if (importExportConfiguration == null) {
            LOGGER.info("Import/Export configuration not found");
            return false;
        } else if (!importExportConfiguration.containsKey(EXPORT_LOCATION)) {
            LOGGER.info("Import/Export configuration: export location not set");
            return false;
        } else if (!importExportConfiguration.containsKey(EXPORT_LOG_LOCATION)) {
            LOGGER.info("Import/Export configuration: export log file location not set");
            return false;
        }

        // Boolean.TRUE is auto-unboxed to true.
        return Boolean.TRUE;
    }

    /**
     * Setup import/export folders to be used
     * Retrieving locations from the properties
     * If location does not exist, create folder
     */
    private void setupImportExportFolders() {
        // Setup export location
        createFolder(getExportLocation());
        // The export and assembly subfolders are derived from the export location, so the parent
        // folder is created first; mkdirs would also create missing parents.
        createFolder(ImportExportLocationUtils.exportFolder(getExportLocation()));
        createFolder(ImportExportLocationUtils.assemblyFolder(getExportLocation()));

        // Setup import location
        // The import location is not checked by validateFolderConfiguration, so it may be null
        // here; its folders are created only when it is set.
        if (getImportLocation() != null) {
            createFolder(getImportLocation());
            createFolder(ImportExportLocationUtils.importFolder(getImportLocation()));
            createFolder(ImportExportLocationUtils.extractionFolder(getImportLocation()));
        }
    }

    /**
     * Creates the folder If folder does not exist in given location, create a new folder with the given location
     *
     * @param pLocation location of the folder (may or may not exist)
     */
    private void createFolder(String pLocation) {
        File locationFile = new File(pLocation);

        if (locationFile.exists()) {
            LOGGER.info("Folder already present at location " + pLocation);
        } else {
            // mkdirs returns false both on failure and when another process creates the folder
            // first; either way the failure is only logged, not thrown.
            final boolean success = locationFile.mkdirs();
            if (success) {
                LOGGER.info("Created folder at location " + pLocation);
            } else {
                LOGGER.info("Unable to create folder at location " + pLocation);
            }
        }
    }

    /**
     * Retrieves the exportFolder path from the configuration
     *
     * @return the export folder path
     */
    @Override
    public final String getExportLocation() {
        // Final because the constructor calls it through setupImportExportFolders; a subclass
        // override would run before the subclass is initialised.
        return importExportConfiguration.getString(EXPORT_LOCATION);
    }

    /**
     * Retrieves the failedFolder path from the configuration
     *
     * @return the failed folder path
     */
    @Override
    public String getFailedLocation() {
        // Not validated at startup; returns null when the key is absent.
        return importExportConfiguration.getString(FAILED_LOCATION);
    }

    /**
     * Retrieves the suspiciousFolder path from the configuration
     *
     * @return the suspicious folder path
     */
    @Override
    public String getSuspiciousLocation() {
        return importExportConfiguration.getString(SUSPICIOUS_LOCATION);
    }

    /**
     * Retrieves the completedFolder path from the configuration
     *
     * @return the completed folder path
     */
    @Override
    public String getCompletedLocation() {
        return importExportConfiguration.getString(COMPLETED_LOCATION);
    }

    /**
     * Retrieves the import folder path from the configuration
     *
     * @return the import folder path
     */
    @Override
    public final String getImportLocation() {
        // Final for the same reason as getExportLocation: it is called during construction.
        return importExportConfiguration.getString(IMPORT_LOCATION);
    }

    /**
     * Retrieves the Content Management host that the portal server is using
     *
     * @return the content management host that is being used
     */
    @Override
    public CMSRepository getContentHost() {
        return getConfiguration().getCmsRepository();
    }

    /**
     * Retrieves the first configured Portal server host
     *
     * @return the portal server host
     */
    @Override
    public Host getPortalServerHost() {
        // Only the first host is returned; an empty host collection makes iterator().next() throw
        // NoSuchElementException, and with more than one host the result depends on the
        // collection's iteration order.
        return getConfiguration().getHosts().iterator().next();
    }

    /**
     * Retrieves the export log file location from the configuration
     *
     * @return the exportLogFile location
     */
    @Override
    public String getExportLogFileLocation() {
        return importExportConfiguration.getString(EXPORT_LOG_LOCATION);
    }

    /**
     * Retrieves the maximum number of items allowed for Export/Import from the configuration If property not set,
     * use a fixed value
     *
     * @return the maximum number of item allowed for Export/Import
     */
    @Override
    public int getMaximumNumberItems() {
        // Falls back to 10000 when the key is absent.
        return importExportConfiguration.getInt(MAX_NUMBER_OF_ITEMS,
                DEFAULT_MAX_NUMBER_OF_ITEMS);
    }

    /**
     * Retrieves the maximum number of threads used during the import operation. For synchronous import, this value
     * should have no effect For asynchronous import, this value denotes the number of threads to be created for the
     * executor. Always returns a fixed value
     *
     * @return the maximum number of threads used during import
     */
    @Override
    public int getMaximumNumberOfImportThreads() {
        // Always 1; no configuration key is read for the thread count.
        return DEFAULT_MAX_NUMBER_OF_IMPORT_THREADS;
    }

    /**
     * Checks the configuration to see if asynchronous import is allowed
     *
     * @return true if asynchronous import is allowed, false if asynchronous import is not allowed
     */
    @Override
    public boolean isAsynchImportAllowed() {
        // Defaults to false, so asynchronous import stays off unless the key is set.
        return importExportConfiguration.getBoolean(IS_ASYNCH_IMPORT_ALLOWED,
                DEFAULT_ASYNCH_IMPORT_ALLOWED);
    }

    /**
     * Checks the configuration to see if bundle validation is allowed By default, bundle validation will be allowed
     *
     * @return true if bundle validation is allowed, false if bundle validation is not allowed
     */
    @Override
    public boolean isBundleValidationAllowed() {
        // Defaults to true, so validation is on unless the key is explicitly set to false.
        return importExportConfiguration.getBoolean(IS_BUNDLE_VALIDATION_ALLOWED,
                DEFAULT_BUNDLE_VALIDATION_ALLOWED);
    }

    private Configuration getConfiguration() {
        return configurationDao.getConfiguration();
    }
}
