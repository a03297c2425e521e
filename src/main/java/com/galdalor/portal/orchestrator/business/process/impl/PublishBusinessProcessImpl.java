/*
 * Publishes one sub-job of a publishing job per call. publishNext loads the next
 * PublishRequestPublishingJob for a work package, and publish checks the root work package state
 * before handing the job to execute. execute routes the job to a content-only path or a portal
 * path, and turns each exception type it catches into TARGET_FAILED with a log entry or message.
 * Content comes from bundle files under the inbound bundle location, with split
 * "_shared"/"_portal" bundles preferred. Portal structure is sent to the portal server as a bundle
 * stream. After each sub-job a finished event is dispatched, and the parent job is closed once its
 * processed count reaches its sub-job count.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.orchestrator.business.events.PublishRequestPublishingJobFinishedEvent;
import com.galdalor.portal.orchestrator.business.events.PublishingJobFinishedEvent;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.BundleBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.PublishBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.PublishRequestPublishingJobBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ContentServicesException;
import com.galdalor.portal.orchestrator.commons.exception.DataException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorRuntimeException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.RepositoryMappingNotFoundException;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageLog;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.galdalor.portal.orchestrator.commons.utils.PublishLocationUtils.inboundBundles;
import static com.galdalor.portal.orchestrator.domain.LogLevel.DEBUG;
import static com.galdalor.portal.orchestrator.domain.LogLevel.ERROR;
import static com.galdalor.portal.orchestrator.domain.LogLevel.FATAL;
import static com.galdalor.portal.orchestrator.domain.LogLevel.INFO;
import static com.galdalor.portal.orchestrator.domain.LogLevel.WARN;
import static com.galdalor.portal.orchestrator.domain.PublishingJobStatus.TARGET_FAILED;
import static com.galdalor.portal.orchestrator.domain.PublishingJobStatus.TARGET_PUBLISHED;
import static com.galdalor.portal.orchestrator.domain.WorkPackageState.PUBLISHING_TO_FIRST_LEVEL;

/**
 * This class contains the business process that does the actual publishing of item references from one
 * portal to another.
 */
