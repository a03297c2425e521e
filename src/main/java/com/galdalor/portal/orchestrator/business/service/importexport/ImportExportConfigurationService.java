package com.galdalor.portal.orchestrator.business.service.importexport;

import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;

/**
 * Interface for the Configuration Service that is used in the Import/Export service
 * Used to get the configuration values for the Import Export Service
 *
 */

public interface ImportExportConfigurationService {

    /**
     * Retrieves the import folder path from the configuration
     *
     * @return the import folder path
     */
    String getImportLocation();

    /**
     * Retrieves the exportFolder path from the configuration
     *
     * @return the export folder path
     */
    String getExportLocation();

    /**
     * Retrieves the failedFolder path from the configuration
     *
     * @return the failed folder path
     */
    String getFailedLocation();

    /**
     * Retrieves the suspiciousFolder path from the configuration
     *
     * @return the suspicious folder path
     */
    String getSuspiciousLocation();

    /**
     * Retrieves the completedFolder path from the configuration
     *
     * @return the completed folder path
     */
    String getCompletedLocation();

    /**
     * Retrieves the Content Management host that the portal server is using
     *
     * @return the content management host that is being used
     */
    CMSRepository getContentHost();

    /**
     * Retrieves the Portal server host
     *
     * @return the portal server host
     */
    Host getPortalServerHost();

    /**
     * Retrieves the export log file location from the configuration
     *
     * @return the exportLogFile location
     */
    String getExportLogFileLocation();

    /**
     * Retrieves the maximum number of items allowed for Export/Import from the configuration
     * If property not set, use a fixed value
     *
     * @return the maximum number of item allowed for Export/Import
     */
    int getMaximumNumberItems();

    /**
     * Retrieves the maximum number of threads used during the import operation.
     * For synchronous import, this value should have no effect
     * For asynchronous import, this value denotes the number of threads to be created for the executor
     *
     * @return the maximum number of threads used during import
     */
    int getMaximumNumberOfImportThreads();

    /**
     * Checks the configuration to see if asynchronous import is allowed
     *
     * @return true if asynchronous import is allowed, false if asynchronous import is not allowed
     */
    boolean isAsynchImportAllowed();

    /**
     * Checks the configuration to see if bundle validation is allowed
     * By default, bundle validation will be allowed
     *
     * @return true if bundle validation is allowed, false if bundle validation is not allowed
     */
    boolean isBundleValidationAllowed();
}
