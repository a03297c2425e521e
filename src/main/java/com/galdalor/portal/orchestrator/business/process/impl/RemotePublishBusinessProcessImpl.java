/*
 * Starts, continues and schedules the publication of work packages to remote orchestrators along a
 * configured publish chain. startPublicationOfWorkPackage validates a delta package against the
 * stored one and builds a tree of publishing jobs from the chain. It then exports the package and
 * publishes each top-level job, either right away or, if the job is SCHEDULED, later through
 * monitorScheduledWorkPackages on the master instance. publishWorkPackage continues with the
 * children of a package's first job once approval allows it. Publishing a job means building a
 * bundle, sending it to the target orchestrator and marking the job and its per-request jobs
 * WAITING_FOR_PUBLICATION. Any failure marks every job of the root package FAILED and cancels the
 * package's lock through failWorkPackage.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.BundleBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.LockingBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.RemotePublishBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.highavaliability.MasterTakeoverProcess;
import com.galdalor.portal.orchestrator.business.service.backbase.OrchestratorBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.ApprovalJobBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.PublishingJobBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.business.service.validation.PublishingValidator;
import com.galdalor.portal.orchestrator.business.service.validation.util.InputValidatorUtils;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorCommunicationException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorNotAllowedException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.Hosts;
import com.galdalor.portal.orchestrator.domain.LogLevel;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobParent;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.PublishingJobs;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.WorkPackageLog;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChainElement;
import com.galdalor.portal.orchestrator.domain.configuration.PublishChainElements;
import com.galdalor.portal.orchestrator.domain.security.User;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.bind.JAXBException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("remotePublishBusinessProcessImpl")
public class RemotePublishBusinessProcessImpl implements RemotePublishBusinessProcess {

    private final static StrictLogger LOGGER = LoggerFactory.OT.logger(RemotePublishBusinessProcessImpl.class);

    private final BundleBusinessProcess bundleBusinessProcess;
    private final OrchestratorBusinessService orchestratorBusinessService;
    private final ConfigurationBusinessService configurationBusinessService;
    private final LockingBusinessProcess lockingBusinessProcess;
    private final WorkPackageBusinessService workPackageService;
    private final PublishingValidator publishingValidator;
    private final ApprovalJobBusinessService approvalJobBusinessService;
    private final PublishingJobBusinessService publishingJobBusinessService;
    private final MasterTakeoverProcess masterTakeoverProcess;

    @Autowired
    public RemotePublishBusinessProcessImpl(
            BundleBusinessProcess pBundleBusinessProcess,
            OrchestratorBusinessService pOrchestratorBusinessService,
            ConfigurationBusinessService pConfigurationBusinessService,
            LockingBusinessProcess pLockingBusinessProcess,
            WorkPackageBusinessService pWorkPackageBusinessService,
            PublishingValidator pPublishingValidator,
            ApprovalJobBusinessService pApprovalJobBusinessService,
            PublishingJobBusinessService pPublishingJobBusinessService,
            MasterTakeoverProcess masterTakeoverProcess) {

        this.bundleBusinessProcess = pBundleBusinessProcess;
        this.orchestratorBusinessService = pOrchestratorBusinessService;
        this.configurationBusinessService = pConfigurationBusinessService;
        this.lockingBusinessProcess = pLockingBusinessProcess;
        this.workPackageService = pWorkPackageBusinessService;
        this.publishingValidator = pPublishingValidator;
        this.approvalJobBusinessService = pApprovalJobBusinessService;
        this.publishingJobBusinessService = pPublishingJobBusinessService;
        this.masterTakeoverProcess = masterTakeoverProcess;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {
            ItemNotFoundException.class, InvalidWorkPackageActionException.class, RuntimeException.class,
            PortalServerCommunicationException.class })
    public void publishWorkPackage(WorkPackage pWorkPackage) throws ItemNotFoundException,
            OrchestratorCommunicationException, IOException, InvalidWorkPackageActionException, JAXBException,
            PortalServerCommunicationException {

        // Only the publish requests are checked for emptiness. If a package has requests but no
        // publishing jobs, next() throws NoSuchElementException, which is a RuntimeException and
        // so matches the rollback rule.
        if (pWorkPackage.getPublishRequests().isEmpty()) {
            LOGGER.error(LogEvents.ERROR.PUBLISHING_WORK_PACKAGE_WORK_REQUESTS_MISSING);
            throw new OrchestratorIllegalArgumentException("The WorkPackage cannot be empty");
        }

        // Only the first publishing job is used. Its own bundle is not sent again here; only its
        // child jobs are published.
        PublishingJob publishingJob = pWorkPackage.getPublishingJobs().iterator().next();
        publishChildJobs(publishingJob);
    }

    private void publishChildJobs(PublishingJob publishingJob) throws IOException, ItemNotFoundException,
            JAXBException, OrchestratorCommunicationException, InvalidWorkPackageActionException,
            PortalServerCommunicationException {

        // The approval check applies only when the job is flagged as requiring approval. If it
        // fails, no child job is published.
        if (publishingJob.isOrchestratorRequiresApproval() && !approvalJobBusinessService.isAllApproved(publishingJob)) {
            LOGGER.error(LogEvents.ERROR.ORCHESTRATOR_NOT_ALL_PUBLISHING_REQUESTS_ARE_APPROVED);
            throw new InvalidWorkPackageActionException(
                    "Not all of the PublishRequests in the given WorkPackage are approved!");
        }

        Collection<PublishingJob> nextJobs = publishingJob.getChildJobs();

        // Children are published one after another, and an exception stops the loop, so children
        // after the failing one are not attempted.
        for (PublishingJob nextJob : nextJobs) {
            publishPublishingJob(nextJob);
        }
    }

    private void publishPublishingJob(PublishingJob pPublishingJob) throws IOException, ItemNotFoundException,
            PortalServerCommunicationException, OrchestratorCommunicationException {

        WorkPackage workPackage = pPublishingJob.getRootWorkPackage();

        // A SCHEDULED job is left untouched and only logged at debug level.
        // monitorScheduledWorkPackages resets due jobs to CREATED before it calls this method, so
        // they then pass this check.
        if (!pPublishingJob.getPublishingJobStatus().equals(PublishingJobStatus.SCHEDULED)) {
            try {
                createAndPublishBundle(pPublishingJob);
            } catch (OrchestratorCommunicationException oce) {
                if (LOGGER.isErrorEnabled()) {
                    // The target name may stay null in the log entry when the job has no target
                    // orchestrator or the target has no name.
                    String targetOrchestrator = null;
                    if (pPublishingJob.getTargetOrchestrator() != null && pPublishingJob.getTargetOrchestrator()
                            .getName() != null) {
                        targetOrchestrator = pPublishingJob.getTargetOrchestrator().getName();
                    }
                    LOGGER.error(LogEvents.ERROR.ORCHESTRATOR_PUBLICATION_ERROR, targetOrchestrator, oce.getMessage());
                }
                // The whole root work package is failed, not just this job, and the exception is
                // rethrown so that callers stop too.
                failWorkPackage(workPackage, oce.getMessage());
                throw oce;
            }
        } else {
            LOGGER.debug("Scheduling job for publication");
        }
    }

    private void createAndPublishBundle(PublishingJob publishingJob)
            throws IOException, OrchestratorCommunicationException, PortalServerCommunicationException {

        WorkPackageBundle workPackageBundle;

        // A FileNotFoundException while bundling triggers one export of the root work package and
        // one retry. A second FileNotFoundException propagates to the caller.
        try {
            workPackageBundle = bundleBusinessProcess.createWorkPackageBundle(publishingJob);
        } catch (FileNotFoundException fnfe) {
            bundleBusinessProcess.export(publishingJob.getRootWorkPackage());
            workPackageBundle = bundleBusinessProcess.createWorkPackageBundle(publishingJob);
        }

        // Unlike the logging in publishPublishingJob, this line needs a non-null target
        // orchestrator.
        Host target = configurationBusinessService
                .getOrchestrator(publishingJob.getTargetOrchestrator().getName());

        // The WAITING log entry is added before the remote call. If publish throws, the package
        // therefore carries both WAITING and, from failWorkPackage, FAILED entries.
        publishingJob.getRootWorkPackage().addLog(
                new WorkPackageLog(LogLevel.INFO, "WAITING", publishingJob
                        .getTargetPortal(), publishingJob.getTargetOrchestrator()
                                .getName(), "Publication waiting"));

        orchestratorBusinessService.publish(target, workPackageBundle);

        // Statuses change only after publish returns. On an exception the job keeps its previous
        // status until failWorkPackage sets FAILED.
        publishingJob.setPublishingJobStatus(PublishingJobStatus.WAITING_FOR_PUBLICATION);
        for (PublishRequestPublishingJob job : publishingJob.getPublishRequestPublishingJobs()) {
            job.setPublishingJobStatus(PublishingJobStatus.WAITING_FOR_PUBLICATION);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void startPublicationOfWorkPackage(WorkPackage deltaWorkPackage, User user)
            throws ItemNotFoundException, OrchestratorCommunicationException, PortalServerCommunicationException,
            IOException, InvalidWorkPackageActionException {

        LOGGER.debug("startPublicationOfWorkPackage({})", deltaWorkPackage.toShortString());

        // The stored package is the one that gets modified. The delta only supplies the UUID and
        // the fields copied below.
        WorkPackage workPackage = workPackageService.getByUUID(deltaWorkPackage.getUuid());

        // Authorisation and field checks run before the state check, so an unauthorised caller
        // gets a validation error even for a package that has already started.
        validateInputForPublicationOfWorkPackage(workPackage, deltaWorkPackage, user);

        LOGGER.debug("retrieved {}", workPackage.toShortString());

        // Only packages still in CREATING may start. For example, a package already SCHEDULED gets
        // an ERROR log entry and the exception.
        if (!WorkPackageState.CREATING.equals(workPackage.getState())) {

            workPackage.addLog(
                    new WorkPackageLog(LogLevel.ERROR, "Invalid Request", deltaWorkPackage.getPortalName(),
                            configurationBusinessService.getName(),
                            "Can not publish a work package which has already started"));

            throw new InvalidWorkPackageActionException(
                    "Can not publish a work package (" + deltaWorkPackage.getUuid()
                            + ") which has already started");
        }

        workPackage.setDescription(deltaWorkPackage.getDescription());
        workPackage.setWorkPackageName(deltaWorkPackage.getWorkPackageName());

        workPackage.setPublishChainName(deltaWorkPackage.getPublishChainName());
        workPackage.setScheduledDate(deltaWorkPackage.getScheduledDate());

        // The chain name was checked as a required field during validation above.
        PublishChainElements publishChain = configurationBusinessService.getPublishChainByName(deltaWorkPackage
                .getPublishChainName());

        // The job tree is built before the export. Leaf jobs become SCHEDULED when the delta
        // carried a scheduled date.
        createPublishingJobs(publishChain, workPackage);

        try {
            bundleBusinessProcess.export(workPackage);
            workPackageService.orderPublishRequests(workPackage);
            // Only the package's top-level jobs are published here; SCHEDULED ones are skipped
            // until their date passes.
            for (PublishingJob publishingJob : workPackage.getPublishingJobs()) {
                publishPublishingJob(publishingJob);
            }
        } catch (ItemNotFoundException infe) {
            LOGGER.info("No WorkPackage found to export with UUID: {}", workPackage.getUuid());
            failWorkPackage(workPackage, infe.getMessage());
            throw infe;
        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.IO_ERROR, ioe.getMessage());
            failWorkPackage(workPackage, ioe.getMessage());
            throw ioe;
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void monitorScheduledWorkPackages() throws Exception {

        // Non-master instances do nothing, so each due job is published by the master alone.
        if (masterTakeoverProcess.isMaster()) {

            Collection<PublishingJob> scheduledJobs = getScheduledJobs();

            // Every scheduled job is checked on each call, and the order comes from a
            // HashSet, so the order in which due jobs are published is not defined.
            for (PublishingJob nextScheduledJob : scheduledJobs) {
                // A job is due when its root package is SCHEDULED and the current time is past the
                // scheduled date. For example, with a date of 10:00, a call at 10:05 publishes the
                // job and a call at 09:59 leaves it for a later call. Calendar.after returns false
                // for a null date, so such jobs are never published here.
                if (nextScheduledJob.getRootWorkPackage().getState().equals(WorkPackageState.SCHEDULED)
                        && Calendar.getInstance().after(nextScheduledJob.getRootWorkPackage().getScheduledDate())) {

                    // to set back to status created
                    nextScheduledJob.setPublishingJobStatus(PublishingJobStatus.CREATED);
                    // Without the reset above, publishPublishingJob would see SCHEDULED and only
                    // log at debug level.
                    publishPublishingJob(nextScheduledJob);
                }
            }

        }

    }

    private Collection<PublishingJob> getScheduledJobs() {

        // The set merges jobs returned for more than one host, using PublishingJob's equals and
        // hashCode.
        Collection<PublishingJob> scheduledJobs = new HashSet<PublishingJob>();
        Hosts targetOrchestrators = configurationBusinessService.getTargetOrchestrators();

        for (Host targetOrchestrator : targetOrchestrators) {
            // One query is made per configured target orchestrator; with none configured, the
            // result is empty.
            PublishingJobs scheduledJobsForHost = publishingJobBusinessService.getByHostnameStatus(targetOrchestrator
                    .getName(), PublishingJobStatus.SCHEDULED);
            scheduledJobs.addAll(scheduledJobsForHost);
        }
        return scheduledJobs;
    }

    /*
    * Set the publishingJob for the given WorkPackage to Failed. Release the WorkPackage lock
    */
    private void failWorkPackage(WorkPackage pWorkPackage, String pMessage)
            throws PortalServerCommunicationException {

        // Every job of the package is marked FAILED with the same message, including jobs that had
        // not yet been attempted.
        for (PublishingJob publishingJob : pWorkPackage.getPublishingJobs()) {
            publishingJob.setPublishingJobStatus(PublishingJobStatus.FAILED);
            publishingJob.getRootWorkPackage().addLog(
                    new WorkPackageLog(LogLevel.ERROR, "FAILED", publishingJob.getTargetPortal(),
                            publishingJob.getTargetOrchestrator().getName(),
                            pMessage));
            publishingJob.setMessage(pMessage);
        }

        // The lock is cancelled after the job statuses and logs are set, and this call can itself
        // throw PortalServerCommunicationException.
        lockingBusinessProcess.cancelWorkPackage(pWorkPackage);
    }

    /**
     * Recurses down the chain. The parent is the work package at the top level and the enclosing
     * publishing job below it, so the job tree mirrors the chain.
     */
    private void createPublishingJobs(PublishChainElements publishChain, PublishingJobParent parent) {
        for (PublishChainElement publishChainElement : publishChain) {

            Host targetOrchestrator = configurationBusinessService.getOrchestrator(publishChainElement
                    .getTargetOrchestrator());

            PublishingJob publishingJob = parent.addPublishingJob(publishChainElement, targetOrchestrator);
            // The self-publish check runs as soon as each job is added, so a rejected mapping
            // aborts building the rest of the tree.
            validateMappingForPublishToSelf(publishingJob, publishingJob.getRootWorkPackage().getPortalName());

            publishingJob.createSubJobs();

            PublishChainElements childElements = publishChainElement.getPublishChainElements();

            // Only leaf jobs, those whose chain element has no children, are marked SCHEDULED. For
            // a chain A→B with a date, B is SCHEDULED and A keeps the status it was created with.
            if (childElements != null && !childElements.isEmpty()) {
                createPublishingJobs(childElements, publishingJob);
            } else {
                if (publishingJob.getRootWorkPackage().getScheduledDate() != null) {
                    publishingJob.setPublishingJobStatus(PublishingJobStatus.SCHEDULED);
                }
            }
        }
    }

    private void validateInputForPublicationOfWorkPackage(WorkPackage originalWorkPackage, WorkPackage pDeltaWorkPackage,
            User publisher) {

        LOGGER.debug("validateInputForPublicationOfWorkPackage()");

        // Authorisation and ownership are checked against the stored package before the delta's
        // fields are checked.
        publishingValidator.validatePublishingAuthorised(publisher);
        publishingValidator.validateWorkPackageOwnerForPublish(originalWorkPackage, publisher);

        InputValidatorUtils.validateField("WorkPackage uuid", pDeltaWorkPackage.getUuid());
        InputValidatorUtils.validateField("publish chain name", pDeltaWorkPackage.getPublishChainName());
        InputValidatorUtils.validateMaxFieldLength("WorkPackage name", pDeltaWorkPackage.getWorkPackageName());

        LOGGER.debug("leaving validateInputForPublicationOfWorkPackage({}), publish chain '{}', description '{}'",
                pDeltaWorkPackage.getUuid(), pDeltaWorkPackage.getPublishChainName(), pDeltaWorkPackage.getDescription());
    }

    private void validateMappingForPublishToSelf(PublishingJob publishingJob, String originPortalName) {
        // Both conditions must hold. Publishing to this orchestrator under a different portal name
        // passes, and so does the same portal name on another orchestrator.
        if (configurationBusinessService.getName().equals(publishingJob.getTargetOrchestrator().getName()) &&
                originPortalName.equals(publishingJob.getTargetPortal())) {
            throw new OrchestratorNotAllowedException(
                    "Origin portal and target portal are the same, "
                            + "please provide a mapping for the portal when publishing to self");
        }
    }
}