@Component("publishBusinessProcess")
public class PublishBusinessProcessImpl implements PublishBusinessProcess {
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishBusinessProcessImpl.class);

    /**
     * Supplies the portal server host whose name is written into almost every work package log
     * entry, plus the file store location used to build bundle paths.
     */
    private final ConfigurationBusinessService configurationBusinessService;
    private final PortalBusinessService portalBusinessService;
    private final ContentBusinessService contentBusinessService;

    /**
     * Dispatches two events: one after every sub-job, and one when the whole parent job is
     * finished.
     */
    private final EventDispatcher eventDispatcher;

    /**
     * Used only in the portal path, to obtain the bundle stream that is sent to the portal server.
     */
    private final BundleBusinessProcess bundleBusinessProcess;

    /**
     * Used only by publishNext, to pick the next sub-job of a work package.
     */
    private final PublishRequestPublishingJobBusinessService requestJobService;

    /**
     * Create a new instance of {@link PublishBusinessProcessImpl}
     * @param pRequestPublishingJobBusinessService {@link PublishRequestPublishingJobBusinessService} to interact with jobs
     * @param pConfigurationBusinessService {@link ConfigurationBusinessService} to check configuration.
     * @param pPortalBusinessService PortalBusinessService to get portal drivers and execute them.
     * @param pContentBusinessService ContentBusinessService to call backend content rest services.
     * @param pEventDispatcher EventDispatcher to dispatch events with.
     * @param pBundleBusinessProcess BundleBusinessProcess to managing the bundle export and import handling
     */
    @Autowired
    public PublishBusinessProcessImpl(PublishRequestPublishingJobBusinessService
                                              pRequestPublishingJobBusinessService,
                                      final ConfigurationBusinessService pConfigurationBusinessService,
                                      final PortalBusinessService pPortalBusinessService,
                                      final ContentBusinessService pContentBusinessService,
                                      final EventDispatcher pEventDispatcher,
                                      final BundleBusinessProcess pBundleBusinessProcess) {
        // Every collaborator arrives through the constructor and is held in a final field, so the
        // instance keeps no mutable state between calls.
        this.configurationBusinessService = pConfigurationBusinessService;
        this.portalBusinessService = pPortalBusinessService;
        this.contentBusinessService = pContentBusinessService;
        this.eventDispatcher = pEventDispatcher;
        this.bundleBusinessProcess = pBundleBusinessProcess;
        this.requestJobService = pRequestPublishingJobBusinessService;
    }

    /**
     * Returns false only when there is no job to run. Every other path returns true whether
     * publishing succeeded or failed. The outcome lives in the job's status, so the return value
     * means "a job was consumed", not "a job succeeded".
     */
    private boolean publish(PublishRequestPublishingJob publishable) {
        LOGGER.debug("publish()");
        if (publishable == null) {
            return false;
        }

        // Only PUBLISHING or PUBLISHING_TO_FIRST_LEVEL allow publishing. Any other state fails the
        // sub-job without calling execute, so no started or finished dates are set and no
        // repository is recorded on it.
        final WorkPackageState jobWorkPackageState = publishable.getRootWorkPackage().getState();
        if (jobWorkPackageState != WorkPackageState.PUBLISHING && jobWorkPackageState != PUBLISHING_TO_FIRST_LEVEL) {
            publishable.setPublishingJobStatus(TARGET_FAILED);
            publishable.getRootWorkPackage().addLog(new WorkPackageLog(ERROR, "FAILED",
                                                                       publishable.getParentJob().getTargetPortal(),
                                                                       configurationBusinessService
                                                                               .getPortalServerHost().getName(),
                                                                       "Publishing failed"));
            LOGGER.trace("Publishing of PublishingJob {} has failed", publishable.getUuid());
        } else {
            LOGGER.trace("Executing PublishingJob {}", publishable.getUuid());
            publishable.getRootWorkPackage().addLog(new WorkPackageLog(DEBUG, "PublishingSubJob",
                                                                       publishable.getParentJob().getTargetPortal(),
                                                                       configurationBusinessService
                                                                               .getPortalServerHost().getName(),
                                                                       "Publishing PublishRequest"));
            // execute has already set the status to PUBLISHING and stamped the start date. Its
            // result replaces that interim status here, before the dates are stamped.
            final PublishingJobStatus resultStatus = execute(publishable);
            publishable.setPublishingJobStatus(resultStatus);
            publishable.setFinishedDate(Calendar.getInstance());
            publishable.getRootWorkPackage().setStatusChangeDate(Calendar.getInstance());
            // Lookup problems are only logged as warnings, so a repository that cannot be resolved
            // never changes the status that was just set.
            try {
                contentBusinessService.setRepositoryOn(publishable);
            } catch (PortalServerCommunicationException pse) {
                LOGGER.warn(LogEvents.WARN.TARGET_REPO_NOT_RESOLVED, pse.getMessage());
            } catch (RepositoryMappingNotFoundException rmnfe) {
                LOGGER.warn(LogEvents.WARN.REPOSITORY_NOT_FOUND, rmnfe.getMessage());
            }
        }

        // Runs for both the failed-state branch and the executed branch, after the status is
        // final, so handlers see the sub-job's outcome. An EventHandlerException thrown here
        // propagates out of publishNext.
        eventDispatcher.dispatchEvent(new PublishRequestPublishingJobFinishedEvent(
                publishable.getRootWorkPackage(), publishable));
        // Checked after every sub-job, so whichever sub-job completes the count is the one that
        // closes the parent job.
        maybeFinishPublishingJob(publishable.getParentJob());

        return true;
    }

    /**
     * Joins an existing transaction or starts a new one. rollbackFor Exception means checked
     * exceptions, such as an EventHandlerException from dispatching, also roll back the status and
     * log changes. When the service returns null for the work package, publish returns false.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public boolean publishNext(final WorkPackage pWorkPackage) throws EventHandlerException {
        PublishRequestPublishingJob publishable
                = requestJobService.getNextJobByWorkPackageId(pWorkPackage.getWorkPackageId());
        return publish(publishable);
    }

    /* this method does the actual publishing */
    private PublishingJobStatus execute(final PublishRequestPublishingJob publishRequestPublishingJob) {
        LOGGER.debug("execute({})", publishRequestPublishingJob);
        // The start date and PUBLISHING status are set before the work begins. The caller
        // overwrites the status with this method's result.
        publishRequestPublishingJob.setStartedDate(Calendar.getInstance());
        publishRequestPublishingJob.setPublishingJobStatus(PublishingJobStatus.PUBLISHING);

        final WorkPackage workPackage = publishRequestPublishingJob.getRootWorkPackage();

        // Every handled path below assigns a status. Exceptions not caught here propagate out of
        // execute and publish unchanged.
        PublishingJobStatus resultingStatus = null;
        try {
            // Content-only jobs touch just the content repository. All other jobs handle content
            // first and then publish portal structure to the portal server.
            if (publishRequestPublishingJob.isContentOnlyJob()) {
                resultingStatus = doExecuteContentJob(publishRequestPublishingJob, workPackage);
            } else {
                resultingStatus = doExecutePortalJob(publishRequestPublishingJob, workPackage);
            }
        } catch (RepositoryMappingNotFoundException rmnfe) {
            // The log entry and the job message carry the same text, so the cause shows both in
            // the work package history and on the sub-job.
            workPackage.addLog(new WorkPackageLog(ERROR, "CONTENT FAILED",
                                                   publishRequestPublishingJob.getParentJob().getTargetPortal(),
                                                   configurationBusinessService.getPortalServerHost().getName(),
                                                   "Portal does not exist, or there is no repository configured."));
            publishRequestPublishingJob.setMessage("Portal does not exist, or there is no repository configured.");
            resultingStatus = TARGET_FAILED;
        } catch (PortalServerCommunicationException e) {
            workPackage.addLog(new WorkPackageLog(ERROR, "PORTAL FAILED",
                                                   publishRequestPublishingJob.getParentJob().getTargetPortal(),
                                                   configurationBusinessService.getPortalServerHost().getName(),
                                                   "Failed to publish to portal server. Content may have been " +
                                                           "published."));
            LOGGER.error(LogEvents.ERROR.PUBLISH_TO_PORTAL_SERVER_ERROR, e.getMessage());
            publishRequestPublishingJob.setMessage("Portal Server Communication exception: " + e.getMessage());
            resultingStatus = TARGET_FAILED;
        } catch (IOException e) {
            LOGGER.error(LogEvents.ERROR.PUBLISH_TO_PORTAL_SERVER_IO_ERROR, e.getMessage());
            // Unlike the other entries, this one names the server with
            // configurationBusinessService.getName() rather than the portal server host name.
            workPackage.addLog(new WorkPackageLog(ERROR, "IOEXCEPTION",
                                                   publishRequestPublishingJob.getParentJob().getTargetPortal(),
                                                   configurationBusinessService.getName(),
                                                   "An io exception occurred while publishing. Please contact your " +
                                                           "administrator."));
            publishRequestPublishingJob.setMessage("IOException: " + e.getMessage());
            resultingStatus = TARGET_FAILED;
        } catch (DataException de) {
            LOGGER.warn(LogEvents.WARN.PUBLISH_TO_PORTAL_SERVER_DATA_EXCEPTION,
                        publishRequestPublishingJob.getUuid(), de.getMessage());
            publishRequestPublishingJob.setMessage("Data Exception: " + de.getMessage());
            resultingStatus = TARGET_FAILED;
        } catch (ContentServicesException cse) {
            // The server column of this entry is the name of the CMS repository returned for a
            // null argument, not the portal server host.
            workPackage.addLog(new WorkPackageLog(ERROR, "CONTENT FAILED",
                                                   publishRequestPublishingJob.getParentJob().getTargetPortal(),
                                                   configurationBusinessService.getCmsRepository(null).getName(),
                                                   cse.getMessage()));
            LOGGER.error(LogEvents.ERROR.PUBLISH_TO_CONTENT_SERVICES_ERROR, cse.getMessage());
            publishRequestPublishingJob.setMessage("Content services exception: " + cse.getMessage());
            resultingStatus = TARGET_FAILED;
        } catch (OrchestratorRuntimeException ore) {
            LOGGER.warn(LogEvents.WARN.PUBLISH_TO_PORTAL_SERVER_RUNTIME_EXCEPTION,
                        publishRequestPublishingJob.getUuid(), ore.getMessage());
            publishRequestPublishingJob.setMessage("Runtime Exception: " + ore.getMessage());
            resultingStatus = TARGET_FAILED;
        }
        return resultingStatus;
    }

    /* this method does the actual publishing */
    private PublishingJobStatus doExecuteContentJob(final PublishRequestPublishingJob publishRequestPublishingJob,
                                                    final WorkPackage workPackage)
            throws IOException, DataException, PortalServerCommunicationException {
        // Returns TARGET_PUBLISHED whenever it returns at all. Any failure leaves through an
        // exception, which execute converts to TARGET_FAILED.
        LOGGER.debug("doExecuteContentJob({},{})", publishRequestPublishingJob, workPackage);
        PublishingJobStatus resultingStatus = null;

        // For a republish-all, only the target content repository is cleared. Unlike the portal
        // path, the portal itself is left alone.
        if (workPackage.hasRepublishAllRequest()) {
            LOGGER.debug("This is a REPUBLISH_ALL, cleaning the target content repository.");
            contentBusinessService.clearRepositoryForRepublish(publishRequestPublishingJob.getParentJob()
                                                                                          .getTargetPortal(),
                                                               workPackage.getRepositoryReference());
        }
        final PublishRequest publishRequest = publishRequestPublishingJob.getPublishRequest();

        // Unpublishing deletes the request's content item refs. The target portal is taken from
        // the work package's currently active publishing job, not from the sub-job's parent job.
        if (publishRequest.getSourceItemReference().getPublishActionType() == PublishActionType.UNPUBLISH) {
            LOGGER.debug("unpublishing content");
            final Collection<ContentItemRef> contentItemRefs = publishRequest.getContentItemRefs();
            contentBusinessService.deletePublishedItems(workPackage.getCurrentlyActivePublishingJob()
                                                                   .getTargetPortal(),
                    workPackage.getRepositoryReference(), contentItemRefs);
        } else {
            LOGGER.debug("Publishing content bundle");
            final String workPackageUUID = workPackage.getUuid();
            // The bundle path is built from the file store root, the work package UUID and the
            // publish request UUID. The same triple is used by the portal path.
            final String bundleLocation = inboundBundles(configurationBusinessService.getFileStoreLocation(),
                                                         workPackageUUID, publishRequestPublishingJob
                                                                 .getPublishRequest().getUuid());
            importSplitContent(publishRequestPublishingJob.getParentJob().getTargetPortal(),
                               workPackage.getRepositoryReference(), bundleLocation);
        }

        //Since we have published new content clear the templating content cache.
        portalBusinessService.clearTemplatingContentCache(configurationBusinessService.getPortalServerHost());

        // The templating cache is cleared for both unpublish and publish, just before this success
        // status is returned.
        resultingStatus = TARGET_PUBLISHED;
        return resultingStatus;
    }

    /**
     * Content is handled first, and only when the request has content refs. Portal structure is
     * published afterwards. If the portal step fails, content changes already made remain in
     * place, which the failure branch reports.
     */
    private PublishingJobStatus doExecutePortalJob(final PublishRequestPublishingJob requestJob,
                                                   final WorkPackage workPackage)
            throws IOException, DataException, PortalServerCommunicationException {
        LOGGER.debug("doExecutePortalJob({},{})", requestJob, workPackage);
        // A republish-all clears both the portal and the content repository before anything is
        // imported.
        cleanTargetOnRepublishAll(requestJob, workPackage);

        PublishingJobStatus resultingStatus = null;
        final String workPackageUUID = workPackage.getUuid();
        final PublishRequest publishRequest = requestJob.getPublishRequest();

        if (!publishRequest.getContentItemRefs().isEmpty()) {
            // Here the templating cache is cleared only after an import. The delete branch below
            // leaves it as is, unlike the content-only path.
            if (publishRequest.getSourceItemReference().getPublishActionType() != PublishActionType.UNPUBLISH) {
                final String bundleLocation = inboundBundles(configurationBusinessService.getFileStoreLocation(),
                                                             workPackageUUID, publishRequest.getUuid());
                importSplitContent(requestJob.getParentJob().getTargetPortal(), workPackage.getRepositoryReference(),
                                   bundleLocation);
                //Since we have published new content clear the templating content cache.
                portalBusinessService.clearTemplatingContentCache(configurationBusinessService.getPortalServerHost());
            } else {
                final Collection<ContentItemRef> contentItemRefs = publishRequest.getContentItemRefs();
                contentBusinessService.deletePublishedItems(workPackage.getCurrentlyActivePublishingJob()
                                                                       .getTargetPortal(),
                        workPackage.getRepositoryReference(), contentItemRefs);
            }
        }

        // Kept outside the try block so it can be closed after the result has been evaluated.
        InputStream portalServerBundle = null;

        PublishResult publishResult = null;
        try {
            // A FileNotFoundException from fetching the bundle or from publishing is treated as
            // "no portal file". It yields an empty PublishResult, which setPublishResult does not
            // store, and that result goes through the same success check below.
            portalServerBundle = bundleBusinessProcess.getPortalServerBundle(requestJob);
            publishResult = portalBusinessService.publish(configurationBusinessService.getPortalServerHost(),
                    portalServerBundle, requestJob.getParentJob().getTargetPortal());
            requestJob.setPublishResult(publishResult);

        } catch (FileNotFoundException fnfe) {
            LOGGER.warn(LogEvents.WARN.IMPORT_BUNDLE_WITHOUT_PORTAL_FILE);
            publishResult = new PublishResult();
        }

        //We don't want warnings when doing a publish
        if (publishResult != null && publishResult.getLogs().isEmpty() && !publishResult.getHasErrors()) {
            resultingStatus = TARGET_PUBLISHED;
            LOGGER.trace("Publishing of PublishingJob {} is successful", requestJob.getUuid());
        } else {
            // Each line the portal server returned becomes its own FATAL entry on the root work
            // package.
            if (publishResult != null && !publishResult.getLogs().isEmpty()) {
                for (String error : publishResult.getLogs()) {
                    requestJob.getRootWorkPackage()
                              .addLog(new WorkPackageLog(FATAL, "FATAL",
                                                                requestJob.getParentJob().getTargetPortal(),
                                                                configurationBusinessService.getPortalServerHost()
                                                                                            .getName(),
                                                                error));
                }
            }
            // When content refs exist, content was already imported or deleted above. A note is
            // added both to the stored publish result and to the work package, so the partial
            // state is visible.
            if (!requestJob.getPublishRequest().getContentItemRefs().isEmpty()) {
                requestJob.getPublishResult().getLogs().add("Failed to publish portal structure, content was " +
                        "published");
                workPackage.addLog(new WorkPackageLog(WARN, "FAILED CNTPUBLISHED",
                                                       requestJob.getParentJob().getTargetPortal(),
                                                       configurationBusinessService.getPortalServerHost().getName(),
                                                       "Failed to publish portal structure, content was published"));
            }
            // On failure, pending approvals are removed from the work package along with setting
            // TARGET_FAILED.
            resultingStatus = TARGET_FAILED;
            workPackage.removePendingApprovals();
            LOGGER.trace("Publishing of PublishingJob {} has failed", requestJob.getUuid());
        }

        // Closed only on the normal path, after the result has been evaluated.
        if (portalServerBundle != null) {
            portalServerBundle.close();
        }
        return resultingStatus;
    }

    /**
     * Tries the split bundles first. The non-short-circuit |= makes sure both "_shared" and
     * "_portal" are attempted. The plain bundleLocation is imported only when neither exists.
     * Example: for base "X", if only "X_portal" exists, it is imported and "X" is skipped. If
     * neither "X_shared" nor "X_portal" exists, "X" itself is imported.
     */
    private void importSplitContent(String targetPortal, String repoRef, String bundleLocation)
            throws DataException, IOException, PortalServerCommunicationException {
        boolean isBundlesImported = tryToImportSplitBundle(targetPortal, repoRef, bundleLocation + "_shared");
        isBundlesImported |= tryToImportSplitBundle(targetPortal, repoRef, bundleLocation + "_portal");
        if (!isBundlesImported) {
            contentBusinessService.importContent(targetPortal, repoRef, bundleLocation);
        }
    }

    /**
     * A missing path is not an error: it just returns false, so the caller can fall back. Failures
     * during an actual import propagate to the caller.
     */
    private boolean tryToImportSplitBundle(String targetPortal, String repoRef, String bundleLocation)
            throws DataException, PortalServerCommunicationException, IOException {
        boolean isImported = false;
        File contentBundlePath = new File(bundleLocation);
        if (contentBundlePath.exists()) {
            contentBusinessService.importContent(targetPortal, repoRef, bundleLocation);
            isImported = true;
        }
        return isImported;
    }

    /**
     * The order is portal first, then content repository. If clearing the portal throws, the
     * repository is not cleared.
     */
    private void cleanTargetOnRepublishAll(final PublishRequestPublishingJob requestJob,
                                           final WorkPackage workPackage) throws PortalServerCommunicationException {
        if (workPackage.hasRepublishAllRequest()) {
            LOGGER.debug("This is a REPUBLISH_ALL, cleaning target portal and content repository.");
            portalBusinessService.clearPortalForRepublish(configurationBusinessService.getPortalServerHost(),
                                                          requestJob.getParentJob().getTargetPortal());
            contentBusinessService.clearRepositoryForRepublish(requestJob.getParentJob().getTargetPortal(),
                                                               workPackage.getRepositoryReference());
        }
    }

    /**
     * Closes the parent only when the processed count equals the total number of sub-jobs. A
     * single failed sub-job fails the whole parent. Example: 3 sub-jobs with 3 processed and 1
     * failed gives TARGET_FAILED. With 2 of 3 processed, nothing happens yet.
     */
    private void maybeFinishPublishingJob(final PublishingJob parentJob) throws EventHandlerException {
        if (parentJob.getProcessedSubJobs() == parentJob.getPublishRequestPublishingJobs().size()) {
            if (parentJob.getFailedSubJobs() > 0) {
                parentJob.setPublishingJobStatus(PublishingJobStatus.TARGET_FAILED);
            } else {
                parentJob.setPublishingJobStatus(PublishingJobStatus.TARGET_PUBLISHED);
            }
            // Must be set before the log entry below, which reads the target portal server's name.
            parentJob.setTargetPortalServer(configurationBusinessService.getPortalServerHost());
            // The final form of the target status is used as both the type and the message of the
            // INFO entry.
            final String status = parentJob.getPublishingJobStatus().convertTargetToFinal().toString();
            parentJob.getRootWorkPackage()
                     .addLog(new WorkPackageLog(INFO, status,
                                                       parentJob.getTargetPortal(),
                                                       parentJob.getTargetPortalServer().getName(),
                                                       status));
            parentJob.getRootWorkPackage().setStatusChangeDate(Calendar.getInstance());
            // Dispatched after the status, server, log and change date are all set, so handlers
            // see the completed parent job.
            eventDispatcher.dispatchEvent(
                    new PublishingJobFinishedEvent(parentJob.getRootWorkPackage(), parentJob));
        }
    }
}
