/*
 * Declares the work-package operations of publishing. These cover fetching or creating a package,
 * saving, deleting and UUID lookup, and status and paged list queries scoped by host and portal
 * name. They also cover approval and publishing overviews, ordering and dependency validation of
 * publish requests, and deriving content to unlock from superseded requests. Only getActive,
 * orderPublishRequests and validateDependencies declare PortalServerCommunicationException, so
 * only those force callers to handle that failure.
 */
package com.galdalor.portal.orchestrator.business.service.publishing;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.PublishingOverview;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageListResults;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.WorkPackageStatuses;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.WorkPackagesMetadata;
import com.galdalor.portal.orchestrator.domain.search.Filter;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.integration.persistence.impl.ResultsPagerFactory;

import java.util.Collection;
import java.util.Set;

public interface WorkPackageBusinessService {

    /**
     * Two overloads: one takes a prepared WorkPackage, the other takes host, portal and repository
     * names plus the user as separate arguments.
     */
    WorkPackage fetchOrCreate(WorkPackage workPackage);

    public WorkPackage fetchOrCreate(String hostName, String portalName, String repositoryName, User user);

    public WorkPackage saveOrUpdate(WorkPackage workPackage);

    /**
     * ItemNotFoundException is checked here, so callers must handle an unknown UUID.
     */
    public WorkPackage getByUUID(String uuid) throws ItemNotFoundException;

    public WorkPackages getAll();

    public WorkPackages getWorkPackagesByHostNamePortalName(final String hostName, final String portalName);

    /**
     * fromUpdateTime is passed as a String rather than a Calendar, and isArchived is a boxed
     * Boolean, so null is an accepted argument type.
     */
    public WorkPackageStatuses getWorkPackageStatusesByHostNamePortalNameFromUpdateTime(String hostName, String portalName,
            User user, String fromUpdateTime, Boolean isArchived);

    public WorkPackageListResults getWorkPackageListResultsByHostNamePortalNameFromUpdateTime(String hostName, String portalName,
                                                                               User user, String fromUpdateTime);

    WorkPackageStatuses getBusyStatuses(String hostName, String portalName, User user);

    WorkPackages getInProgress(String hostName, String portalName);

    WorkPackages getInProgressByRepository(String hostName, String portalName);

    WorkPackage getActive(String hostName, String portalName, User user) throws PortalServerCommunicationException;

    WorkPackages getWorkPackageResults(WorkPackages workPackages);

    void deleteWorkPackage(WorkPackage workPackage);

    /**
     * The three list queries share filters and a pager from ResultsPagerFactory. They differ only
     * in restricting by approval-job states, by work-package states, or by neither.
     */
    WorkPackageListResults getWorkPackageListByHostNamePortalNameHavingApprovalStates(
            String hostName, String portalName, Collection<ApprovalJobState> state,
            Collection<Filter> filters, ResultsPagerFactory.ResultsPager pager);

    WorkPackageListResults getWorkPackageListByHostNamePortalNameHavingStates(
            String hostName, String portalName, Collection<WorkPackageState> state,
            Collection<Filter> filters, ResultsPagerFactory.ResultsPager pager);

    WorkPackageListResults getWorkPackageListByHostNamePortalName(
            String hostName, String portalName, Collection<Filter> filters,
            ResultsPagerFactory.ResultsPager pager);

    void orderPublishRequests(WorkPackage workPackage) throws PortalServerCommunicationException;

    /**
     * Takes ApprovalJobState values, while getPublishingOverview takes WorkPackageState values;
     * both return a PublishingOverview.
     */
    public PublishingOverview getApprovalOverview(User user,
                                                  String hostName,
                                                  String portalName,
                                                  Collection<ApprovalJobState> approvalStates,
                                                  Collection<Filter> filters);

    PublishingOverview getPublishingOverview(
            User user, String hostName, String portalName, Collection<WorkPackageState> workPackageStates, Collection<Filter> filters);

    WorkPackagesMetadata getWorkPackagesMetadataByHostNamePortalName(String hostName, String portalName);

    /**
     * Takes a Set of superseded requests and returns a Set of ContentItemRef, so the same content
     * reached through several requests appears once.
     */
    Set<ContentItemRef> getContentToUnlock(Set<PublishRequest> allSupersededRequests);

    void validateDependencies(WorkPackage workPackage)
            throws PortalServerCommunicationException;
}
