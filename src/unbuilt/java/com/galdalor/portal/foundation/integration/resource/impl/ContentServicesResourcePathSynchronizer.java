package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourcePathSynchronizer;

import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content Services related implementation of the ResourcePathSynchronizer.
 */
public class ContentServicesResourcePathSynchronizer implements ResourcePathSynchronizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentServicesResourcePathSynchronizer.class);

    private final String syncWithContentServicesQuery;
    private boolean resourcePathsSynced;
    private ContentServicesSessionHandler sessionHandler;
    private String csFolderToScan;


    /**
     * Constructs a content services path synchronizer.
     * @param pSessionHandler used to retrieve a CMIS session to Content Services
     * @param pContentConfiguration the content configuration (not used)
     * @param pCsFolderToScan  The content services path to scan, from which a resource is mapped to the same
     *                         resource path in the portal-server.
     */
    public ContentServicesResourcePathSynchronizer(ContentServicesSessionHandler pSessionHandler,
                                                   ContentConfiguration pContentConfiguration,
                                                   String pCsFolderToScan) {
        this.sessionHandler = pSessionHandler;
        this.csFolderToScan = pCsFolderToScan;
        // The folder is inserted directly into a CMIS query, with "%" added to match every path
        // under it.
        this.syncWithContentServicesQuery =
                "SELECT * from cmis:document where cmis:path like '" + pCsFolderToScan + "%'";
    }

    /**
     * Synchronizes the paths between the related Content Services path and the resource path.
     */
    @Override
    public synchronized void sync() {
        // Succeeds at most once per instance. After a connection failure, resourcePathsSynced
        // stays false, so a later call tries again.
        if (!resourcePathsSynced) {
            LOGGER.info("Start syncing resource paths with content services");
            try {
                processResourcePathsFromCMIS();
                resourcePathsSynced = true;
            } catch (CmisConnectionException e) {
                LOGGER.warn("Could not connect to content services to sync resource paths");
            }
        }
    }

    private void processResourcePathsFromCMIS() {
        final Session session = sessionHandler.getResourceRepositorySession();

        // The page size comes from the session's default operation context. Paging is done with
        // skipTo(page * size).
        int pageSize = session.getDefaultContext().getMaxItemsPerPage();
        int pageNumber = 0;

        boolean hasItemsToProcess = true;
        ItemIterable<QueryResult> results;
        while (hasItemsToProcess) {
            // The query is run again for each page. Changes in the repository between pages can
            // cause items to be skipped or repeated.
            results = session.query(syncWithContentServicesQuery, false)
                    .skipTo(pageNumber * pageSize)
                    .getPage(pageSize);

            for (QueryResult result : results) {
                PropertyData<Object> cmisPathProperty = result.getPropertyByQueryName("cmis:path");

                if (cmisPathProperty != null) {
                    String cmisPathValue = (String) cmisPathProperty.getFirstValue();
                    // Removes the folder plus its separator, so "/cs/a/b.js" with folder "/cs"
                    // becomes "a/b.js". The folder must therefore not end with a slash.
                    String relativeCmisPathValue = cmisPathValue.substring(csFolderToScan.length() + 1);
                    sessionHandler.markContentServicesStorage(new CanonicalPath(relativeCmisPathValue));
                }
            }

            // a full page means there may be more results to fetch
            hasItemsToProcess = results.getPageNumItems() == pageSize;
            pageNumber++;
        }
    }

    /**
     * Returns the path which is synced transparently.
     * @return The path which is being synced, without the trailing slash on the end.
     */
    @Override
    public String getSyncPath() {
        return csFolderToScan;
    }
}
