/*
 * Implements publishing-job operations over PublishingJobDao within Spring transactions. It covers
 * lookups by UUID, by target host and by host name and status, and a status update that also
 * stamps the root work package. It also covers a recursive walk gathering target hosts of jobs
 * waiting for or in publication.
 */
package com.galdalor.portal.orchestrator.business.service.publishing.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.orchestrator.business.service.publishing.PublishingJobBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.PublishingJobs;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.integration.persistence.PublishingJobDao;

import java.util.Calendar;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("publishingJobBusinessService")
public class PublishingJobBusinessServiceImpl implements PublishingJobBusinessService {

    // Static members.
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishingJobBusinessServiceImpl.class);

    // Transient members.
    private final transient PublishingJobDao publishingJobDao;
    private final transient EventDispatcher eventDispatcher;

    @Autowired
    public PublishingJobBusinessServiceImpl(PublishingJobDao pPublishingJobDao,
            EventDispatcher pEventDispatcher) {
        this.publishingJobDao = pPublishingJobDao;
        this.eventDispatcher = pEventDispatcher;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public PublishingJob get(String pUuid) throws ItemNotFoundException {
        return publishingJobDao.getByUUID(pUuid);
    }

    /**
     * Only the host's name reaches the DAO, so hosts are matched by name.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public PublishingJobs getProcessingOutboundPublishingJobsForHost(Host pTargetOrchestrator) {
        return publishingJobDao.getActiveOutboundForHost(pTargetOrchestrator.getName());
    }

    /**
     * Sets the new status and, when a root work package exists, stamps its status change date with
     * now. No transition check is made, so any status can replace any other.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateState(PublishingJob pPublishingJob,
            PublishingJobStatus pStatus) {
        pPublishingJob.setPublishingJobStatus(pStatus);
        WorkPackage rootWorkPackage = pPublishingJob.getRootWorkPackage();
        if (null != rootWorkPackage) {
            rootWorkPackage.setStatusChangeDate(Calendar.getInstance());
        }
    }

    /**
     * Depth-first over the job tree: a job in WAITING_FOR_PUBLICATION or PUBLISHING adds its
     * target orchestrator, then its children are visited regardless of the parent's status.
     * Example: a parent in another status with one PUBLISHING child adds only the child's host.
     * getChildJobs must not return null, and whether duplicate hosts collapse depends on the
     * collection the caller passes.
     */
    @Override
    public void addPublishingTargetOrchestratorsToHostList(Collection<PublishingJob> publishingJobs,
            Collection<Host> hostList) {

        for (PublishingJob publishingJob : publishingJobs) {
            PublishingJobStatus jobStatus = publishingJob.getPublishingJobStatus();
            if (PublishingJobStatus.WAITING_FOR_PUBLICATION.equals(jobStatus)
                    || PublishingJobStatus.PUBLISHING.equals(jobStatus)) {
                hostList.add(publishingJob.getTargetOrchestrator());
            }
            addPublishingTargetOrchestratorsToHostList(publishingJob.getChildJobs(), hostList);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public PublishingJobs getByHostnameStatus(String pTargetOrchestratorName, PublishingJobStatus pState) {
        return publishingJobDao.getByHostnameStatus(pTargetOrchestratorName, pState);
    }

}
