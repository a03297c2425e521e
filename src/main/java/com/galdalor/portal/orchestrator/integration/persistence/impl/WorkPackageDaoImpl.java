/*
 * Reads and writes work packages, their approval jobs and their logs through the Hibernate session
 * that AbstractDao supplies from the injected session factory. Each query method builds an HQL
 * string with HQuery: a fixed select over the "workpackage" alias, then conditions named by the
 * private WorkPackageFilterName enum, which ties a filter name to an entity field, the alias it
 * belongs to and a comparison operator. Rows are wrapped into WorkPackages, turned into
 * WorkPackageListResults by getWorkPackageListResultFromQuery, or counted for PublishingOverview.
 * Hibernate failures are logged with context and rethrown unchanged, while argument checks, where
 * present, throw before the session is used.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.commons.utils.DateTimeUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.ApprovalJob;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingOverview;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageListResult;
import com.galdalor.portal.orchestrator.domain.WorkPackageListResults;
import com.galdalor.portal.orchestrator.domain.WorkPackageLog;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.WorkPackagesMetadata;
import com.galdalor.portal.orchestrator.domain.search.Filter;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.WorkPackageDao;
import com.galdalor.portal.orchestrator.integration.persistence.impl.util.HQuery;
import com.galdalor.portal.orchestrator.integration.persistence.impl.util.HQueryFilter;
import com.galdalor.portal.orchestrator.integration.persistence.impl.util.HQueryOperator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Registered under the bean name "workPackageDao", the name other Spring beans inject it by.
 */
@Repository("workPackageDao")
public class WorkPackageDaoImpl extends AbstractDao implements WorkPackageDao {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(WorkPackageDaoImpl.class);

    /**
     * Serves both as the select target and as the table alias of most filter constants, so it must
     * stay equal to the alias declared in FROM_WORK_PACKAGE.
     */
    private static final String SELECT_WORK_PACKAGE = "workpackage";
    /**
     * The trailing space matters because the JOIN clauses in the list and count queries are
     * appended directly after this text.
     */
    private static final String FROM_WORK_PACKAGE = "WorkPackage workpackage ";
    /**
     * Newest status change first; used by all three paged list queries.
     */
    private static final String ORDER_BY_STATUS_CHANGE_DATE = "workpackage.statusChangeDate DESC";

    /**
     * @param pSessionFactory session factory
     */
    @Autowired
    public WorkPackageDaoImpl(@Qualifier("sessionFactory") SessionFactory pSessionFactory) {
        // getSession(), inherited from AbstractDao, serves every query and write in this class, so
        // the factory must be set here before any method runs.
        setSessionFactory(pSessionFactory);
    }

