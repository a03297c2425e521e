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
 * Synchronizes resource paths from content services: for each existing resource
 * in the scanned folder of content services, register it with its canonical
 * path in the session handler.
 * <p>
 * Synchronization is guarded by a lock, so concurrent sync requests are
 * serialized.
 */
public class ContentServicesResourcePathSynchronizer implements ResourcePathSynchronizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentServicesResourcePathSynchronizer.class);
    private final String syncWithContentServicesQuery;
    private boolean resourcePathsSynced;
    private Object lock = new Object();

    private final ContentServicesSessionHandler sessionHandler;
    private final ContentConfiguration contentConfiguration;
    private final String csFolderToScan;

    /**
     * Creates a new
     * {@link com.galdalor.portal.foundation.integration.resource.impl.ContentServicesResourcePathSynchronizer}
     * 
     * @param pSessionHandler {@code ContentServicesSessionHandler} to use
     * @param pContentConfiguration {@code ContentConfiguration} to use
     * @param pCsFolderToScan The folder to scan in Content Services
     */
    public ContentServicesResourcePathSynchronizer(ContentServicesSessionHandler pSessionHandler,
                                                   ContentConfiguration pContentConfiguration,
                                                   String pCsFolderToScan) {
        this.sessionHandler = pSessionHandler;
        this.contentConfiguration = pContentConfiguration;
        this.csFolderToScan = pCsFolderToScan;

        // The folder is concatenated into the LIKE pattern unescaped, so it must not contain
        // quotes or wildcard characters; the trailing /% matches everything below it.
        syncWithContentServicesQuery = "SELECT * from cmis:document where cmis:baseTypeId <> 'cmis:folder' and cmis:path like '"
                + pCsFolderToScan + "/%'";
    }

    /**
     * Registers resource paths from content services, unless a previous
     * synchronization already succeeded.
     */
    @Override
    public void sync() {

        synchronized (lock) {
            // After one successful sync, later calls return at once; only forceSync runs the query
            // again.
            if (!resourcePathsSynced) {
                syncInternal();
            }
        }
    }

    /**
     * Forces resource paths synchronization from content services.
     */
    @Override
    public void forceSync() {

        synchronized (lock) {
            syncInternal();
        }
    }

    private void syncInternal() {
        // With content services disabled nothing is queried and the synced flag stays false, so
        // every sync call checks again.
        if (contentConfiguration.isEnabled()) {
            LOGGER.info("Start syncing resource paths with content services");

            try {
                processResourcePathsFromCMIS();
                // The flag is set only after all pages are processed; a connection failure leaves
                // it false so the next sync retries, although paths marked before the failure stay
                // marked.
                resourcePathsSynced = true;
            } catch (CmisConnectionException e) {
                LOGGER.warn("Could not connect to content services to sync resource paths");
            }
        }
    }

    private void processResourcePathsFromCMIS() {
        Session session = sessionHandler.getResourceRepositorySession();

        // Pages are fetched by offset: with a page size of 100, page 2 skips to item 200.
        int pageSize = session.getDefaultContext().getMaxItemsPerPage();
        int pageNumber = 0;
        boolean hasItemsToProcess = true;
        ItemIterable<QueryResult> results;

        while (hasItemsToProcess) {

            // The query is rebuilt for every page because skipTo and getPage apply to a fresh
            // iterable each time.
            results = session.query(syncWithContentServicesQuery, false)
                    .skipTo(pageNumber * pageSize)
                    .getPage(pageSize);

            for (QueryResult result : results) {
                PropertyData<Object> cmisPathProperty = result.getPropertyByQueryName("cmis:path");
                if (cmisPathProperty != null) {
                    String cmisPathValue = (String) cmisPathProperty.getFirstValue();

                    /* extend by +1, this will remove the slash after folder */
                    String relativeCmisPathValue = cmisPathValue.substring(this.csFolderToScan.length() + 1);

                    sessionHandler.markContentServicesStorage(new CanonicalPath(relativeCmisPathValue));
                }
            }

            pageNumber++;

            // Paging stops at the first page with fewer items than the page size; when the total
            // is an exact multiple, one extra empty page is fetched.
            hasItemsToProcess = (results.getPageNumItems() == pageSize);
        }
    }

    @Override
    public String getSyncPath() {
        return csFolderToScan;
    }
}
