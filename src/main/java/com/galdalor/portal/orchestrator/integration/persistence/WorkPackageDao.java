package com.galdalor.portal.orchestrator.integration.persistence;

import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.PublishingOverview;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageListResults;
import com.galdalor.portal.orchestrator.domain.WorkPackageLog;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.WorkPackagesMetadata;
import com.galdalor.portal.orchestrator.domain.search.Filter;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.integration.persistence.impl.ResultsPagerFactory;

import java.util.Calendar;
import java.util.Collection;

/**
 * DAO for WorkPackage domain objects.
 */
public interface WorkPackageDao {
    /**
     * Saves the work package
     * @param pWorkPackage The workpackage to be created
     * @return The saved work package (containing a generated UUID)
     * @throws OrchestratorIllegalArgumentException If the workpackage is not valid
     */
    WorkPackage save(WorkPackage pWorkPackage) throws OrchestratorIllegalArgumentException;
    
    /**
     * Updates the given workpackage.
     * @param pWorkPackage The workpackage to be updated
     * @throws OrchestratorIllegalArgumentException If the workpackage is not valid
     */
    void update(WorkPackage pWorkPackage) throws OrchestratorIllegalArgumentException;
    
    /**
     * Gets the work package for the UUID provided.
     * @param pUuid uuid Of the workpackage we want to extract
     * @return The work package matching the given uuid
     * @throws ItemNotFoundException In case the work package could not be found
     * @see WorkPackage
     */
    WorkPackage getByUUID(String pUuid) throws ItemNotFoundException;
    
    /**
     * Gets a collection of work packages for the given host, for the user and a collection of states
     * @param pHostName Hostname of the DCS where this work package would be present
     * @param pPortalName Portal name of the work packages
     * @param pUser The work packages for this user as endpoint user
     * @param pStates The (optional) states for the work packages. If limited to pending for the server
     * this should be empty (so all pending ones will be extracted)
     * @return A {@link WorkPackages} object containing all work packages (if any).
     * Unmodifiable set.
     * @throws IllegalArgumentException In case a valid user or hostname is omitted in the request
     * @see WorkPackage
     */
    WorkPackages getFor(String pHostName, String pPortalName, User pUser, Collection<WorkPackageState> pStates);
    
    /**
     * Gets a collection of work packages for the given host and a collection of states
     * @param pHostName Hostname of the DCS where this work package would be present
     * @param pPortalName Portal name of the work packages
     * @param pStates The (optional) states for the work packages. If limited to pending for the server
     * this should be empty (so all pending ones will be extracted)
     * @return A {@link WorkPackages} object containing all work packages (if any).
     * Unmodifiable set.
     * @throws IllegalArgumentException In case a valid hostname is omitted in the request
     * @see WorkPackage
     */
    WorkPackages getFor(String pHostName, String pPortalName, Collection<WorkPackageState> pStates);
    
    /**
     * Gets a collection of work packages for the given host and a collection of states
     * @param pHostName Hostname of the DCS where this work package would be present
     * @param pPortalName Portal name of the work packages
     * @param pStates The (optional) states for the work packages. If limited to failed for the publisher
     * this should be empty (so all pending ones will be extracted)
     * @return A {@link WorkPackages} object containing all work packages (if any).
     * Unmodifiable set.
     * @throws IllegalArgumentException In case a valid hostname is omitted in the request
     * @see WorkPackage
     */
    WorkPackages getForRepository(String pHostName, String pPortalName, Collection<WorkPackageState> pStates);
    
    /**
     * Gets the workpackages for the user provided and a limit which specifies how many workpackages to be taken
     * from the resultset before returning (so e.g. the range 'show me the latest 3 workpackages')
     * @param pHostName Hostname of the DCS where this work package would be present
     * @param pPortalName Portal name of the work packages
     * @param pUser The work packages for this user as endpoint user
     * @param pLimit The maximum number of work packages to retrieve
     * @return A {@link WorkPackages} object containing all work packages (if any).
     * Unmodifiable set.
     * @throws IllegalArgumentException In case a valid user or hostname is omitted in the request
     * @see WorkPackage
     */
    WorkPackages getFor(String pHostName, String pPortalName, User pUser, int pLimit);
    
    /**
     * Gets all work packages.
     * @return A {@link WorkPackages} object containing all work packages (if any).
     * Unmodifiable set.
     * @see WorkPackage
     */
    WorkPackages getAll();
    
    /**
     * Gets all the work packages for the given host name and portal name that are changed from the given Calendar.
     * @param pHostName Host name in which the work packages are sought.
     * @param pPortalName Portal name which work packages are sought.
     * @param pSince Calendar after which the work package must be last update for it to be returned.
     * @return A collection of work packages that are changed from the given Calendar.
     */
    WorkPackages getSinceStatusUpdate(String pHostName, String pPortalName, Calendar pSince);
    
    /**
     * Gets all the work packages for the given host name and portal name that are changed from the given Calendar.
     * @param pHostName Host name in which the work packages are sought.
     * @param pPortalName Portal name which work packages are sought.
     * @param pUser User which work packages are sought.
     * @param pSince Calendar after which the work package must be last update for it to be returned.
     * @return A collection of work packages that are changed from the given Calendar.
     */
    WorkPackages getSinceStatusUpdateForUser(String pHostName, String pPortalName, User pUser, Calendar pSince);
    
