/*
 * Runs read-only HQL lookups of PublishingJob entities on the session inherited from AbstractDao.
 * getByUUID returns one job or throws ItemNotFoundException, getByHostnameStatus lists a target
 * orchestrator's jobs in one status, and getActiveOutboundForHost lists its jobs still moving
 * through publication. Private helpers build the uuid and host-status queries, and every query is
 * marked cacheable. List results are wrapped in PublishingJobs. Each public method logs a
 * HibernateException with its own error event and rethrows it.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJobStatus;
import com.galdalor.portal.orchestrator.domain.PublishingJobs;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.PublishingJobDao;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("publishingJobDao")
public class PublishingJobDaoImpl extends AbstractDao implements PublishingJobDao {

    /**
     * Shared static logger; error calls pass a LogEvents constant plus the failing arguments.
     */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(PublishingJobDaoImpl.class);

    @Autowired
    public PublishingJobDaoImpl(final SessionFactory pSessionFactory) {
        setSessionFactory(pSessionFactory);
    }

    /**
     * Only null is rejected here; an empty uuid is queried like any other value. A missing job is
     * logged and reported as ItemNotFoundException, which bypasses the HibernateException catch.
     */
    @Override
    public PublishingJob getByUUID(final String uuid) throws ItemNotFoundException {
        try {
            if (uuid == null) {
                LOGGER.error(LogEvents.ERROR.GETTING_PUBLISHING_JOB_BY_UUID_ERROR_MISSING_UUID);
                throw new IllegalArgumentException("Can't do query for null argument");
            }

            final PublishingJob publishingJob = doGetByUUIDQuery(uuid);

            if (publishingJob == null) {
                LOGGER.error(LogEvents.ERROR.GETTING_PUBLISHING_JOB_BY_UUID_ERROR_NOT_FOUND, uuid);
                throw new ItemNotFoundException("No publishingJob with uuid: " + uuid + " was found");
            }

            return publishingJob;
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.GETTING_PUBLISHING_JOB_BY_UUID_ERROR, uuid, he.getMessage());
            throw he;
        }
    }

    /**
     * Jobs come back oldest createdDate first; an empty result is wrapped in PublishingJobs rather
     * than treated as an error.
     */
    @Override
    public PublishingJobs getByHostnameStatus(final String pTargetOrchestratorName, final PublishingJobStatus pState) {
        try {
            final Query query = getByHostnameStatusQuery(pTargetOrchestratorName, pState);
            return new PublishingJobs(query.list());
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.GETTING_PUBLISHING_HOSTNAME_STATUS_ERROR,
                         pTargetOrchestratorName,
                         pState,
                         he.getMessage());
            throw he;
        }
    }

    /**
     * A job counts as active when all three hold: its status is PUBLISHING,
     * WAITING_FOR_PUBLICATION, TARGET_PUBLISHED or TARGET_FAILED; its root work package is
     * PUBLISHING or PUBLISHING_TO_FIRST_LEVEL; and its target orchestrator name matches. For
     * example, a TARGET_FAILED job whose work package is REVOKED is left out. No ordering is
     * applied.
     */
    @Override
    public PublishingJobs getActiveOutboundForHost(final String pTargetOrchestratorName) {
        try {

            final String hqlQuery = "SELECT publishingJob FROM PublishingJob publishingJob "
                + "WHERE (publishingJob.publishingJobStatus = :publishing OR "
                + "publishingJob.publishingJobStatus = :waiting OR "
                + "publishingJob.publishingJobStatus = :target_published OR "
                + "publishingJob.publishingJobStatus = :target_failed) AND "
                + "(publishingJob.rootWorkPackage.state = :wppublishing OR "
                + "publishingJob.rootWorkPackage.state = :wppublishing_first_level) AND "
                + "publishingJob.targetOrchestrator.name = :targetOrchestrator";

            final Query query = getSession().createQuery(hqlQuery);
            query.setCacheable(true);
            query.setParameter("publishing", PublishingJobStatus.PUBLISHING);
            query.setParameter("waiting", PublishingJobStatus.WAITING_FOR_PUBLICATION);
            query.setParameter("target_published", PublishingJobStatus.TARGET_PUBLISHED);
            query.setParameter("target_failed", PublishingJobStatus.TARGET_FAILED);
            query.setParameter("wppublishing", WorkPackageState.PUBLISHING);
            query.setParameter("wppublishing_first_level", WorkPackageState.PUBLISHING_TO_FIRST_LEVEL);
            query.setParameter("targetOrchestrator", pTargetOrchestratorName);

            return new PublishingJobs(query.list());
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.GET_ACTIVE_OUTBOUND_ERROR, pTargetOrchestratorName, he.getMessage());
            throw he;
        }
    }

    /**
     * Returns the prepared query without running it; getByHostnameStatus executes it with list().
     */
    private Query getByHostnameStatusQuery(final String pTargetOrchestratorName, final PublishingJobStatus pState) {
        final String hqlQuery = "SELECT publishingJob FROM PublishingJob publishingJob "
            + "WHERE publishingJob.publishingJobStatus = :state AND "
            + "publishingJob.targetOrchestrator.name = :targetOrchestratorName "
            + "ORDER BY publishingJob.createdDate ASC";

        final Query query = getSession().createQuery(hqlQuery);
        query.setCacheable(true);
        query.setParameter("state", pState);
        query.setParameter("targetOrchestratorName", pTargetOrchestratorName);

        return query;
    }

    /**
     * Returns null rather than throwing when no job has the uuid; getByUUID turns that null into
     * ItemNotFoundException. uniqueResult throws a HibernateException if several rows match.
     */
    private PublishingJob doGetByUUIDQuery(final String pUuid) {
        final String hqlQuery = "SELECT publishingJob FROM PublishingJob publishingJob WHERE publishingJob.uuid = :uuid";

        final Query query = getSession().createQuery(hqlQuery);
        query.setCacheable(true);
        query.setParameter("uuid", pUuid);

        return (PublishingJob) query.uniqueResult();
    }
}
