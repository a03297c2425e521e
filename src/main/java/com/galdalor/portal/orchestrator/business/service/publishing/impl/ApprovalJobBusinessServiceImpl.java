/*
 * Implements approval-job operations over ApprovalJobDao inside Spring transactions. updateJob and
 * cancelApprovalJob run read-write and roll back on any exception. The read methods run read-only
 * with noRollbackFor. No DAO save is called here: changes are made directly on the passed or
 * loaded ApprovalJob and its root WorkPackage inside the transaction.
 */
package com.galdalor.portal.orchestrator.business.service.publishing.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.ApprovalJobBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorNotAllowedException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.ApprovalJobsOverview;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.integration.persistence.ApprovalJobDao;

import java.util.Calendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the bean name jobBusinessService, so lookups or qualifiers by name must use
 * that string rather than the class name.
 */
@Service("jobBusinessService")
public class ApprovalJobBusinessServiceImpl implements ApprovalJobBusinessService {

    // Static members.
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ApprovalJobBusinessServiceImpl.class);

    private final transient ApprovalJobDao jobDao;

    /**
     * Consulted only to ask whether this instance is editorial, which blocks cancelApprovalJob.
     */
    private final transient ConfigurationBusinessService configurationService;

    @Autowired
    public ApprovalJobBusinessServiceImpl(ApprovalJobDao pJobDao,
            ConfigurationBusinessService pConfigurationBusinessService) {
        this.jobDao = pJobDao;
        this.configurationService = pConfigurationBusinessService;
    }

    /**
     * Copies state, approver user id and description from the delta onto the original, and stamps
     * the approved date with now whatever the new state is. If a root work package exists, it must
     * be in progress; otherwise OrchestratorNotAllowedException is thrown before any field
     * changes. A job without a root package skips that check.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateJob(ApprovalJob pOriginalJob,
            ApprovalJob pDeltaJob) {
        LOGGER.debug("updateJob({},{})", pOriginalJob.getUuid(), pDeltaJob.getApprovalJobState());
        WorkPackage workPackage = pOriginalJob.getRootWorkPackage();
        if (null != workPackage) {
            WorkPackageState state = workPackage.getState();
            LOGGER.debug("WorkPackageState for ApprovalJob {} was {}", pOriginalJob.getUuid(), state);
            if (!workPackage.isInProgress()) {
                LOGGER.error(LogEvents.ERROR.UPDATING_JOB_FAILED_PACKAGE_IN_PROGRESS,
                        new Object[]{workPackage.getUuid()});
                // editing approvaljob from wrong state
                throw new OrchestratorNotAllowedException(
                        "Not allowed to update Approvaljob of WorkPackage in state: " + state);
            }
            // Refreshed only after the in-progress check passes, so a rejected update leaves the
            // package untouched.
            workPackage.setStatusChangeDate(Calendar.getInstance());
        }
        pOriginalJob.setApprovalJobState(pDeltaJob.getApprovalJobState());
        pOriginalJob.setApproverUserId(pDeltaJob.getApproverUserId());
        pOriginalJob.setDescription(pDeltaJob.getDescription());
        pOriginalJob.setApprovedDate(Calendar.getInstance());
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ApprovalJob get(String pUuid) throws ItemNotFoundException {
        return jobDao.getByUUID(pUuid);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public ApprovalJobsOverview getOverview(User user,  String hostName, String portalName) {
        return jobDao.getOverview(user, hostName, portalName);
    }

    /**
     * Passes the target orchestrator's name and the fixed state APPROVED to the DAO, so a job in
     * any other state for the same request does not count.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public boolean existsApprovedJobForPublishingJobPublishRequest(PublishingJob pPublishingJob,
            PublishRequest pPublishRequest) {
        return jobDao.existsForHostPublishRequestState(pPublishingJob.getTargetOrchestrator().getName(),
                pPublishRequest, ApprovalJobState.APPROVED);
    }

    /**
     * Refused on an editorial instance before any lookup. Otherwise it loads the job
     * (ItemNotFoundException for an unknown UUID), sets REVOKED and refreshes the root package's
     * status change date. Unlike updateJob, it has no in-progress check and expects a root
     * package.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void cancelApprovalJob(String pApprovalJobUUID) throws ItemNotFoundException {

        if (configurationService.isEditorial()) {
            LOGGER.error(LogEvents.ERROR.CANCELING_APPROVAL_JOB_FROM_EDITORIAL, new Object[]{pApprovalJobUUID});
            throw new OrchestratorNotAllowedException("Canceling an ApprovalJob can not be done from editorial");
        }

        ApprovalJob approvalJob = jobDao.getByUUID(pApprovalJobUUID);
        approvalJob.setApprovalJobState(ApprovalJobState.REVOKED);
        approvalJob.getRootWorkPackage().setStatusChangeDate(Calendar.getInstance());
    }

    /**
     * A root package with no publish requests yields true. Example: with three requests where the
     * second lacks approval, it returns false after two DAO queries.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public boolean isAllApproved(PublishingJob publishingJob) {
        boolean allApproved = true;
        for (PublishRequest publishRequest : publishingJob.getRootWorkPackage().getPublishRequests()) {
            if (!existsApprovedJobForPublishingJobPublishRequest(publishingJob, publishRequest)) {
                allApproved = false;
                break;
            }
        }
        return allApproved;
    }
}