    /**
     * Retrieve a WorkPackage by UUID. The UUID cannot be null or empty.
     *
     * @param uuid            The UUID of the WorkPackage to retrieve.
     * @return Returns the WorkPackage for the given UUID.
     * @throws IllegalArgumentException if uuid is null or empty string
     * @throws HibernateException when a WorkPackage cannot be retrieved due to some Hibernate errors
     * @throws ItemNotFoundException when a WorkPackage is not found
     */
    @Override
    public WorkPackage getByUUID(String uuid) throws ItemNotFoundException {
        // StringUtils.isEmpty is true for null and "" but false for whitespace, so a uuid of " "
        // passes this check and simply finds no row.
        if (StringUtils.isEmpty(uuid)) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGE_UUID_MISSING_UUID);
            throw new IllegalArgumentException("UUID is not set");
        }
        try {
            // The helper returns null when no row matches; that null is turned into
            // ItemNotFoundException just below rather than returned to callers.
            WorkPackage workPackage = doWorkPackageQueryByUUID(uuid);
            if (workPackage == null) {
                LOGGER.debug("Work package with the uuid {} was not found", uuid);
                throw new ItemNotFoundException("No WorkPackage with uuid " + uuid + " was not found");
            }
            return workPackage;
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGE_UUID, uuid, he.getMessage());
            throw he;
        }
    }


    @Override
    public WorkPackage save(WorkPackage pWorkPackage) {
        // Three preconditions are checked in order: a non-null entity, no id yet, and a non-empty
        // portal name; each failure throws IllegalArgumentException before the session is touched.
        if (pWorkPackage == null) {
            LOGGER.error(LogEvents.ERROR.SAVING_WORKPACKAGE_ID_IS_NOT_NULL);
            throw new IllegalArgumentException("workpackage must not be null");
        }
        LOGGER.trace("enter save (workpackage [{}])", pWorkPackage.getUuid());

        // An id that is already set means the entity already has a row; save is reserved for new
        // rows, and changes to existing ones go through update.
        if (pWorkPackage.getWorkPackageId() != null) {
            LOGGER.debug("WorkPackage ID cannot be null");
            throw new IllegalArgumentException("workpackageId must not be set");
        }
        if (StringUtils.isEmpty(pWorkPackage.getPortalName())) {
            LOGGER.error(LogEvents.ERROR.SAVING_WORKPACKAGE_PORTAL_NAME_IS_MISSING);
            throw new IllegalArgumentException("No portal name was supplied");
        }
        try {
            getSession().persist(pWorkPackage);
            LOGGER.trace("persisted [{}], id=[{}]", pWorkPackage.getUuid(), pWorkPackage.getWorkPackageId());
            // The same instance that was passed in is returned, now managed by the current
            // session.
            return pWorkPackage;
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_SAVE_WORK_PACKAGE, pWorkPackage.getUuid(), he.getMessage());
            throw he;
        }
    }

    @Override
    public void update(final WorkPackage pWorkPackage) {
        if (pWorkPackage == null) {
            LOGGER.error(LogEvents.ERROR.UPDATING_WORKPACKAGE_IS_NULL);
            throw new IllegalArgumentException("workpackage must not be null");
        }
        try {
            // Session.update attaches the given instance to the session so that its state is
            // written back to its existing row.
            getSession().update(pWorkPackage);
            LOGGER.trace("updated [{}], id=[{}]", pWorkPackage.getUuid(), pWorkPackage.getWorkPackageId());
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_UPDATE_WORK_PACKAGE, pWorkPackage.getUuid(), he.getMessage());
            throw he;
        }
    }

    /**
     * All four conditions must match: portal, host, the publisher equal to the user's username,
     * and a state in the given collection; user must not be null because getUsername is called on
     * it.
     */
    @Override
    public WorkPackages getFor(String hostName, String portalName, User user, Collection<WorkPackageState> states) {
        try {
            HQuery query = new HQuery();
            query.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE);
            query.WHERE(WorkPackageFilterName.PORTAL_NAME, portalName);
            query.AND(WorkPackageFilterName.SERVER_NAME, hostName);
            query.AND(WorkPackageFilterName.PUBLISHER_NAME, user.getUsername());
            query.AND(WorkPackageFilterName.STATE, states);

            return new WorkPackages(query.list(getSession()));
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGE_FOR_PORTAL_USER_STATES,
                hostName, portalName, user.getUsername(), states, he.getMessage());
            throw he;
        }
    }

    @Override
    public WorkPackages getFor(String hostName, String portalName, Collection<WorkPackageState> states) {
        try {
            HQuery query = new HQuery();
            query.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE);
            query.WHERE(WorkPackageFilterName.PORTAL_NAME, portalName);
            query.AND(WorkPackageFilterName.SERVER_NAME, hostName);
            query.AND(WorkPackageFilterName.STATE, states);

            return new WorkPackages(query.list(getSession()));
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGE_FOR_PORTAL_STATES,
                    portalName, states, he.getMessage());
            throw he;
        }
    }

    @Override
    public WorkPackages getForRepository(String portalName, String repositoryRef,
                                         Collection<WorkPackageState> states) {
        try {
            HQuery query = new HQuery();
            // Conditions are chained fluently here, with the state condition first; WHERE opens
            // the condition list and each AND adds to it, the same order every other query
            // follows.
            query.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE)
                 .WHERE(WorkPackageFilterName.STATE, states)
                 .AND(WorkPackageFilterName.PORTAL_NAME, portalName)
                 .AND(WorkPackageFilterName.REPOSITORY_REFERENCE, repositoryRef);

            return new WorkPackages(query.list(getSession()));
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGE_FOR_STATES, states, he.getMessage());
            throw he;
        }
    }

    /**
     * Get WorkPackages for a particular user and portalName.
     *
     * @param pHostName The hostName to filter on. Cannot be empty string or null.
     * @param pPortalName The portalName to filter on. Cannot be empty string or null.
     * @param owner The owner user to filter on. If null, no owner filter is applied.
     * @param limit The size of the result list.
     * @return Return any WorkPackages for the given owner and portal name or empty collection if none is found.
     */
    @Override
    public WorkPackages getFor(String pHostName, String pPortalName, User owner, int limit) {
        // Host and portal are mandatory and reported through OrchestratorIllegalArgumentException,
        // unlike the IllegalArgumentException used by getByUUID and save; the owner is optional.
        if (StringUtils.isEmpty(pHostName)) {
            LOGGER.error(LogEvents.ERROR.GETTING_WORK_PACKAGES_HOST_MISSING, pHostName, pPortalName);

            throw new OrchestratorIllegalArgumentException("No hostName parameter provided");
        }
        if (StringUtils.isEmpty(pPortalName)) {
            LOGGER.error(LogEvents.ERROR.GETTING_WORK_PACKAGES_PORTAL_NAME_MISSING, pHostName, pPortalName);
            throw new OrchestratorIllegalArgumentException("No portalName parameter provided");
        }

        try {
            HQuery query = new HQuery();
            query.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE);
            query.WHERE(WorkPackageFilterName.PORTAL_NAME, pPortalName);
            query.AND(WorkPackageFilterName.SERVER_NAME, pHostName);

            if (owner != null) {
                query.AND(WorkPackageFilterName.PUBLISHER_NAME, owner.getUsername());
            }

            // The raw Hibernate Query is taken instead of calling query.list so that caching and a
            // row limit can be set before execution.
            Query q = query.getQuery(getSession());
            q.setCacheable(true);

            // Any negative limit means no limit; with limit 20 at most 20 rows come back, and
            // since this query has no ORDER BY, the query does not decide which 20 they are.
            if (limit > -1) {
                q.setMaxResults(limit);
            }

            WorkPackages workPackages = new WorkPackages();
            for (Object workPackageObject : q.list()) {
                WorkPackage workPackage = (WorkPackage) workPackageObject;
                workPackages.add(workPackage);
            }

            return workPackages;
        } catch (HibernateException he) {
            // The guard avoids building the log arguments when error logging is off; a null owner
            // is logged as a null username.
            if (LOGGER.isErrorEnabled()) {
                String username = null;
                if (owner != null) {
                    username = owner.getUsername();
                }
                LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGE_FOR_PORTAL_USER,
                    pPortalName, username, he.getMessage());
            }
            throw he;
        }
    }

    @Override
    public void delete(WorkPackage pWorkPackage) {
        try {
            // The given instance's row is removed through the current session; it must not be
            // null, since its uuid is read in the failure log.
            getSession().delete(pWorkPackage);
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_DELETE_WORK_PACKAGE, pWorkPackage.getUuid(), he.getMessage());
            throw he;
        }
    }

    @Override
    public WorkPackages getAll() {
        // Building the HQL touches no session, so it sits outside the try; only execution can
        // raise a HibernateException.
        HQuery hql = new HQuery();
        hql.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE);

        try {
            Query query1 = hql.getQuery(getSession());
            WorkPackages workPackages = new WorkPackages();
            for (Object workPackageObject : query1.list()) {
                WorkPackage workPackage = (WorkPackage) workPackageObject;
                workPackages.add(workPackage);
            }
            return workPackages;
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGES, he.getMessage());
            throw he;
        }
    }

    @Override
    public WorkPackages getSinceStatusUpdate(String pHostName, String pPortalName, Calendar pUpdateTime) {
        HQuery query = new HQuery();
        query.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE);
        query.WHERE(WorkPackageFilterName.PORTAL_NAME, pPortalName);
        query.AND(WorkPackageFilterName.SERVER_NAME, pHostName);
        // UPDATE_TIME compares statusChangeDate with GE, so a package whose status changed exactly
        // at pUpdateTime is included, and one changed a millisecond earlier is not.
        query.AND(WorkPackageFilterName.UPDATE_TIME, pUpdateTime);

        try {
            WorkPackages workPackages = new WorkPackages();
            for (Object workPackageObject : query.list(getSession())) {
                WorkPackage workPackage = (WorkPackage) workPackageObject;
                workPackages.add(workPackage);
            }
            return workPackages;
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGES_SINCE, pHostName, pPortalName, pUpdateTime,
                    he.getMessage());
            throw he;
        }
    }

    @Override
    public WorkPackages getSinceStatusUpdateForUser(String pHostName, String pPortalName, User pUser,
        Calendar pUpdateTime) {
        HQuery query = new HQuery();
        query.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE);
        query.WHERE(WorkPackageFilterName.PORTAL_NAME, pPortalName);
        query.AND(WorkPackageFilterName.SERVER_NAME, pHostName);
        // pUser is dereferenced before the try, so a null user fails with a NullPointerException
        // and no error log.
        query.AND(WorkPackageFilterName.PUBLISHER_NAME, pUser.getUsername());
        query.AND(WorkPackageFilterName.UPDATE_TIME, pUpdateTime);

        try {
            WorkPackages workPackages = new WorkPackages();
            for (Object workPackageObject : query.list(getSession())) {
                WorkPackage workPackage = (WorkPackage) workPackageObject;
                workPackages.add(workPackage);
            }
            return workPackages;
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGES_SINCE_FOR_USER,
                pHostName, pPortalName, pUser.getUsername(), pUpdateTime, he.getMessage());
            throw he;
        }
    }

    /**
     * Lists approval jobs rather than packages: the join yields one row per matching job, so a
     * package with three jobs in the requested states appears three times, each paired with one
     * job.
     */
    @Override
    public WorkPackageListResults getWorkPackageListByHostNamePortalNameHavingApprovalStates(
        String pHostName, String pPortalName,
        Collection<ApprovalJobState> pApprovalStates, Collection<Filter> pExtraFilters,
        ResultsPagerFactory.ResultsPager pResultsPager) {

        try {
            HQuery query = new HQuery();
            // The select is written by hand because it returns two items and needs the join; the
            // alias "jobs" must match the table alias of APPROVAL_JOB_STATE.
            query.append("SELECT workpackage, jobs FROM ").append(FROM_WORK_PACKAGE)
                 .append("JOIN workpackage.approvalJobs AS jobs ");
            query.WHERE(WorkPackageFilterName.APPROVAL_JOB_STATE, pApprovalStates);
            query.AND(WorkPackageFilterName.PORTAL_NAME, pPortalName);
            query.AND(WorkPackageFilterName.SERVER_NAME, pHostName);
            query.appendFilters(WorkPackageFilterName.class, pExtraFilters);
            query.ORDER_BY(ORDER_BY_STATUS_CHANGE_DATE);

            // The built query is handed to the pager, and the rows it returns are the ones
            // converted into list results.
            List<?> results = pResultsPager.pageIfRequired(query.getQuery(getSession()));

            // Rows here are Object[] pairs, handled by the second branch of
            // getWorkPackageListResultFromQuery.
            return getWorkPackageListResultFromQuery(results);
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGE_LIST_APPROVAL_STATES, pHostName, pPortalName,
                pApprovalStates, he.getMessage());
            throw he;
        }

    }

    /**
     * Unlike the approval variant there is no join, so each row is a WorkPackage and each package
     * appears at most once.
     */
    @Override
    public WorkPackageListResults getWorkPackageListByHostNamePortalNameHavingStates(String pHostName,
            String pPortalName, Collection<WorkPackageState> pWorkPackageStates, Collection<Filter> pExtraFilters,
            ResultsPagerFactory.ResultsPager pResultsPager) {
        try {
            HQuery query = new HQuery();
            query.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE);
            query.WHERE(WorkPackageFilterName.PORTAL_NAME, pPortalName);
            query.AND(WorkPackageFilterName.SERVER_NAME, pHostName);
            query.AND(WorkPackageFilterName.STATE, pWorkPackageStates);
            query.appendFilters(WorkPackageFilterName.class, pExtraFilters);
            query.ORDER_BY(ORDER_BY_STATUS_CHANGE_DATE);
            // Rows here are WorkPackage entities, handled by the first branch of
            // getWorkPackageListResultFromQuery.
            List<?> results = pResultsPager.pageIfRequired(query.getQuery(getSession()));
            return getWorkPackageListResultFromQuery(results);
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGE_LIST_STATES, pHostName, pPortalName,
                pWorkPackageStates);
            throw he;
        }
    }

    /**
     * Only host, portal and the extra filters restrict this list; every state is included.
     */
    @Override
    public WorkPackageListResults getWorkPackageListByHostNamePortalName(String pHostName, String pPortalName,
                                                                         Collection<Filter> pExtraFilters,
                                                                         ResultsPagerFactory.ResultsPager pResultsPager) {
        try {
            HQuery query = new HQuery();
            query.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE);
            query.WHERE(WorkPackageFilterName.PORTAL_NAME, pPortalName);
            query.AND(WorkPackageFilterName.SERVER_NAME, pHostName);
            query.appendFilters(WorkPackageFilterName.class, pExtraFilters);
            query.ORDER_BY(ORDER_BY_STATUS_CHANGE_DATE);
            List<?> results = pResultsPager.pageIfRequired(query.getQuery(getSession()));
            return getWorkPackageListResultFromQuery(results);
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGE_LIST_PORTAL, pHostName, pPortalName);
             throw he;
        }
    }

    @Override
    public PublishingOverview getApprovalOverview(User pUser, String pHostName, String pPortalName,
            Collection<ApprovalJobState> pApprovalStates, Collection<Filter> pFilters) {
        // Two approval job counts: first for the requested states, then for
        // ApprovalJobState.historyStates(); an empty or null pApprovalStates gives 0 for the first
        // without a query.
        return new PublishingOverview(countApprovalJobs(pHostName, pPortalName, pApprovalStates, pFilters),
                countApprovalJobs(pHostName, pPortalName, ApprovalJobState.historyStates(), pFilters));
    }

    @Override
    public PublishingOverview getPublishingOverview(User pUser, String pHostName, String pPortalName,
            Collection<WorkPackageState> pWorkPackageStates, Collection<Filter> pFilters) {
        // The first two constructor arguments are fixed at 0 and the next two carry work package
        // counts, first for the requested states, then for WorkPackageState.completed().
        return new PublishingOverview(0, 0, countWorkPackages(pHostName, pPortalName, pWorkPackageStates, pFilters),
                countWorkPackages(pHostName, pPortalName, WorkPackageState.completed(), pFilters));
    }

    /**
     * Counts joined job rows, so a package with two matching jobs adds 2; the filters mirror
     * getWorkPackageListByHostNamePortalNameHavingApprovalStates so the count agrees with that
     * list before paging.
     */
    private long countApprovalJobs(String pHostName, String pPortalName, Collection<ApprovalJobState> pStates,
            Collection<Filter> pFilters) {
        // An empty IN list is no valid query, and nothing can match it.
        if (pStates == null || pStates.isEmpty()) {
            return 0;
        }
        HQuery query = new HQuery();
        query.append("SELECT count(jobs) FROM ").append(FROM_WORK_PACKAGE)
             .append("JOIN workpackage.approvalJobs AS jobs ");
        query.WHERE(WorkPackageFilterName.APPROVAL_JOB_STATE, pStates);
        query.AND(WorkPackageFilterName.PORTAL_NAME, pPortalName);
        query.AND(WorkPackageFilterName.SERVER_NAME, pHostName);
        query.appendFilters(WorkPackageFilterName.class, pFilters);
        // Cast to Number rather than a specific type so whatever numeric type the count query
        // yields can be read as a long.
        return ((Number) query.getQuery(getSession()).uniqueResult()).longValue();
    }

    private long countWorkPackages(String pHostName, String pPortalName, Collection<WorkPackageState> pStates,
            Collection<Filter> pFilters) {
        // Same guard as countApprovalJobs: an empty state list short-circuits to 0.
        if (pStates == null || pStates.isEmpty()) {
            return 0;
        }
        HQuery query = new HQuery();
        // Counts work packages with the same conditions as
        // getWorkPackageListByHostNamePortalNameHavingStates, giving the list's unpaged total.
        query.SELECT("count(" + SELECT_WORK_PACKAGE + ")").FROM(FROM_WORK_PACKAGE);
        query.WHERE(WorkPackageFilterName.PORTAL_NAME, pPortalName);
        query.AND(WorkPackageFilterName.SERVER_NAME, pHostName);
        query.AND(WorkPackageFilterName.STATE, pStates);
        query.appendFilters(WorkPackageFilterName.class, pFilters);
        return ((Number) query.getQuery(getSession()).uniqueResult()).longValue();
    }

    @Override
    public Collection<WorkPackageLog> getWorkPackageLogsFor(WorkPackage pWorkPackage) {
        // When no logs exist the immutable empty list is returned, so callers must not add to the
        // result.
        Collection<WorkPackageLog> workPackageLogs = Collections.emptyList();
        HQuery query = new HQuery();
        // This query selects from WorkPackageLog with its own alias, so the filter used below is
        // the one constant whose table alias is null.
        query.append("SELECT workpackagelog FROM WorkPackageLog workpackagelog");
        // pWorkPackage must not be null; its id is read directly.
        query.WHERE(WorkPackageFilterName.LOG_WORKPACKAGE_ID, pWorkPackage.getWorkPackageId());

        List<?> fetchedWorkPackageLogs =  query.list(getSession());
        if (!fetchedWorkPackageLogs.isEmpty()) {
            // Rows are copied into a list sized to the row count, casting each one to
            // WorkPackageLog.
            workPackageLogs = new ArrayList<>(fetchedWorkPackageLogs.size());
            for (Object fetchedWorkPackageLog : fetchedWorkPackageLogs) {
                workPackageLogs.add((WorkPackageLog) fetchedWorkPackageLog);
            }
        }
        return workPackageLogs;
    }

    /**
     * Accepts the two row shapes produced by the list queries: a bare WorkPackage, or an Object[]
     * of package and approval job; rows of any other type are skipped.
     */
    private WorkPackageListResults getWorkPackageListResultFromQuery(List<?> pResults) {
        WorkPackageListResults results = new WorkPackageListResults();
        for (Object resultObject : pResults) {
            if (resultObject instanceof WorkPackage) {
                WorkPackage workPackage = (WorkPackage) resultObject;
                // The job used to track the package is the one relevant to its publish state,
                // falling back to the first leaf job; both may be null, and null is then passed on
                // to create.
                PublishingJob trackingJob = workPackage.getRelevantJobForPublishState();
                if (trackingJob == null) {
                    trackingJob = workPackage.getFirstLeafJob();
                }
                results.add(WorkPackageListResult.create(workPackage, trackingJob));
            } else if (resultObject instanceof Object[]) {
                // Index 0 is the package and index 1 the job, matching the order "workpackage,
                // jobs" in the select of the approval list query.
                Object[] result = (Object[]) resultObject;
                WorkPackage workPackage = (WorkPackage) result[0];
                ApprovalJob approvalJob = (ApprovalJob) result[1];
                results.add(WorkPackageListResult.create(workPackage, approvalJob));
            }
        }
        return results;
    }

    /**
     * Shares its cacheable setting with the limited getFor; uniqueResult gives null when no row
     * matches and throws when more than one does.
     */
    private WorkPackage doWorkPackageQueryByUUID(String uuid) {
        HQuery query = new HQuery();
        query.SELECT(SELECT_WORK_PACKAGE).FROM(FROM_WORK_PACKAGE).WHERE(WorkPackageFilterName.UUID, uuid);

        Query q = query.getQuery(getSession());
        q.setCacheable(true);
        return  (WorkPackage) q.uniqueResult();
    }

    /**
     * Maps external filter names to HQL conditions: filterName is the name a Filter carries,
     * fieldName the entity property, tableAlias the HQL alias it is qualified with, and operator
     * the comparison, EQ unless the four-argument constructor sets another.
     */
    private enum WorkPackageFilterName implements HQueryFilter {
        PUBLISHER_NAME("publishername", "ownerUserId", SELECT_WORK_PACKAGE),
        PORTAL_NAME("portalname", "portalName", SELECT_WORK_PACKAGE),
        REPOSITORY_REFERENCE("repositoryReference", "repositoryReference", SELECT_WORK_PACKAGE),
        SERVER_NAME("servername", "serverName", SELECT_WORK_PACKAGE),
        /**
         * IN operators take a collection value, which is why the state arguments throughout this
         * class are collections.
         */
        STATE("state", "state", SELECT_WORK_PACKAGE, HQueryOperator.IN),
        APPROVAL_JOB_STATE("approvaljobstate", "approvalJobState", "jobs", HQueryOperator.IN),
        /**
         * Together with CREATION_DATE_TO this forms a half-open range: GE includes the start and
         * LT excludes the end.
         */
        CREATION_DATE_FROM("workpackagecreationdatefrom", "creationDate", SELECT_WORK_PACKAGE, HQueryOperator.GE),
        CREATION_DATE_TO("workpackagecreationdateto", "creationDate", SELECT_WORK_PACKAGE, HQueryOperator.LT),
        /**
         * Maps the updateTime filter onto statusChangeDate rather than onto a field of that name.
         */
        UPDATE_TIME("updateTime", "statusChangeDate", SELECT_WORK_PACKAGE, HQueryOperator.GE),
        UUID("uuid", "uuid", SELECT_WORK_PACKAGE),
        LOG_WORKPACKAGE_ID("workpackage_id", "workpackage_id", null),
        /**
         * Overrides alterQuery to lowercase both the field and the parameter, so a match ignores
         * letter case; it returns true after writing its own condition.
         */
        WORKPACKAGE_NAME("workpackagename", "workPackageName", SELECT_WORK_PACKAGE, HQueryOperator.LIKE) {
            @Override
            public boolean alterQuery(HQuery query, Filter filter) {
                // always case insensitive for this field
                query
                    .append("LOWER(").appendField(this)
                    .append(") LIKE LOWER(").appendParameter(this, filter).append(")");
                return true;
            }
        },
        /**
         * Expands one date value into a range on creationDate, from the given value inclusive up
         * to the value DateTimeUtils advances by one, exclusive.
         */
        CREATION_DATE("workpackagecreationdate", "creationDate", SELECT_WORK_PACKAGE) {
            @Override
            public boolean alterQuery(HQuery query, Filter filter) {
                // The lower bound reuses the incoming filter's value under the GE operator of
                // CREATION_DATE_FROM.
                query.append(WorkPackageFilterName.CREATION_DATE_FROM, filter);
                try {
                    // A new DATE filter is built for the upper bound, named after CREATION_DATE_TO
                    // so it carries that constant's LT operator.
                    Filter creationDateToFilter = new Filter(WorkPackageFilterName.CREATION_DATE_TO.getFilterName(),
                        DateTimeUtils.advanceByOneSimpleDateFormatString(filter.getValue()),
                        Filter.FilterType.DATE);
                    query.AND(WorkPackageFilterName.CREATION_DATE_TO, creationDateToFilter);
                } catch (ParseException e) {
                    LOGGER.debug("Problem generating workpackagecreationdateto filter. It will be omitted");
                }

                return true;
            }
        };

        String filterName;
        String fieldName;
        String tableAlias;
        /**
         * Default operator for constants built with the three-argument constructor.
         */
        HQueryOperator operator = HQueryOperator.EQ;

        WorkPackageFilterName(String filterName, String fieldName, String tableAlias) {
            this.filterName = filterName;
            this.fieldName = fieldName;
            this.tableAlias = tableAlias;
        }

        /**
         * The parameter named tableName is stored as the table alias, the same as in the
         * three-argument constructor.
         */
        WorkPackageFilterName(String filterName, String fieldName, String tableName, HQueryOperator operator) {
            this.filterName = filterName;
            this.fieldName = fieldName;
            this.tableAlias = tableName;
            this.operator = operator;
        }

        @Override
        public String getFilterName() {
            return filterName;
        }

        @Override
        public String getFieldName() {
            return fieldName;
        }

        @Override
        public String getTableAlias() {
            return tableAlias;
        }

        @Override
        public HQueryOperator getOperator() {
            return operator;
        }

        /**
         * Check for more complex WorkPackageFilterName's
         *
         * @see HQueryFilter#alterQuery(HQuery, Filter)
         */
        @Override
        public boolean alterQuery(HQuery query, Filter filter) {
            // Returns false for every constant that does not override it; WORKPACKAGE_NAME and
            // CREATION_DATE return true.
            return false;
        }
    }

    /**
     * Returns the distinct publisher names found in one host and portal; both arguments are
     * required, as in the limited getFor.
     */
    @Override public WorkPackagesMetadata getMetadataFor(String pHostName, String pPortalName) {
        if (StringUtils.isEmpty(pHostName)) {
            LOGGER.debug("HostName cannot be null");

            throw new OrchestratorIllegalArgumentException("No hostName parameter provided");
        }
        if (StringUtils.isEmpty(pPortalName)) {
            LOGGER.debug("PortalName cannot be null");
            throw new OrchestratorIllegalArgumentException("No portalName parameter provided");
        }

        try {
            HQuery query = new HQuery();
            // The owner field is selected unqualified with DISTINCT, so each row is a plain value
            // rather than an entity, and the raw list is handed to the metadata unchanged.
            query.SELECT("DISTINCT "+WorkPackageFilterName.PUBLISHER_NAME.getFieldName()).FROM(FROM_WORK_PACKAGE);
            query.WHERE(WorkPackageFilterName.PORTAL_NAME, pPortalName);
            query.AND(WorkPackageFilterName.SERVER_NAME, pHostName);

            List results = query.list(getSession());
            WorkPackagesMetadata wpmd = new WorkPackagesMetadata();
            wpmd.setPublishersUsersNames(results);
            return wpmd;
        } catch (HibernateException he) {
            // At debug level the whole exception is passed to the logger; otherwise only its
            // message is logged.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGES_METADATA, pHostName, pPortalName, he);
            } else {
                LOGGER.error(LogEvents.ERROR.COULD_NOT_GET_WORK_PACKAGES_METADATA, pHostName, pPortalName,
                             he.getMessage());
            }
            throw he;
        }
    }

}