    /**
     * Deletes the work package provided if the work package is processed. The work packages are hard deleted, so removed
     * from the database. Only valid work packages can be deleted. A valid workpackage has a valid id of a (at that time) 
     * existing work package, which is in at least Publishing state
     * @param pWorkPackage The workpackage to be deleted, should have a valid id and in minimal Publishing 
     * state.
     */
    void delete(WorkPackage pWorkPackage);
    
    /**
     * Gets a collection of work package list items to be shown on the workpackages tab, for a given
     * hostname-portalname combination. In this case the 'state' of the workpackage and the approval job state
     * will be retrieved. The method takes all entries for approvalJobStates (so same as in the request). 
     * If 1 or more approval states are taken to be searched this means the parent workpackage will be selected.
     * @param pHostName The hostname to be evaluated.
     * @param pPortalName The portalname to be evaluated.
     * @param pApprovalStates The approval job states to be taken for searching.
     * @param pFilters Filters provided by the caller, to narrow down the search criteria. May be empty but cannot be null.
     * @param pPager Pager for the search results. Cannot be null.
     * @return A {@link WorkPackageListResults} Object containing the list items. This listitems contain the workpackagestate only,
     * and they are all the listitems for the given hostname-portalname combination with given approval states. Will be empty if nothing is found, 
     * cannot be null.
     * @throws IllegalArgumentException If the hostname or portalname provided is empty or null. Both cannot be null or of length
     * 0 ('empty string').
     * 
     */
    WorkPackageListResults getWorkPackageListByHostNamePortalNameHavingApprovalStates(String pHostName, String pPortalName,
    		Collection<ApprovalJobState> pApprovalStates, Collection<Filter> pFilters, ResultsPagerFactory.ResultsPager pPager);
    
    /**
     * Gets a collection of work package list items to be shown on the workpackages tab, for a given
     * hostname-portalname combination. In this case the 'state' of the workpackage will be retrieved.
     * If 1 or more states are taken to be searched this means the parent workpackage will be selected.
     * @param pHostName The hostname to be evaluated.
     * @param pPortalName The portalname to be evaluated.
     * @param pWorkPackageStates The workpackage states to be taken for searching.
     * @param pFilters Filters provided by the caller, to narrow down the search criteria. May be empty but cannot be null.
     * @param pPager Pager for the search results. Cannot be null.
     * @return A {@link WorkPackageListResults} Object containing the list items. This listitems contain the workpackagestate only,
     * and they are all the listitems for the given hostname-portalname combination with given states. Will be empty if nothing is found, 
     * cannot be null.
     * @throws IllegalArgumentException If the hostname or portalname provided is empty or null. Both cannot be null or of length
     * 0 ('empty string').
     * 
     */
    WorkPackageListResults getWorkPackageListByHostNamePortalNameHavingStates(String pHostName, String pPortalName,
    		Collection<WorkPackageState> pWorkPackageStates, Collection<Filter> pFilters, ResultsPagerFactory.ResultsPager pPager);
    
    /**
     * Gets a collection of work package list items to be shown on the workpackages tab, for a given
     * hostname-portalname combination. In this case the 'state' of the workpackage will be retrieved. The 
     * method takes all entries disregarding any state (so any workpackage). If there are any entries on a
     * lower level then these will be disregarded.
     * @param pHostName The hostname to be evaluated.
     * @param pPortalName The portalname to be evaluated.
     * @param pFilters Filters provided by the caller, to narrow down the search criteria. May be empty but cannot be null.
     * @param pPager Pager for the search results. Cannot be null.
     * @return A {@link WorkPackageListResults} Object containing the list items. This listitems contain the workpackagestate only,
     * and they are all the listitems for the given hostname-portalname combination. Will be empty if nothing is found, cannot be null.
     * @throws IllegalArgumentException If the hostname or portalname provided is empty or null. Both cannot be null or of length
     * 0 ('empty string').
     */
    WorkPackageListResults getWorkPackageListByHostNamePortalName(String pHostName, String pPortalName, Collection<Filter> pFilters, ResultsPagerFactory.ResultsPager pPager);
    
    /**
     * Lists all workpackage logs for the given {@link WorkPackage}
     * @param pWorkPackage The workpackage for which to extract the logging.
     * @return Collections of all the workpackage logs belonging to the provided workPackage.
     * If no logs could be found or none are present in the DB then an empty collection is returned. Never null.
     * @throws IllegalArgumentException if the workPackage provided is null.
     */
    Collection<WorkPackageLog> getWorkPackageLogsFor(WorkPackage pWorkPackage);

    /**
     * Retrieves metadata about workpackages.
     * @param pHostName the host to retrieve metadata for
     * @param pPortalName the portal to retrieve metadata for
     * @return the {@link WorkPackagesMetadata} with the various metadata categories for this host/portal combination 
     */
	WorkPackagesMetadata getMetadataFor(String pHostName, String pPortalName);

    /**
     * Counts the approval jobs of the host and portal that match the filters: those in the given states, and those
     * in a history state.
     */
    PublishingOverview getApprovalOverview(User pUser, String pHostName, String pPortalName,
            Collection<ApprovalJobState> pApprovalStates, Collection<Filter> pFilters);

    /**
     * Counts the work packages of the host and portal that match the filters: those in the given states, and those
     * in an end state.
     */
    PublishingOverview getPublishingOverview(User pUser, String pHostName, String pPortalName,
            Collection<WorkPackageState> pWorkPackageStates, Collection<Filter> pFilters);

	
}
