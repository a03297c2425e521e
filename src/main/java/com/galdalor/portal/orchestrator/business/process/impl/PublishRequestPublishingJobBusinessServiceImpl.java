/*
 * Looks up publishing jobs for single publish requests through the DAO, in read-only transactions
 * that are not rolled back when an exception escapes. The next job for a work package is looked up
 * with this orchestrator's configured name, so the lookup is tied to the running instance. Jobs
 * for monitoring are reloaded by UUID, and processing jobs are found by host name.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.orchestrator.business.process.PublishRequestPublishingJobBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.integration.persistence.PublishRequestPublishingJobDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PublishRequestPublishingJobBusinessServiceImpl implements PublishRequestPublishingJobBusinessService {

    private PublishRequestPublishingJobDao jobDao;
    private ConfigurationBusinessService configurationBusinessService;

    @Autowired
    public PublishRequestPublishingJobBusinessServiceImpl(PublishRequestPublishingJobDao pJobDao,
            ConfigurationBusinessService pConfigurationBusinessService) {

        this.jobDao = pJobDao;
        this.configurationBusinessService = pConfigurationBusinessService;

    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public PublishRequestPublishingJob getNextJobByWorkPackageId(Long workPackageId) {

        // The configured name is passed together with the work package id, so two orchestrators
        // asking for the same work package id make different lookups.
        return jobDao.getNextForPublishingByWorkPackageId(configurationBusinessService.getName(), workPackageId);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Collection<PublishRequestPublishingJob> getPublishingJobsForMonitoring(Collection<PublishRequestPublishingJob> jobs) {

        // The given jobs only supply their UUIDs; the result comes from the DAO, so callers get
        // freshly loaded instances rather than the ones they passed in.
        Collection<String> uuids = getUuids(jobs);
        return jobDao.get(uuids);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public Collection<PublishRequestPublishingJob> getProcessingOutboundPublishingJobsForHost(Host host) {

        // Only the host's name is used in the query; the rest of the Host object plays no part.
        return jobDao.getProcessingForHost(host.getName());
    }

    private Collection<String> getUuids(Collection<PublishRequestPublishingJob> jobs) {

        // The list is sized to the input. An empty input gives an empty list, and duplicate or
        // null UUIDs are copied as they are.
        List<String> list = new ArrayList<String>(jobs.size());

        for (PublishRequestPublishingJob job : jobs) {
            list.add(job.getUuid());
        }

        return list;
    }

}
