/*
 * Selects PublishRequestPublishingJob rows for a named target orchestrator through the session
 * inherited from AbstractDao. getNextForPublishing and getNextForPublishingByWorkPackageId pick
 * the single next waiting job. They order by the parent job's creation date, then by the request's
 * publish order, and the second method is limited to one work package. get loads jobs by uuid, and
 * getProcessingForHost lists jobs in processing statuses whose work package is not revoked.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.integration.persistence.PublishRequestPublishingJobDao;

import java.util.Collection;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PublishRequestPublishingJobDaoImpl extends AbstractDao implements PublishRequestPublishingJobDao {

    @Autowired
    public PublishRequestPublishingJobDaoImpl(SessionFactory pSessionFactory) {
        setSessionFactory(pSessionFactory);
    }

    /**
     * With setMaxResults(1), uniqueResult returns the head of the ordering, or null when nothing
     * is waiting for this host. For example, job A with an older parent job and publish order 5 is
     * chosen over job B with a newer parent and order 1, because createdDate sorts first.
     */
    @Override
    public PublishRequestPublishingJob getNextForPublishing(String targetOrchestratorName) {
        final String queryString = "SELECT job "
                + "FROM PublishRequestPublishingJob job WHERE job.publishingJobStatus=:waiting AND "
                + "job.parentJob.targetOrchestrator.name = :hostName "
                + "ORDER BY job.parentJob.createdDate, job.publishRequest.publishOrder ASC";

        final Query query = getSession().createQuery(queryString);
        query.setParameter("waiting", PublishingJobStatus.WAITING_FOR_PUBLICATION);
        query.setParameter("hostName", targetOrchestratorName);
        query.setMaxResults(1);

        return (PublishRequestPublishingJob)query.uniqueResult();

    }

    /**
     * Returns null when the work package has no waiting job for this host, even if other work
     * packages do.
     */
    @Override
    public PublishRequestPublishingJob getNextForPublishingByWorkPackageId(String targetOrchestratorName,
            Long workPackageId) {
        // Same order as getNextForPublishing, limited to the jobs of one work package.
        final String queryString = "SELECT job "
                + "FROM PublishRequestPublishingJob job WHERE job.publishingJobStatus=:waiting AND "
                + "job.parentJob.targetOrchestrator.name = :hostName AND "
                + "job.rootWorkPackage.workPackageId = :workPackageId "
                + "ORDER BY job.parentJob.createdDate, job.publishRequest.publishOrder ASC";

        final Query query = getSession().createQuery(queryString);
        query.setParameter("waiting", PublishingJobStatus.WAITING_FOR_PUBLICATION);
        query.setParameter("hostName", targetOrchestratorName);
        query.setParameter("workPackageId", workPackageId);
        query.setMaxResults(1);

        return (PublishRequestPublishingJob) query.uniqueResult();
    }

    /**
     * Retrieve publishRequestPublshingJobs for a list of uuids
     *
     * @param uuids the uuids of the publisRequestPublisheherJobs
     * @return The publishRequestPublishingJobs for the provided uuids
     */
    @Override
    public Collection<PublishRequestPublishingJob>get(final Collection<String> uuids){
        // Matches on job uuid; uuids with no job are simply absent from the result, and no
        // exception is raised for them.
        final String queryString = "SELECT job FROM PublishRequestPublishingJob job WHERE job.uuid in (:uuids)";

        final Query query = getSession().createQuery(queryString);
        query.setParameterList("uuids",uuids);

        return query.list();
    }

    /**
     * The statuses come from PublishingJobStatus.processing(). Jobs whose root work package is
     * REVOKED are excluded even while still in one of those statuses. The result has no ordering
     * and no limit.
     */
    @Override
    public Collection<PublishRequestPublishingJob> getProcessingForHost(final String targetOrchestratorName) {

        final String queryString = "SELECT job FROM PublishRequestPublishingJob job WHERE "
            + "job.publishingJobStatus in :statuses "
            + "AND job.parentJob.targetOrchestrator.name = :targetOrchestratorName "
            + "AND job.rootWorkPackage.state <> :revoked";

        final Query query = getSession().createQuery(queryString);
        query.setParameterList("statuses", PublishingJobStatus.processing());
        query.setParameter("targetOrchestratorName", targetOrchestratorName);
        query.setParameter("revoked", WorkPackageState.REVOKED);

        return query.list();
    }
}
