/*
 * Declares the approval-job operations used in publishing. These are updating a stored job from a
 * delta, lookup by UUID, a per-user overview for a host and portal, revoking a job, and checking
 * approval of a publishing job's requests.
 */
package com.galdalor.portal.orchestrator.business.service.publishing;

import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.ApprovalJobsOverview;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.security.User;

public interface ApprovalJobBusinessService {

    public void updateJob(ApprovalJob pOriginalJob,
            ApprovalJob pDeltaJob) throws OrchestratorIllegalArgumentException;

    public ApprovalJob get(String pUuid) throws ItemNotFoundException;

    ApprovalJobsOverview getOverview(User user,  String hostName, String portalName);

    boolean existsApprovedJobForPublishingJobPublishRequest(PublishingJob pPublishingJob,
            PublishRequest pPublishRequest);

    public void cancelApprovalJob(String pApprovalJobUUID) throws ItemNotFoundException;

    /**
     * In the implementation below, this is true only if every publish request of the root work
     * package has an APPROVED job for the publishing job's target orchestrator. It stops at the
     * first miss.
     */
    boolean isAllApproved(PublishingJob publishingJob);
}
