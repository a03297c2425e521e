/*
 * Manages publishing work packages: it reads, creates, merges and deletes them through the work
 * package DAO and serves list, status and overview queries filtered by host, portal, user and
 * state. Its main write path is dependency validation. validateDependencies sends the package's
 * item refs to the portal server and its content refs to the content service. It attaches the
 * returned publish warnings to the package's own refs and related content to its publish requests,
 * then persists the package. orderPublishRequests asks the portal server for a publish order for
 * non-content requests. The class holds no state of its own beyond the injected collaborators.
 */
package com.galdalor.portal.orchestrator.business.service.publishing.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.CommonItemRef;
import com.galdalor.portal.commons.api.publishing.CommonItemRefs;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.PublishWarning;
import com.galdalor.portal.commons.api.publishing.RelationType;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.commons.api.publishing.ValidationResults;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorNotAllowedException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.ApprovalJobState;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.PublishingOverview;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageListResult;
import com.galdalor.portal.orchestrator.domain.WorkPackageListResults;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.WorkPackageStatuses;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.WorkPackagesMetadata;
import com.galdalor.portal.orchestrator.domain.search.Filter;
import com.galdalor.portal.orchestrator.domain.security.User;
import com.galdalor.portal.orchestrator.integration.backbase.PortalServerDao;
import com.galdalor.portal.orchestrator.integration.persistence.WorkPackageDao;
import com.galdalor.portal.orchestrator.integration.persistence.impl.ResultsPagerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring service registered under this bean name. Its only fields are the logger and four final
 * collaborators injected through the constructor.
 */
@Service("workPackageBusinessService")
public class WorkPackageBusinessServiceImpl implements WorkPackageBusinessService {

	private static final StrictLogger LOGGER = LoggerFactory.OT.logger(WorkPackageBusinessServiceImpl.class);

	/**
	 * Persistence access for work packages; the lookups, saves, updates, deletes and list queries
	 * in this class go through it.
	 */
	private final transient WorkPackageDao workPackageDao;

	/**
	 * Supplies the portal server Host passed to each portal server call, and the host name written
	 * into list results.
	 */
	private final transient ConfigurationBusinessService configurationBusinessService;

	/**
	 * Remote portal server calls: item validation, content reference validation and publish
	 * ordering.
	 */
	private final PortalServerDao portalServerDao;

	/**
	 * Validates content items; used only in validateInContentServices.
	 */
	private final ContentBusinessService contentBusinessService;

