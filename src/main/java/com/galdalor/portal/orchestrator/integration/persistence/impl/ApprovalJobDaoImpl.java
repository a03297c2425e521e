/*
 * Reads approval job data through the Hibernate session inherited from AbstractDao, which the
 * constructor wires with the injected session factory. getOverview counts approval jobs awaiting
 * approval in non-failed work packages of one host and portal, and splits them by whether the
 * package owner is the given user. getByUUID loads a single job. existsForHostPublishRequestState
 * asks whether a job with a given target orchestrator, publish request and state exists, and
 * builds its query in a private helper. The public methods reject missing arguments with a logged
 * IllegalArgumentException, and they log and rethrow any HibernateException unchanged.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.ApprovalJobsOverview;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.ApprovalJobDao;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Implementation of {@link ApprovalJobDao}.
 */
@Repository("approvalJobDao")
public class ApprovalJobDaoImpl extends AbstractDao implements ApprovalJobDao {

    /** logger */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ApprovalJobDaoImpl.class);

    /**
     * Spring passes the session factory bean here. It must be set before any method calls
     * getSession, because getSession calls getCurrentSession on this factory.
     */
    @Autowired
    /**
     * Constructor. Only the sessionFactory bean is injected.
     */
    public ApprovalJobDaoImpl(final SessionFactory pSessionFactory) {
        setSessionFactory(pSessionFactory);
    }

    @Override
    public ApprovalJobsOverview getOverview(User pUser, String pHostName, String pPortalName) {
        try {
			// A user without a username is rejected before any query is built, since the username
			// is later bound as the userId parameter.
			if (pUser == null || !StringUtils.hasText(pUser.getUsername())) {
				LOGGER.error(LogEvents.ERROR.GETTING_APPROVED_JOBS_OVERVIEW_USER_MISSING, pUser, 
						pHostName, pPortalName);
				throw new IllegalArgumentException("A valid user must be specified");
			}
			if (pHostName == null || !StringUtils.hasText(pHostName)) {
				LOGGER.error(LogEvents.ERROR.GETTING_APPROVED_JOBS_OVERVIEW_HOST_MISSING, pUser, 
						pHostName, pPortalName);
				throw new IllegalArgumentException("A valid hostname must be specified");
			}
			if (pPortalName == null || !StringUtils.hasText(pPortalName)) {
				LOGGER.error(LogEvents.ERROR.GETTING_APPROVED_JOBS_OVERVIEW_PORTAL_MISSING, pUser, 
						pHostName, pPortalName);
				throw new IllegalArgumentException("A valid portalname must be specified");
			}
			
            // The awaiting-approval and failed states are spliced in as enum names, so only host,
            // portal and user are bound parameters. The WITH clause narrows the join itself, so
            // only awaiting jobs are counted.
            String baseQuery = new StringBuilder()
            			.append("SELECT count(jobs) FROM WorkPackage workpackage ")
            			.append(" JOIN workpackage.approvalJobs AS jobs ")
            			.append(" WITH jobs.approvalJobState = '")
            			.append(ApprovalJobState.AWAITING_APPROVAL.name())
            			.append("' ")
            			.append(" WHERE workpackage.state <> '")
            			.append(WorkPackageState.FAILED.name())
                		.append("' ")
                		.append(" AND workpackage.serverName = :hostName ")
                		.append(" AND workpackage.portalName = :portalName")
                		.toString();
                		
            // Both variants append a condition to the base query, so each counts a subset of the
            // total: jobs in packages the user owns, and jobs in packages owned by anyone else.
            String hqlQueryUserWorkpackagecount = baseQuery + " AND workpackage.ownerUserId = :userId";
            String hqlQueryApprovalWorkpackageCount = baseQuery + " AND workpackage.ownerUserId <> :userId";
                			
            Query queryTotalCount = getSession().createQuery(baseQuery);
            Query queryApprovalCount = getSession().createQuery(hqlQueryApprovalWorkpackageCount);
            Query queryUserCount = getSession().createQuery(hqlQueryUserWorkpackagecount);
            // All three queries share the host and portal parameters. Only the two derived queries
            // declare :userId, so it is set on them alone.
            for (Query query : new Query[] {queryTotalCount, queryApprovalCount, queryUserCount}) {
                query.setParameter("hostName", pHostName);
                query.setParameter("portalName", pPortalName);
            }
            queryUserCount.setParameter("userId", pUser.getUsername());
            queryApprovalCount.setParameter("userId", pUser.getUsername());
            
            // Each per-user count runs only for its role and is -1 otherwise. A publisher who is
            // not an approver gets the own-package count, and a publisher who is also an approver
            // gets the others' count. A user who is neither gets -1 for both, while the total
            // below still runs.
            long userWorkpackageCount = (pUser.isPublisher() && !pUser.isApprover()) ? ((Long) queryUserCount.uniqueResult()).longValue() : -1;
            long approvalWorkpackageCount = (pUser.isPublisher() && pUser.isApprover()) ? ((Long) queryApprovalCount.uniqueResult()).longValue() : -1;
            
            long totalWorkpackageCount = ((Long) queryTotalCount.uniqueResult()).longValue();
            
            // The long counts are narrowed to int, and -1 stays -1 as the marker for a count that
            // was not run.
            return new ApprovalJobsOverview((int) userWorkpackageCount, (int) approvalWorkpackageCount, (int) totalWorkpackageCount);
        } catch (HibernateException he) {
            // The HibernateException is logged with the user, host and portal, then rethrown as
            // is. IllegalArgumentExceptions thrown above are not caught here.
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_APPROVAL_JOB_OVERVIEW, pUser, pHostName, pPortalName, he.getMessage());
            throw he;
        }
    }

    /**
     * Gets the {@link ApprovalJob} for the uuid provided.
     *
     * @param pUuid The UUID of the {@link ApprovalJob}
     * @return The {@link ApprovalJob} for the id provided.
     * @throws ItemNotFoundException If the {@link ApprovalJob} cannot be found for the uuid provided.
     */
    @Override
    public ApprovalJob getByUUID(String pUuid) throws ItemNotFoundException{
        try {
			// hasText rejects null, empty and whitespace-only uuids before any session is touched.
			if (!StringUtils.hasText(pUuid)) {
				LOGGER.error(LogEvents.ERROR.APPROVAL_JOB_ID_MISSING);
				throw new IllegalArgumentException("The Uuid cannot be null or a zero length string");
			}
			String hqlQuery = "SELECT approvalJob FROM ApprovalJob approvalJob WHERE approvalJob.uuid = :uuid";
			Query query = getSession().createQuery(hqlQuery);
            // The query is marked cacheable, so repeated lookups of the same uuid can be answered
            // from Hibernate's query cache when that cache is enabled.
            query.setCacheable(true);
            query.setParameter("uuid", pUuid);

            // uniqueResult returns null when no row matches, which becomes ItemNotFoundException
            // below. More than one match makes Hibernate throw, which the catch logs and rethrows.
            ApprovalJob approvalJob = (ApprovalJob) query.uniqueResult();
            
            // check if we have an approval job. if not throw an exception.
            if (approvalJob == null) {
            	LOGGER.error(LogEvents.ERROR.APPROVAL_JOB_WITH_ID_MISSING);
            	throw new ItemNotFoundException("No ApprovalJob with uuid " + pUuid + " could be found");
            }

            return approvalJob;
            
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_APPROVAL_JOB_UUID, pUuid, he.getMessage());
            throw he;
        }
    }

    @Override
    public boolean existsForHostPublishRequestState(String pTargetOrchestratorName, PublishRequest pPublishRequest, ApprovalJobState pState) {
    	// These checks sit outside the try block, so their IllegalArgumentExceptions skip the
    	// Hibernate error log. The orchestrator name uses hasText, so a blank name fails just as
    	// null does.
    	if (!StringUtils.hasText(pTargetOrchestratorName)) {
    		LOGGER.error(LogEvents.ERROR.CHECKING_FOR_APPROVAL_JOB_FAILED_ORCHESTRATOR_MISSING);
    		throw new IllegalArgumentException("The Target Orchestrator cannot be null");
    	}
    	if (pPublishRequest == null) {
    		LOGGER.error(LogEvents.ERROR.CHECKING_FOR_APPROVAL_JOB_FAILED_PUBLISHING_REQUEST_MISSING);
    		throw new IllegalArgumentException("The Publish Request cannot be null");
    	}
    	if (pState == null) {
    		LOGGER.error(LogEvents.ERROR.CHECKING_FOR_APPROVAL_JOB_FAILED_APPROVAL_JOB_SATE_MISSING);
    		throw new IllegalArgumentException("The ApprovalJob State cannot be null");
    	}
        try {
        	Query query = getExistsForHostPublishRequestStateQuery(pTargetOrchestratorName, pPublishRequest, pState);
        	// Existence is judged by loading every matching job and testing that the list is
        	// non-empty. No match gives false rather than an exception.
        	return query.list().size() > 0;
        } catch (HibernateException he) {
        	LOGGER.error(LogEvents.ERROR.COULD_NOT_CHECK_PUBL_JOB_EXIST, pTargetOrchestratorName, 
        			pPublishRequest.getUuid(), pState, he.getMessage());
            throw he;
        }
    }
    
    /**
     * Gets a {@link Query} for the exists functionality. If any ApprovalJob exists for the Publish Request the query
     * returns a list having more than 0 items.
     * @param pTargetOrchestratorName The orchestrator name to be used for the query
     * @param pPublishRequest The Publish Request to be used for the query
     * @param pState The ApprovalJobState to be used for the query
     * @return The query selecting the matching approval jobs.
     */
    private Query getExistsForHostPublishRequestStateQuery(String pTargetOrchestratorName, PublishRequest pPublishRequest, ApprovalJobState pState) {
    	
        // The publish request is compared as an entity, so Hibernate binds its identifier. The
        // state is bound as a parameter here, unlike the spliced enum names in getOverview.
        String hqlQuery = "SELECT approvalJob FROM ApprovalJob approvalJob" +
        		" WHERE approvalJob.targetOrchestrator.name = :targetOrchestratorName" +
        		" AND approvalJob.publishRequest = :publishRequest" +
        		" AND approvalJob.approvalJobState = :state";
		Query query = getSession().createQuery(hqlQuery);
        // Marked cacheable like the uuid lookup, so repeated checks with the same three values can
        // hit the query cache when it is enabled.
        query.setCacheable(true);
        query.setParameter("targetOrchestratorName", pTargetOrchestratorName);
        query.setParameter("publishRequest", pPublishRequest);
        query.setParameter("state", pState);
        return query;
    }
 }
