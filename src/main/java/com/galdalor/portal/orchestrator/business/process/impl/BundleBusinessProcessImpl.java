package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.orchestrator.business.events.IncomingWorkPackageFileEvent;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.BundleBusinessProcess;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.BundleBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ContentBundleBusinessService;
import com.galdalor.portal.orchestrator.business.service.importexport.ImportExportConfigurationService;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.commons.dto.ConfigurationDTO;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.commons.utils.ImportExportLocationUtils;
import com.galdalor.portal.orchestrator.commons.utils.PublishLocationUtils;
import com.galdalor.portal.orchestrator.domain.BundleType;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.LogLevel;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.WorkPackageLog;
import com.galdalor.portal.orchestrator.mapping.service.BundleMappingService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default implementation of {@link BundleBusinessProcess}.
 * 
 */
@Component("bundleBusinessProcess")
public class BundleBusinessProcessImpl implements BundleBusinessProcess {

    private static final StrictLogger LOGGER = LoggerFactory.OT
            .logger(BundleBusinessProcessImpl.class);

    private final BundleBusinessService bundleBusinessService;

    private final ContentBundleBusinessService contentBundleBusinessService;

    private final BundleMappingService bundleMappingService;

    private final ConfigurationBusinessService configurationBusinessService;

    private final ContentBusinessService contentBusinessService;

    private final PortalBusinessService portalBusinessService;

    private final WorkPackageBusinessService workPackageBusinessService;

    private final ImportExportConfigurationService importExportConfigurationService;

    private final EventDispatcher eventDispatcher;

    /**
     * @param pBundleBusinessService Bundle business service
     * @param pContentBundleBusinessService Content bundle business service
     * @param pBundleMappingService Bundle mapping service
     * @param pConfigurationBusinessService Configuration business service
     * @param pContentBusinessService Content business service
     * @param pPortalBusinessService Portal business service
     * @param pWorkPackageBusinessService WorkPackage business service
     * @param importExportConfigurationService Import export configuration service
     * @param pEventDispatcher Event dispatcher
     */
    @Autowired
    public BundleBusinessProcessImpl(
            final BundleBusinessService pBundleBusinessService,
            final ContentBundleBusinessService pContentBundleBusinessService,
            final BundleMappingService pBundleMappingService,
            final ConfigurationBusinessService pConfigurationBusinessService,
            final ContentBusinessService pContentBusinessService,
            final PortalBusinessService pPortalBusinessService,
            final WorkPackageBusinessService pWorkPackageBusinessService,
            final ImportExportConfigurationService importExportConfigurationService,
            final EventDispatcher pEventDispatcher) {
        bundleBusinessService = pBundleBusinessService;
        contentBundleBusinessService = pContentBundleBusinessService;
        bundleMappingService = pBundleMappingService;
        configurationBusinessService = pConfigurationBusinessService;
        contentBusinessService = pContentBusinessService;
        portalBusinessService = pPortalBusinessService;
        workPackageBusinessService = pWorkPackageBusinessService;
        this.importExportConfigurationService = importExportConfigurationService;
        eventDispatcher = pEventDispatcher;

    }