	@Autowired
	public WorkPackageBusinessServiceImpl(WorkPackageDao pWorkPackageDao,
			ConfigurationBusinessService pConfigurationBusinessService, ContentBusinessService pContentBusinessService,
			PortalServerDao pPortalServerDao) {
		workPackageDao = pWorkPackageDao;
		configurationBusinessService = pConfigurationBusinessService;
		contentBusinessService = pContentBusinessService;
		portalServerDao = pPortalServerDao;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public WorkPackage saveOrUpdate(final WorkPackage pDelta) {
		WorkPackage originalPackage;
		try {
			LOGGER.debug("Getting workpackage by UUID [{}]", pDelta.getUuid());
			originalPackage = workPackageDao.getByUUID(pDelta.getUuid());
			// mergeInto changes and returns the stored instance; no save or update call follows in
			// this method.
			originalPackage = mergeInto(originalPackage, pDelta);
		} catch (ItemNotFoundException e) {
			LOGGER.debug("Worpackage with uuid [{}] wasn't found, saving this worpackage", pDelta.getUuid());
			originalPackage = workPackageDao.save(pDelta);
		}
		return originalPackage;
	}

	@Override
	public WorkPackage fetchOrCreate(WorkPackage workPackage) {
		WorkPackage stored;
		try {
			LOGGER.debug("Getting workpackage by UUID [{}]", workPackage.getUuid());
			stored = workPackageDao.getByUUID(workPackage.getUuid());
		} catch (ItemNotFoundException e) {
			LOGGER.debug("Worpackage with uuid [{}] wasn't found, saving this worpackage", workPackage.getUuid());
			stored = workPackageDao.save(workPackage);
		}
		return stored;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public WorkPackage fetchOrCreate(final String pHostName, final String pPortalName, final String repositoryReference,
			User user) {
		LOGGER.debug("fetchOrCreate({},{})", pHostName, pPortalName);
		// Looks up the active packages of this user for the host and portal, so each user gets
		// their own active package.
		final WorkPackages active = workPackageDao.getFor(pHostName, pPortalName, user, WorkPackageState.active());

		WorkPackage workPackage;
		if (active.isEmpty()) {
			LOGGER.debug("creating new WorkPackage for {}/{}", pHostName, pPortalName);

			// The new package is owned by the user's username and bound to the given repository
			// reference.
			workPackage = new WorkPackage(pHostName, pPortalName, repositoryReference, user.getUsername());
			workPackage = workPackageDao.save(workPackage);
		} else {
			// When several active packages match, the first one the DAO returns is reused; which
			// one that is depends on the DAO's ordering.
			workPackage = active.iterator().next();
		}
		return workPackage;
	}

	@Transactional(rollbackFor = Exception.class)
	public WorkPackage mergeInto(final WorkPackage pOriginal, final WorkPackage pDelta) {
		final List<String> uuids = new ArrayList<>();

		for (final PublishRequest publishRequest : pOriginal.getPublishRequests()) {
			if (publishRequest != null && StringUtils.hasText(publishRequest.getUuid())) {
				uuids.add(publishRequest.getUuid());
			} else {
				LOGGER.error(LogEvents.ERROR.MERGING_WORKPACKAGES_MISSING_PUBLISHING_REQUEST);
				// Thrown during the first pass, before the original has been modified.
				throw new OrchestratorIllegalArgumentException(
						"The PublishRequest field in the original workPackage cannot be null or have an invalid UUID");
			}
		}

		for (final PublishRequest publishRequest : pDelta.getPublishRequests()) {
			if (!uuids.contains(publishRequest.getUuid())) {
				pOriginal.getPublishRequests().add(publishRequest);
				// Points the appended request back at its new owner so both sides of the relation
				// agree.
				publishRequest.setWorkPackage(pOriginal);
			}
		}
		return pOriginal;
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackage getByUUID(final String pUuid) throws ItemNotFoundException {
		LOGGER.debug("getByUUID({})", pUuid);
		return workPackageDao.getByUUID(pUuid);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackages getAll() {
		final WorkPackages workPackages = workPackageDao.getAll();
		LOGGER.debug("getAll: {} results", workPackages.size());
		return workPackages;
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackage getActive(final String pHostName, final String pPortalName, User user)
			throws PortalServerCommunicationException {
		LOGGER.debug("getMostRecent({},{})", pHostName, pPortalName);

		if (!StringUtils.hasText(pPortalName)) {
			LOGGER.error(LogEvents.ERROR.GETTING_ACTIVE_WORK_PACKAGE_MISSING_PORTAL_NAME);
			throw new OrchestratorIllegalArgumentException("The WorkPackage portalName cannot be null or invalid");
		}
		if (!StringUtils.hasText(pHostName)) {
			LOGGER.error(LogEvents.ERROR.GETTING_ACTIVE_WORK_PACKAGE_MISSING_HOST_NAME);
			throw new OrchestratorIllegalArgumentException("The WorkPackage hostName cannot be null or invalid");
		}
		// The user must not be null; a null user fails here with a NullPointerException.
		if (!user.isPublisher()) {
			LOGGER.warn(LogEvents.WARN.GET_ACTIVE_AUTHORISATION_FAIL, user.getUsername());
			throw new OrchestratorNotAllowedException("Not a publisher");
		}

		final WorkPackages workPackages = workPackageDao.getFor(pHostName, pPortalName, user,
				WorkPackageState.active());

		WorkPackage workPackage = null;
		if (!workPackages.isEmpty()) {
			workPackage = workPackages.iterator().next();
		}
		return workPackage;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void validateDependencies(final WorkPackage workPackage) throws PortalServerCommunicationException {
		LOGGER.debug("Validating work package [{}] ...", workPackage.getWorkPackageName());

		mergePublishWarningIntoWorkPackage(workPackage);

		// The update is what stores the warnings and related content items that the pipeline
		// attached to the package in memory.
		workPackageDao.update(workPackage);

		LOGGER.debug("Work package [{}] validated successfully.", workPackage.getWorkPackageName());
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackages getWorkPackagesByHostNamePortalName(final String pHostName, final String pPortalName) {
		LOGGER.debug("getWorkPackagesByHostNamePortalName({},{})", pHostName, pPortalName);
		return workPackageDao.getFor(pHostName, pPortalName, null, -1);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackageStatuses getWorkPackageStatusesByHostNamePortalNameFromUpdateTime(final String pHostName,
			final String pPortalName, User pUser, final String pUpdateTime, final Boolean pAllWorkPackages) {
		// pAllWorkPackages chooses between every package for the host and portal (approvers and
		// publishers only) and the user's own packages.
		WorkPackages matchingWorkPackages = getWorkPackagesSinceStatusUpdate(pHostName, pPortalName, pUser, pUpdateTime,
				pAllWorkPackages);
		return WorkPackageStatuses.create(matchingWorkPackages);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackageListResults getWorkPackageListResultsByHostNamePortalNameFromUpdateTime(String pHostName,
			String pPortalName, User pUser, String pUpdateTime) {
		// Always asks for all packages, so a user who is neither approver nor publisher gets an
		// empty result.
		WorkPackages matchingWorkPackages = getWorkPackagesSinceStatusUpdate(pHostName, pPortalName, pUser, pUpdateTime,
				Boolean.TRUE);
		return WorkPackageListResults.create(matchingWorkPackages);
	}

	/**
	 * pUpdateTime is milliseconds since the epoch as a decimal string; "1000" becomes a Calendar
	 * one second after the epoch. A null or non-numeric string raises NumberFormatException, which
	 * is rethrown as OrchestratorIllegalArgumentException with the cause kept.
	 */
	private WorkPackages getWorkPackagesSinceStatusUpdate(final String pHostName, final String pPortalName, User pUser,
			final String pUpdateTime, final Boolean pAllWorkPackages) {
		final WorkPackages matchingWorkPackages;
		try {
			final long millisSinceEpoch = Long.valueOf(pUpdateTime);
			final Calendar updateTime = Calendar.getInstance();
			updateTime.setTimeInMillis(millisSinceEpoch);
			// Auto-unboxing, so a null pAllWorkPackages fails here with a NullPointerException.
			if (pAllWorkPackages) {
				if (pUser.isApprover() || pUser.isPublisher()) {
					matchingWorkPackages = workPackageDao.getSinceStatusUpdate(pHostName, pPortalName, updateTime);
				} else {
					LOGGER.debug("User not allowed to query workpackages {}", pUser.getUsername());
					// An unauthorised user gets an empty collection rather than an exception.
					matchingWorkPackages = new WorkPackages();
				}
			} else {
				// The user's own packages need no role check.
				matchingWorkPackages = workPackageDao.getSinceStatusUpdateForUser(pHostName, pPortalName, pUser,
						updateTime);
			}
		} catch (NumberFormatException nfe) {
			LOGGER.error(LogEvents.ERROR.GETTING_PACKAGES_SINCE_STATUS_UPDATE, pUpdateTime);
			throw new OrchestratorIllegalArgumentException(
					String.format("Could not parse [%s] as a long.", pUpdateTime), nfe);
		}
		return matchingWorkPackages;
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackageStatuses getBusyStatuses(final String pHostName, final String pPortalName, User pUser) {
		// Restricted to this user's packages in busy states.
		final WorkPackages matchingWorkPackages = workPackageDao.getFor(pHostName, pPortalName, pUser,
				WorkPackageState.busy());
		return WorkPackageStatuses.create(matchingWorkPackages);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackages getInProgress(final String hostName, final String portal) {
		// Uses the DAO overload without a user, so packages of all users are returned.
		return workPackageDao.getFor(hostName, portal, WorkPackageState.inProgress());
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackages getInProgressByRepository(final String portal, final String repositoryReference) {
		// Filters by portal and repository reference instead of host; getContentToUnlock uses this
		// to find other holders of the same content.
		return workPackageDao.getForRepository(portal, repositoryReference, WorkPackageState.inProgress());
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackages getWorkPackageResults(final WorkPackages pWorkPackages) {
		int index = 0;
		for (WorkPackage workPackage : pWorkPackages) {
			if (StringUtils.hasText(workPackage.getUuid())) {
				try {
					WorkPackage originalWorkPackage = workPackageDao.getByUUID(workPackage.getUuid());
					workPackage.mergeLogs(originalWorkPackage.getLogs());
				} catch (ItemNotFoundException infe) {
					LOGGER.debug("No publishRequest found with uuid: {}", workPackage.getUuid());
					continue;
				}
				index++;
			} else {
				LOGGER.error(LogEvents.ERROR.GETTING_WORK_PACKAGE_RESULTS_FAILED_MISSING_UUID, index);
				throw new OrchestratorIllegalArgumentException("No uuid set for publishRequest at index: " + index);
			}
		}

		return pWorkPackages;
	}

	@Override
	@Transactional(readOnly = false, rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
	public void deleteWorkPackage(final WorkPackage pWorkPackage) {
		workPackageDao.delete(pWorkPackage);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public Set<ContentItemRef> getContentToUnlock(Set<PublishRequest> unlockableRequests) {
		Set<ContentItemRef> result = new HashSet<>();
		Set<ContentItemRef> unlockables = new HashSet<>();
		for (PublishRequest unlockableRequest : unlockableRequests) {
			unlockables.addAll(unlockableRequest.getContentItemRefs());
		}

		// Portal and repository are read from one arbitrary request, so every request in the set
		// is expected to share them.
		PublishRequest representative = unlockableRequests.iterator().next();
		String repositoryReference = representative.getWorkPackage().getRepositoryReference();
		String portalName = representative.getWorkPackage().getPortalName();
		WorkPackages workPackagesInProgress = getInProgressByRepository(portalName, repositoryReference);
		for (WorkPackage workPackage : workPackagesInProgress) {
			for (PublishRequest publishRequest : workPackage.getPublishRequests()) {
				// The given requests are themselves in progress; without this check they would
				// remove their own refs and nothing would ever unlock.
				if (!unlockableRequests.contains(publishRequest)) {
					unlockables.removeAll(publishRequest.getContentItemRefs());
				}
			}
		}

		// copy our content references because we do not want to expose relations or
		// other attached entities
		for (ContentItemRef attached : unlockables) {
			// Refs without an item name are left out. Only name and context name are copied, which
			// cuts the returned refs off from their entity relations.
			if (StringUtils.hasText(attached.getItemName())) {
				ContentItemRef detachedCopy = new ContentItemRef();
				detachedCopy.setItemName(attached.getItemName());
				detachedCopy.setContextItemName(attached.getContextItemName());
				result.add(detachedCopy);
			}
		}

		return result;
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackageListResults getWorkPackageListByHostNamePortalNameHavingApprovalStates(final String pHostName,
			final String pPortalName, final Collection<ApprovalJobState> pApprovalStates,
			final Collection<Filter> filters, final ResultsPagerFactory.ResultsPager pResultsPager) {
		// false means the publish target host is written into every result.
		return resolveSymbolsFromConfiguration(workPackageDao
				.getWorkPackageListByHostNamePortalNameHavingApprovalStates(pHostName, pPortalName, pApprovalStates,
						filters, pResultsPager),
				false);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackageListResults getWorkPackageListByHostNamePortalNameHavingStates(final String pHostName,
			final String pPortalName, final Collection<WorkPackageState> pWorkPackageStates,
			final Collection<Filter> filters, final ResultsPagerFactory.ResultsPager pResultsPager) {
		// true marks the publications query flow, where the publish target host is left unset.
		return resolveSymbolsFromConfiguration(workPackageDao.getWorkPackageListByHostNamePortalNameHavingStates(
				pHostName, pPortalName, pWorkPackageStates, filters, pResultsPager), true);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackageListResults getWorkPackageListByHostNamePortalName(final String pHostName,
			final String pPortalName, final Collection<Filter> filters,
			final ResultsPagerFactory.ResultsPager pResultsPager) {
		// false, so every result gets the portal server host name.
		return resolveSymbolsFromConfiguration(workPackageDao.getWorkPackageListByHostNamePortalName(pHostName,
				pPortalName, filters, pResultsPager), false);
	}

	@Override
	@Transactional(readOnly = false, rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
	public void orderPublishRequests(final WorkPackage pWorkPackage) throws PortalServerCommunicationException {
		ItemRefs unOrderedItemRefs = new ItemRefs();
		Map<String, PublishRequest> publishRequestMap = new HashMap<String, PublishRequest>();

		for (PublishRequest publishRequest : pWorkPackage.getPublishRequests()) {
			SourceItemRef sourceItemRef = publishRequest.getSourceItemReference();
			String itemType = sourceItemRef.getItemType();
			if (!"CONTENT".equalsIgnoreCase(itemType) && !"CONTENTREPOSITORY".equalsIgnoreCase(itemType)) {
				unOrderedItemRefs.add(publishRequest.getSourceItemReference());
				// Keyed by item name, so if two requests share a name, only the later one stays in
				// the map and receives an order.
				publishRequestMap.put(publishRequest.getSourceItemReference().getItemName(), publishRequest);
			}

		}

		Host portalHost = configurationBusinessService.getPortalServerHost();
		ItemRefs orderedItemRefs = portalServerDao.determinePublishOrder(portalHost, unOrderedItemRefs);

		for (ItemRef itemRef : orderedItemRefs) {
			// The lookup relies on the portal server returning exactly the item names it was sent.
			PublishRequest publishRequest = publishRequestMap.get(itemRef.getItemName());
			publishRequest.setPublishOrder(itemRef.getPublishOrder());
		}
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public PublishingOverview getApprovalOverview(final User user, final String hostName, final String portalName,
			final Collection<ApprovalJobState> approvalJobStates, final Collection<Filter> filters) {
		// Pass-through; the DAO builds the overview for the given approval states and filters.
		return workPackageDao.getApprovalOverview(user, hostName, portalName, approvalJobStates, filters);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public PublishingOverview getPublishingOverview(final User user, final String hostName, final String portalName,
			final Collection<WorkPackageState> workPackageStates, final Collection<Filter> filters) {
		// Pass-through; same as the approval overview but filtered by work package states.
		return workPackageDao.getPublishingOverview(user, hostName, portalName, workPackageStates, filters);
	}

	/**
	 * Validates the {@link ItemRef} and content item instances of a work package
	 * for dependencies/warnings. These warnings will be added to the corresponding
	 * item refs in the work package.
	 *
	 * @param pWorkPackage
	 *            - work package to validate
	 * @throws PortalServerCommunicationException
	 */

	private void mergePublishWarningIntoWorkPackage(final WorkPackage pWorkPackage)
			throws PortalServerCommunicationException {
		// Works on a copy of the package's item ref set, so the refs added to this collection do
		// not change the set itself.
		final ItemRefs itemRefsToValidate = new ItemRefs(pWorkPackage.getItemRefSet());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Number of ItemRefs to validate: " + itemRefsToValidate.size());
			for (ItemRef itemRef : itemRefsToValidate) {
				LOGGER.debug("Itemref item name: " + itemRef.getItemName());
			}
		}
		final ValidationResults validationResults = new ValidationResults();
		// Portal validation runs first because its results carry content dependencies that must
		// join the content set before content validation. It returns null when there are no item
		// refs.
		ValidationResults itemValidationResults = validateInPortalServer(itemRefsToValidate);

		if (itemValidationResults != null) {
			validationResults.addAll(itemValidationResults);
		}

		// merge returned portal items needed for content validation
		ContentItemRefs contentItemsToValidate = new ContentItemRefs(pWorkPackage.getContentItemRefs());
		// Must precede validateContentItems so that content reached through portal dependencies is
		// validated as well.
		mergeContentItemRefsToValidate(validationResults, contentItemsToValidate);

		// check page references in content
		validateContentItems(contentItemsToValidate, itemRefsToValidate, validationResults);

		// process validation result from content and portal validation
		CommonItemRefs commonItemRefsToValidate = new CommonItemRefs(itemRefsToValidate);
		// The combined portal and content refs form the lookup list against which every returned
		// ref is matched by equality.
		commonItemRefsToValidate.addAll(contentItemsToValidate);
		processValidationResult(validationResults, commonItemRefsToValidate, pWorkPackage);
	}

	/**
	 * Process validation result from CIM, Content checks. Finds out validation
	 * result which has item refs and merge it into workPackage.
	 * 
	 * @param validationResults
	 *            - collection of all together validation result returned by CIM
	 *            call and content call
	 * @param itemRefs
	 *            - collection of all together source item refs or dependency item
	 *            refs available in portal or content repo
	 * @param workPackage
	 *            - workpackage to be updated
	 */
	private void processValidationResult(ValidationResults validationResults, CommonItemRefs itemRefs,
			WorkPackage workPackage) {
		// Results without item refs carry no warnings to merge and are skipped.
		for (ValidationResult validationResult : validationResults) {
			List<CommonItemRef> validatedItemRefs = validationResult.getItemRefs();
			if (validatedItemRefs != null) {
				mergeValidationResultIntoWorkPackage(validatedItemRefs, itemRefs, workPackage);
			}
		}

	}

	/**
	 * Merge dependencies published warning in the workpackage and update workpackge
	 * by finding out invalid item refs.
	 * 
	 * @param validatedItemRefs
	 *            - Validation return by CIM or content api
	 * @param itemRefs
	 *            - collection of all together source item refs or dependency item
	 *            refs available in portal or content repo
	 * @param workPackage
	 *            - workpackage need to be updated
	 */

	private void mergeValidationResultIntoWorkPackage(List<CommonItemRef> validatedItemRefs, CommonItemRefs itemRefs,
			WorkPackage workPackage) {
		LOGGER.debug("Number of validated item refs: [{}]", validatedItemRefs.size());
		// Get each invalid itemref from the result
		for (CommonItemRef validatedIemRef : validatedItemRefs) {
			// Matching uses CommonItemRef equality. Warnings go onto the package's own equal
			// instance found by indexOf, not onto the returned ref.
			if (itemRefs.contains(validatedIemRef)) {
				LOGGER.debug("Merging dependencies into WorkPackage");
				// Get the invalid published warning itemRefs list from the workpackage itemref
				CommonItemRef workPackageItemRef = itemRefs.get(itemRefs.indexOf(validatedIemRef));
				if (validatedIemRef.getPublishWarningList() != null) {
					setPublishWarningsIntoWorkPackage(validatedIemRef, workPackageItemRef, workPackage.getPortalName());
				}
				// Check if itemRef is instance of content item
				// -> we need to adjust the related content if any
				if (validatedIemRef instanceof ContentItemRef) {
					// Only content refs carry related content to bundle into publish requests.
					bundleRelatedContentItems((ContentItemRef) validatedIemRef, workPackage);
				}
			}
		}

	}

	/**
	 * Adds the publish warnings of the invalidItemRef to the corresponding itemRef
	 * in the workPackage. The title of each invalid item is prefixed with its
	 * context: "Shared Content" for the content repository, otherwise the portal
	 * name.
	 *
	 * @param invalidItemRef
	 *            - item ref holding the warnings
	 * @param workPackageItemRef
	 *            - item ref in the work package receiving the warnings
	 * @param portalName
	 *            - portal name used as title prefix
	 */
	private void setPublishWarningsIntoWorkPackage(CommonItemRef invalidItemRef, CommonItemRef workPackageItemRef,
			String portalName) {
		// Prefixes each warning's invalid item title with its context and then appends the
		// warnings. Example: portal "retail" with title "home" or "/home" gives "retail/home"; a
		// content repository title "doc" gives "Shared Content/doc". The invalid item refs are
		// changed in place, and the same warning objects are appended rather than copied.
		LOGGER.debug("Invalid ItemRef [{}], contains [{}] invalid dependencies: ", invalidItemRef.getItemName(),
				invalidItemRef.getPublishWarningList().size());
		if (workPackageItemRef.getPublishWarningList() == null) {
			// The list is created only when missing and is sized for the incoming warnings.
			workPackageItemRef.setPublishWarningList(new ArrayList<>(invalidItemRef.getPublishWarningList().size()));
		}

		for (PublishWarning publishWarning : invalidItemRef.getPublishWarningList()) {
			CommonItemRef itemRef = publishWarning.getInvalidItemRef();
			String context;
			// The context item name must not be null, since equals is called on it.
			if (itemRef.getContextItemName().equals("contentRepository")) {
				context = "Shared Content";
			} else {
				context = portalName;
			}
			String itemTitle = itemRef.getItemTitle();

			// The slash is added only when the title lacks a leading one, which avoids a double
			// slash.
			if (itemTitle != null && !itemTitle.startsWith("/")) {
				context += "/";
			}
			itemRef.setItemTitle(context + itemRef.getItemTitle());
		}

		// Existing warnings are kept and the new ones are appended after them.
		workPackageItemRef.getPublishWarningList().addAll(invalidItemRef.getPublishWarningList());
	}

	/**
	 * Adds the related content items to the publish requests in the workpackage
	 * holding that item
	 *
	 * @param contentItemRef
	 *            - content item with related content
	 * @param workPackage
	 *            - workpackage holding the item
	 */
	private void bundleRelatedContentItems(ContentItemRef contentItemRef, WorkPackage workPackage) {
		// Every publish request whose content refs contain an equal item receives that item's
		// related content.
		if (!contentItemRef.getRelatedContentDependencies().isEmpty()) {
			LOGGER.debug("Content item [{}], contains [{}] related items", contentItemRef.getId(),
					contentItemRef.getRelatedContentDependencies().size());
			for (PublishRequest publishRequest : workPackage.getPublishRequests()) {
				if (publishRequest.getContentItemRefs().contains(contentItemRef)) {
					publishRequest.addAllRelatedContentItems(contentItemRef);
				}
			}
		}
	}

	private void validateContentItems(ContentItemRefs contentItemsToValidate, ItemRefs itemRefs,
			ValidationResults validationResults) throws PortalServerCommunicationException {
		// Both validations run on the same content set: the content service checks the items, and
		// the portal server checks references to them when content is being unpublished.
		ValidationResult contentValidationResult = validateInContentServices(contentItemsToValidate);
		ValidationResult contentReferenceValidationResult = validateContentReferences(contentItemsToValidate, itemRefs);
		// Null means no item is being unpublished. A result whose warnings were all pruned is not
		// added.
		if (contentReferenceValidationResult != null && !contentReferenceValidationResult.getItemRefs().isEmpty()) {
			validationResults.add(contentReferenceValidationResult);
		}

		if (contentValidationResult != null) {
			// PARENT warnings are pruned before the content result joins the other results.
			removeFalsePositiveWarnings(contentValidationResult.getItemRefs(), contentItemsToValidate);
			validationResults.add(contentValidationResult);
		}
	}

	/**
	 * This method will remove all PARENT warnings from invalidItemRefs that are not
	 * being unpublished
	 * 
	 * @param invalidItemRefs
	 *            - item refs with warnings
	 * @param contentItemsToValidate
	 *            - content items which sent to Validation API in CIM and content
	 */
	private void removeFalsePositiveWarnings(CommonItemRefs invalidItemRefs, ContentItemRefs contentItemsToValidate) {
		// Drops PARENT warnings from every ref that is not being unpublished; refs being
		// unpublished keep all of their warnings. The relation type is upper-cased first, so
		// "parent" also matches. Refs left with an empty list stay in the result.
		ContentItemRefs contentItemRefs = getContentItemRefForUnpublishAction(contentItemsToValidate);
		for (CommonItemRef commonItemRef : invalidItemRefs) {
			List<PublishWarning> publishWarningList = commonItemRef.getPublishWarningList();
			if (!contentItemRefs.contains(commonItemRef) && !(publishWarningList == null || publishWarningList.isEmpty())) {
				for (Iterator<PublishWarning> iterator = publishWarningList.iterator(); iterator.hasNext();) {
					// remove all PARENT related warnings
					PublishWarning publishWarning = iterator.next();
					if (RelationType.PARENT.name().equals(publishWarning
							.getRelationType()
							.toUpperCase())) {
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * When content items are being unpublished, this method will call the content
	 * references validation api and remove each warning whose invalid item is one
	 * of the work package item refs. Items left without warnings are dropped from
	 * the result.
	 *
	 * @param contentItemsToValidate
	 *            - content items to validate
	 * @param itemRefs
	 *            - item refs from workpackage
	 * @return the validation result, or null when nothing was validated
	 * @throws PortalServerCommunicationException
	 */
	private ValidationResult validateContentReferences(ContentItemRefs contentItemsToValidate, ItemRefs itemRefs)
			throws PortalServerCommunicationException {
		// The portal server is called only when at least one item has the UNPUBLISH action, but
		// the whole content set is sent. A warning is removed when its invalid item's name matches
		// an item ref of this package, since that item is handled in the same package. Example: X
		// warns about pages P and Q and the package holds P, so only Q remains; if it holds both,
		// X is dropped.
		ValidationResult contentReferenceValidation = null;
		ContentItemRefs contentItemRefs = getContentItemRefForUnpublishAction(contentItemsToValidate);
		if (!contentItemsToValidate.isEmpty() && !contentItemRefs.isEmpty()) {
			contentReferenceValidation = portalServerDao
					.validateContentReferences(configurationBusinessService.getPortalServerHost(),
							contentItemsToValidate);
			CommonItemRefs invalidItemRefs = contentReferenceValidation.getItemRefs();
			List<CommonItemRef> itemsToRemove = new ArrayList<>();
			for (CommonItemRef commonItem : invalidItemRefs) {
				for (Iterator<PublishWarning> iterator = commonItem.getPublishWarningList().iterator(); iterator
						.hasNext();) {
					// Check if published warning item content ref id is in the work package item
					// refs
					PublishWarning warning = iterator.next();
					for (ItemRef itemRef : itemRefs) {
						if (itemRef.getItemName().equals(warning.getInvalidItemRef().getItemName())) {
							iterator.remove();
							break;
						}
					}
				}

				if (commonItem.getPublishWarningList().isEmpty()) {
					itemsToRemove.add(commonItem);
				}
			}

			// Refs are removed after the loop, so the list being iterated is not changed during
			// iteration.
			for (CommonItemRef item : itemsToRemove) {
				contentReferenceValidation.getItemRefs().remove(item);
			}
		}

		return contentReferenceValidation;
	}

	/**
	 * Returns null when there are no content items or the service reports no invalid refs.
	 * Otherwise each reported dependency is replaced by its source item.
	 */
	private ValidationResult validateInContentServices(ContentItemRefs contentItems)
			throws PortalServerCommunicationException {
		// validate content item in content service
		ValidationResult contentValidationResult = null;
		if (!(contentItems.isEmpty())) {
			contentValidationResult = contentBusinessService.validate(contentItems);
			CommonItemRefs commonItemRefsFromContent = contentValidationResult.getItemRefs();
			if (commonItemRefsFromContent == null || commonItemRefsFromContent.isEmpty()) {
				return null;
			}
			CommonItemRefs newCommonItemRefs = getInvalidSource(commonItemRefsFromContent);
			contentValidationResult.setItemRefs(newCommonItemRefs);
		}
		return contentValidationResult;
	}

	/**
	 * Get all invalid source from content item refs. This method will discard all
	 * dependency content and put content back to invalid list
	 * 
	 * @param itemRefsFromContent
	 *            - invalid item refs in content
	 * @return the source item refs carrying the publish warnings
	 */
	private CommonItemRefs getInvalidSource(CommonItemRefs itemRefsFromContent) {
		CommonItemRefs newCommonItemRefs = new CommonItemRefs();

		// All dependencies content needs to be replaced by source content. Then
		// workpackage
		// will show naming of the source content which is generating publish warning.
		for (CommonItemRef commonItemRef : itemRefsFromContent) {
			// Every ref returned by the content service is assumed to be a ContentItemRef; any
			// other type causes a ClassCastException.
			ContentItemRef contentItemRef = (ContentItemRef) commonItemRef;
			CommonItemRef parentItemRef = contentItemRef.getItemRef();
			if (parentItemRef != null) {
				// The parent takes the dependency's warning list, so the work package shows the
				// source item that causes the warning. The list is shared, not copied.
				parentItemRef.setPublishWarningList(commonItemRef.getPublishWarningList());
				newCommonItemRefs.add(parentItemRef);
			} else {
				newCommonItemRefs.add(commonItemRef);
			}
		}
		return newCommonItemRefs;
	}

	/**
	 * Validates the item refs in the portal server.
	 * 
	 * @param itemRefs
	 *            - item refs to validate
	 * @return the validation results, or null when there is nothing to validate
	 * @throws PortalServerCommunicationException
	 */
	private ValidationResults validateInPortalServer(ItemRefs itemRefs) throws PortalServerCommunicationException {
		// An empty input skips the remote call; the caller checks for the null.
		if (itemRefs.isEmpty()) {
			return null;
		}
		return portalServerDao.validate(configurationBusinessService.getPortalServerHost(), itemRefs);
	}

	private ContentItemRefs getContentItemRefForUnpublishAction(ContentItemRefs contentItemRefs) {
		ContentItemRefs unpublishedContentItemRefs = new ContentItemRefs();
		for (ContentItemRef contentItem : contentItemRefs) {
			// Compares the action type string with the enum constant's toString, so the match is
			// exact and case-sensitive.
			if (PublishActionType.UNPUBLISH.toString().equals(contentItem.getActionType())) {
				unpublishedContentItemRefs.add(contentItem);
			}
		}
		return unpublishedContentItemRefs;
	}

	/**
	 * Merges all content dependencies returned by the validation into the
	 * contentItemsToValidate collection. Items already in the collection are
	 * marked as being in the content publish package; the others are added.
	 * 
	 * @param validationResults
	 *            - validation results holding the content dependencies
	 * @param contentItemsToValidate
	 *            - collection to merge into
	 */
	private void mergeContentItemRefsToValidate(ValidationResults validationResults,
			ContentItemRefs contentItemsToValidate) {

		// For each content dependency returned by portal validation, an equal item already in the
		// set is flagged as being in the content publish package, and a new one is appended.
		// Example: set {a} with dependencies {a,b} gives {a (flagged), b}.
		for (ValidationResult validationResult : validationResults) {
			List<ContentItemRef> contentDependencies = validationResult.getItemContentDependencies();
			if (contentDependencies != null && !contentDependencies.isEmpty()) {
				for (ContentItemRef contentItemRef : contentDependencies) {
					int indexOfContentItemFromWorkpackage = contentItemsToValidate.indexOf(contentItemRef);
					if (indexOfContentItemFromWorkpackage != -1) {
						ContentItemRef contentItemFromCollection = contentItemsToValidate
								.get(indexOfContentItemFromWorkpackage);
						contentItemFromCollection.setInContentPublishPackage(true);
					} else {
						contentItemsToValidate.add(contentItemRef);
					}
				}
			}
		}
	}

	/**
	 * Changes the given results in place and returns the same object. The host name is read from
	 * configuration once per result.
	 */
	private WorkPackageListResults resolveSymbolsFromConfiguration(
			final WorkPackageListResults pWorkPackageListResults, boolean pIsInPublicationsQueryFlow) {

		for (WorkPackageListResult result : pWorkPackageListResults) {

			// the publish target host is only set outside the publications query flow
			if (!pIsInPublicationsQueryFlow) {
				result.setPublishTargetHost(configurationBusinessService.getPortalServerHost().getName());
			}
		}

		return pWorkPackageListResults;
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public WorkPackagesMetadata getWorkPackagesMetadataByHostNamePortalName(final String pHostName,
			final String pPortalName) {
		// Pass-through to the DAO's metadata query for the host and portal.
		return workPackageDao.getMetadataFor(pHostName, pPortalName);
	}
}