    /**
     * Copies and maps the exported bundles when the job targets a portal other than the exporting
     * one, then packs the bundles stored under the target portal's outbound folder into a work
     * package bundle queued for that portal.
     */
    @Override
    public WorkPackageBundle createWorkPackageBundle(
            final PublishingJob publishingJob) throws IOException {

        final WorkPackage workPackage = publishingJob.getRootWorkPackage();

        // the target portal is different from the portal that exported the
        // package, so try mapping the bundles
        if (publishingJob.getTargetPortal() != null
                && !publishingJob.getTargetPortal().equals(
                        workPackage.getPortalName())) {
            // This must run before the locations below are built, because they point at the target
            // portal's folder, which only holds bundles once this copy is made.
            createMappedBundleCopy(publishingJob);
        }

        // A null target portal falls back to the work package's own portal, so the mapping above
        // is skipped and the original bundles are used.
        final String targetPortal = getTargetPortal(workPackage, publishingJob);

        final String queuePortalLocation = PublishLocationUtils.outboundQueue(
                fileStore(), targetPortal);
        final String bundlesPortalLocation = PublishLocationUtils
                .outboundBundles(fileStore(), targetPortal,
                        workPackage.getUuid());

        return bundleBusinessService.createBundle(bundlesPortalLocation,
                queuePortalLocation, workPackage, targetPortal);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public void export(final WorkPackage pWorkPackage)
            throws PortalServerCommunicationException, IOException {
        // Requests are exported one after another; the first failure stops the loop, and later
        // requests are not exported.
        for (final PublishRequest publishRequest : pWorkPackage.getPublishRequests()) {
            export(publishRequest);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public String publishWorkPackage(final InputStream pInputStream)
            throws IOException {
        // A null stream is rejected before anything is written to the inbound queue, so no event
        // is dispatched for it.
        if (pInputStream == null) {
            LOGGER.error(LogEvents.ERROR.PUBLISHING_WORK_PACKAGE_STREAM_IS_MISSING);
            throw new OrchestratorIllegalArgumentException("The input stream parameter cannot be null");
        }

        final String baseLocation = PublishLocationUtils.inboundQueue(configurationBusinessService.getFileStoreLocation());

        final String filename = bundleBusinessService.saveInboundBundle(pInputStream, baseLocation);
        // The event is dispatched only after the file is saved, so listeners always find the file
        // named in the event.
        eventDispatcher.dispatchEvent(new IncomingWorkPackageFileEvent(filename));
        return filename;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public WorkPackage extractWorkPackageBundle(final String zipLocation) {
        // A null result from extraction is returned as is, and job adjustment and storage are
        // skipped.
        WorkPackage workPackage = bundleBusinessService.extractWorkPackageBundle(zipLocation,
                getExtractLocationConfiguration());
        if (workPackage != null) {
            // Jobs are adjusted before fetchOrCreate, so the stored work package receives the
            // corrected statuses and the trimmed child jobs.
            adjustPublishingJobs(workPackage);
            workPackage = workPackageBusinessService.fetchOrCreate(workPackage);
        }
        return workPackage;
    }

    /**
     * Adjusts published jobs. The job targeting the current orchestrator is marked as
     * {@link PublishingJobStatus#WAITING_FOR_PUBLICATION} and its child jobs are removed. If no such job
     * exists, all jobs are removed and a configuration error is logged on the work package.
     * 
     * @param workPackage to be adjusted
     */
    private void adjustPublishingJobs(final WorkPackage workPackage) {

        if (workPackage.getPublishingJobs() != null) {
            PublishingJob currentJob;
            // Only the first matching job in the depth-first search is treated as the current one.
            currentJob = updateJobStates(workPackage.getPublishingJobs());
            if (currentJob != null) {
                if (currentJob.getChildJobs() != null) {
                    //Child jobs are removed, as state will be synced up and possibly overwritten once work package is fetched from storage.
                    currentJob.getChildJobs().clear();
                }
            } else {
                // With no job for this orchestrator, all jobs are dropped so nothing is published
                // here, and the error log records the configuration name it looked for.
                workPackage.getPublishingJobs().clear();
                workPackage.addLog(new WorkPackageLog(LogLevel.ERROR, "ERROR", "", configurationBusinessService.getName(),
                        "Configuration error: verify configuration for " + configurationBusinessService.getName()));
            }
        }
    }

    /**
     * Gets location configuration for work packages extraction.
     * 
     * @return configuration DTO
     */
    private ConfigurationDTO getExtractLocationConfiguration() {
        final String extractLocation = PublishLocationUtils.inboundBundles(configurationBusinessService.getFileStoreLocation());

        final String importLocation = importExportConfigurationService.getImportLocation();
        String completedLocation = importExportConfigurationService.getCompletedLocation();
        // The completed folder is worked out from both the completed and the import location
        // settings.
        completedLocation = ImportExportLocationUtils.completedFolder(completedLocation, importLocation);

        final ConfigurationDTO configurationDTO = new ConfigurationDTO();
        configurationDTO.setExtractLocation(extractLocation);
        configurationDTO.setCompletedLocation(completedLocation);

        return configurationDTO;
    }

    @Override
    public InputStream getPortalServerBundle(final PublishRequestPublishingJob publishingJob)
            throws FileNotFoundException {
        final WorkPackage workPackage = publishingJob.getRootWorkPackage();
        // The bundle is looked up under the inbound folder, keyed by work package UUID and publish
        // request UUID, the same layout that extraction writes into.
        final String bundleLocation = PublishLocationUtils.inboundBundles(configurationBusinessService
                .getFileStoreLocation(), workPackage.getUuid(), publishingJob
                .getPublishRequest().getUuid());

        return bundleBusinessService.getBundleStream(bundleLocation,
                BundleType.PORTAL_SERVER);
    }

    /**
     * Creates a mapped bundle copy. It creates a copy of the original bundles
     * and maps them to the target portal.
     * 
     */
    private void createMappedBundleCopy(final PublishingJob publishingJob)
            throws IOException {

        final WorkPackage workPackage = publishingJob.getRootWorkPackage();

        // copy the original bundle on the file system
        final String workPackageBundleDirectory = PublishLocationUtils
                .outboundBundles(fileStore(), workPackage.getPortalName(),
                        workPackage.getUuid());

        final String publishingJobBundleDirectory = PublishLocationUtils
                .outboundBundles(fileStore(), publishingJob.getTargetPortal(),
                        workPackage.getUuid());

        // The whole directory is copied first, so content bundles and other files reach the target
        // folder unchanged; mapBundle then replaces only the portal server bundle.
        FileUtils.copyDirectory(new File(workPackageBundleDirectory), new File(
                publishingJobBundleDirectory));

        // now loop through all the publish requests and perform the mapping
        for (final PublishRequest publishRequest : workPackage
                .getPublishRequests()) {

            mapBundle(publishRequest, publishingJob.getTargetPortal());

        }
    }

    /**
     * Source and target directories differ only by portal name, so each mapped bundle sits at the
     * same relative path as its original.
     */
    private void mapBundle(PublishRequest publishRequest, String targetPortal)
            throws IOException {
        final WorkPackage workPackage = publishRequest.getWorkPackage();

        final String sourceDir = PublishLocationUtils.outboundBundles(
                fileStore(), workPackage.getPortalName(),
                workPackage.getUuid(),  publishRequest.getUuid());

        final String targetDir = PublishLocationUtils.outboundBundles(
                fileStore(), targetPortal, workPackage.getUuid(),  publishRequest.getUuid());

        mapBundle(targetPortal, sourceDir, targetDir);
    }

    /**
     * Maps a bundle to the target portal.
     * 
     */
    private void mapBundle(final String targetPortal, final String sourceDir,
            final String targetDir) throws IOException {
        InputStream bundle = null;
        InputStream changedBundle = null;
        // Requests without a portal server bundle keep the copied files untouched, since there is
        // nothing to map.
        if (!bundleBusinessService.isBundleFilePresent(sourceDir,
                BundleType.PORTAL_SERVER)) {
            return;// no portal server bundle present then just leave it (this
            // could be a content only request)
        }

        try {
            bundle = bundleBusinessService.getBundleStream(sourceDir,
                    BundleType.PORTAL_SERVER);
            changedBundle = bundleMappingService.mapBundleStream(bundle,
                    targetPortal);
            bundleBusinessService.saveBundle(changedBundle, targetDir);
        } finally {
            // Both streams are closed even if mapping or saving throws; closeQuietly tolerates the
            // null left when an earlier step failed.
            IOUtils.closeQuietly(bundle);
            IOUtils.closeQuietly(changedBundle);
        }
    }

    /**
     * Downloads a bundle from the Backbase Portal.
     * 
     */
    private void export(final PublishRequest publishRequest)
            throws IOException, PortalServerCommunicationException {

        // bundle data folder for backbase portal
        final String bundleDirectory = PublishLocationUtils.outboundBundles(
                fileStore(), publishRequest.getWorkPackage().getPortalName(),
                publishRequest.getWorkPackage().getUuid(), publishRequest
                        .getUuid());

        // exports all "regular" items
        exportItems(publishRequest, bundleDirectory);

        // exports all content items from portal or shared content CMS indexes
        exportContent(publishRequest, bundleDirectory);

    }

    /**
     * All regular items to export, get selected through item browser for
     * example.
     * 
     */
    private void exportItems(final PublishRequest publishRequest,
            final String bundleDirectory)
            throws PortalServerCommunicationException, IOException {

        // Wrapping the refs in an ItemRefs lets the portal export take them in one call.
        final ItemRefs itemsToExport = new ItemRefs(
                publishRequest.getItemRefs());

        // A portal server bundle is only requested and saved when there is at least one item, so
        // content-only requests produce no portal server bundle.
        if (!empty(itemsToExport)) {
            final Host portalHost = configurationBusinessService
                    .getPortalServerHost();
            final InputStream portalServerStream = portalBusinessService
                    .export(portalHost, itemsToExport);

            try {
                bundleBusinessService.saveBundle(portalServerStream, bundleDirectory);
            } finally {
                IOUtils.closeQuietly(portalServerStream);
            }
        }
    }

    /**
     * Export of the content that was selected through the content tree window.
     * Here, the root specific export is discovered("shared" root vs. "portal"
     * root) and bundles for each of those are saved into the bundle directory,
     * separately.
     * 
     */
    private void exportContent(final PublishRequest publishRequest,
            final String bundleDirectory)
            throws PortalServerCommunicationException, IOException {

        // select all the selected portings from the request
        final Collection<ContentItemRef> contentItemRefs = new HashSet<ContentItemRef>(publishRequest
                .getContentItemRefs());

        if (!empty(contentItemRefs)) {

            // Each request can have export requests from different root indexes.
            // Filter those out, and export each list to the bundle directory separately.
            final Collection<ContentItemRef> contentFromShared = new HashSet<ContentItemRef>();
            final Collection<ContentItemRef> contentFromPortal = new HashSet<ContentItemRef>();
            // Split the requested exports into the shared and portal exports.
            for (final ContentItemRef contentItemRef : contentItemRefs) {
                // Refs whose context item is named "contentRepository" belong to the shared
                // repository; every other context, null included, counts as portal content.
                if ("contentRepository".equals(contentItemRef
                        .getContextItemName())) {
                    contentFromShared.add(contentItemRef);
                } else {
                    contentFromPortal.add(contentItemRef);
                }
            }

            if (!contentFromShared.isEmpty()) {
                // Shared and portal content go to sibling directories named with a "_shared" or
                // "_portal" suffix; for a bundle directory "x" the results are "x_shared" and
                // "x_portal".
                saveBundle(contentFromShared, bundleDirectory + "_shared");
            }
            if (!contentFromPortal.isEmpty()) {
                saveBundle(contentFromPortal, bundleDirectory + "_portal");
            }
        }
    }

    /**
     * Performs the content export and store the bundle file in the bundle
     * directory.
     * 
     */
    private void saveBundle(final Collection<ContentItemRef> contentItemRefs,
            final String bundleDirectory) throws IOException {
        // The export is held in memory as one byte array before it is saved.
        final byte[] contentBundle = contentBusinessService
                .exportContent(contentItemRefs);

        contentBundleBusinessService.saveBundle(contentBundle,
                bundleDirectory, BundleType.CONTENT_SERVICES.toString());
    }

    private String getTargetPortal(final WorkPackage workPackage,
            final PublishingJob publishingJob) {
        final String targetPortal;
        if (publishingJob.getTargetPortal() == null) {
            // Target portal name is taken from the work package.
            targetPortal = workPackage.getPortalName();
        } else {
            targetPortal = publishingJob.getTargetPortal();
        }
        return targetPortal;
    }

    private String fileStore() {
        return configurationBusinessService.getFileStoreLocation();
    }

    /**
     * Sets job statuses to WAITING_FOR_PUBLICATION if current orchestrator is target orchestrator.
     * @param pJobs jobs to search, descending into child jobs
     * @return the job targeting the current orchestrator, or null if none was found
     */
    private PublishingJob updateJobStates(Collection<PublishingJob> pJobs) {
        String me = configurationBusinessService.getName();
        for (PublishingJob job : pJobs) {
            // Only jobs in CREATED or WAITING_FOR_PUBLICATION qualify; a job for this orchestrator
            // in any other status is passed over and the search continues into its children.
            if (job.getTargetOrchestrator().getName().equals(me)
                    && (job.getPublishingJobStatus() == PublishingJobStatus.CREATED
                            || job.getPublishingJobStatus() == PublishingJobStatus.WAITING_FOR_PUBLICATION)) {

                job.setPublishingJobStatus(PublishingJobStatus.WAITING_FOR_PUBLICATION);
                // The job's publish request jobs are marked waiting as well, so they match the
                // job's own status.
                updateSubJobStates(job);
                return job;
            } else if (job.getChildJobs() != null) {
                // The search descends into the child jobs of a non-matching job, and moves on to
                // later sibling jobs when that subtree holds no match.
                final PublishingJob found = updateJobStates(job.getChildJobs());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void updateSubJobStates(PublishingJob job) {

        for (PublishRequestPublishingJob requestPublishingJob : job.getPublishRequestPublishingJobs()) {
            requestPublishingJob.setPublishingJobStatus(PublishingJobStatus.WAITING_FOR_PUBLICATION);
        }
    }

    /**
     * Null is treated the same as an empty collection.
     */
    private boolean empty(final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

}
