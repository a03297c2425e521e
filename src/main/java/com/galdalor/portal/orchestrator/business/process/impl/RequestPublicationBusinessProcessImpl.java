/*
 * Turns publish requests for a host, portal and user into stored, locked requests inside work
 * packages, and deletes them again. addPublishRequest validates the input and sets the source
 * item's context name. It then asks the registry for a builder that expands the source item into a
 * publication set, fetches or creates a CREATING work package, checks the CMS configuration and
 * hands locking and saving to a PublishRequestBuilder. addPublishRequestsForDependentContent reads
 * the publish warnings on an active work package's PUBLISH requests and feeds one new content
 * request per qualifying warning back through addPublishRequest. deletePublishRequest strips
 * matching content refs from related requests, unlocks and detaches the request, and deletes the
 * work package once it is empty; it succeeds only while the package is CREATING.
 */
package com.galdalor.portal.orchestrator.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.CommonItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.PublishWarning;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.domain.publishing.ResolvingStrategy;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.process.LockingBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.RequestPublicationBusinessProcess;
import com.galdalor.portal.orchestrator.business.process.publicationset.PublicationSetBuilder;
import com.galdalor.portal.orchestrator.business.process.publicationset.PublicationSetBuilderRegistry;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.PublishRequestBusinessService;
import com.galdalor.portal.orchestrator.business.service.publishing.WorkPackageBusinessService;
import com.galdalor.portal.orchestrator.business.service.validation.PublishingValidator;
import com.galdalor.portal.orchestrator.business.service.validation.util.InputValidatorUtils;
import com.galdalor.portal.orchestrator.commons.exception.ConfigurationException;
import com.galdalor.portal.orchestrator.commons.exception.InvalidWorkPackageActionException;
import com.galdalor.portal.orchestrator.commons.exception.ItemNotFoundException;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequest;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageState;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;
import com.galdalor.portal.orchestrator.domain.security.User;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Provides business logic and operations related to publish requests.
 */
@Component("requestPublicationBusinessProcess")
public class RequestPublicationBusinessProcessImpl
        implements RequestPublicationBusinessProcess {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(RequestPublicationBusinessProcessImpl.class);

    private final PublishRequestBusinessService publishRequestService;
    private final WorkPackageBusinessService workPackageService;
    private final PortalBusinessService portalService;
    private final ContentBusinessService contentBusinessService;
    private final ConfigurationBusinessService configurationBusinessService;
    private final LockingBusinessProcess lockingBusinessProcess;
    private final PublishingValidator publishingValidator;
    /**
     * Holds the PublicationSetBuilderRegistry despite the field name; addPublishRequest asks it
     * for the builder that fits each source item ref.
     */
    private final PublicationSetBuilderRegistry publicationSetBuilderBusinessProcess;

    /**
     * Item type for which deleteContentRefFromWorkpackage removes content refs; it is compared
     * with case-sensitive equals, so "CONTENT" or "content" do not match.
     */
    private static final String CONTENT_TYPE = "Content";

    /**
     * Constructor for RequestPublicationBusinessProcessImpl, all dependent services will be injected.
     *
     * @param pPublishBusinessService          {@link PublishRequestBusinessService}
     * @param pWorkPackageBusinessService      {@link WorkPackageBusinessService}
     * @param pPortalService                   {@link PortalBusinessService}
     * @param pContentService                  {@link ContentBusinessService}
     * @param pConfigurationBusinessService    {@link ConfigurationBusinessService}
     * @param pLockingBusinessProcess          {@link LockingBusinessProcess}
     * @param pPublishingValidator             {@link PublishingValidator}
     * @param pPublicationSetBuilderRegistry   {@link PublicationSetBuilderRegistry}
     */
    @Autowired
    public RequestPublicationBusinessProcessImpl(
            final PublishRequestBusinessService pPublishBusinessService,
            final WorkPackageBusinessService pWorkPackageBusinessService,
            final PortalBusinessService pPortalService,
            final ContentBusinessService pContentService,
            final ConfigurationBusinessService pConfigurationBusinessService,
            final LockingBusinessProcess pLockingBusinessProcess,
            final PublishingValidator pPublishingValidator,
            final PublicationSetBuilderRegistry pPublicationSetBuilderRegistry) {

        // The fields are final and assigned only here, so the bean keeps no per-call state between
        // requests.
        this.publishRequestService = pPublishBusinessService;
        this.workPackageService = pWorkPackageBusinessService;
        this.portalService = pPortalService;
        this.contentBusinessService = pContentService;
        this.configurationBusinessService = pConfigurationBusinessService;
        this.lockingBusinessProcess = pLockingBusinessProcess;
        this.publishingValidator = pPublishingValidator;
        this.publicationSetBuilderBusinessProcess = pPublicationSetBuilderRegistry;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galdalor.portal.orchestrator.business.process
     * .RequestPublicationBusinessProcess#addPublishRequest(java.lang.String,
     * java.lang.String, com.galdalor.portal.orchestrator.domain.PublishRequest,
     * com.galdalor.portal.orchestrator.domain.security.User)
     */
    @Override
    @Transactional(
            propagation = Propagation.REQUIRED,
            rollbackFor = {
                    ItemNotFoundException.class,
                    PortalServerCommunicationException.class,
                    InvalidWorkPackageActionException.class,
                    Exception.class
            }
    )
    public PublishRequest addPublishRequest(final String pHostName,
                                            final String pPortalName,
                                            final PublishRequest pPublishRequest,
                                            final User pUser) throws ItemNotFoundException, PortalServerCommunicationException,
            InvalidWorkPackageActionException {

        // pUser is dereferenced here, before validation, so a null user fails with
        // NullPointerException rather than with a validation error.
        LOGGER.debug("addPublishRequests({},{},{} itemRefs,{},{})", pHostName, pPortalName, pPublishRequest,
                pUser.getUsername(), pUser.getGroups());

        // Validation comes first so every later step can rely on a non-null source item ref with
        // an item name, a publish action type and a repository reference.
        validateInputForAddPublishRequest(pHostName, pPortalName, pPublishRequest, pUser);

        // Must precede the builder lookup and build, since it rewrites the context item name on
        // the request's own source item ref, which those steps then read.
        this.expandItemRefs(pPortalName, pPublishRequest);

        Host portalServerHost = this.configurationBusinessService.getPortalServerHost();
        SourceItemRef sourceItemRef = pPublishRequest.getSourceItemReference();

        // The registry chooses a builder from the source item ref, and the resulting publication
        // set lists the items and content item refs this request will cover.
        PublicationSetBuilder publicationSetBuilder = this.publicationSetBuilderBusinessProcess.getPublicationSetBuilder(sourceItemRef);
        PublicationSet publicationSet = publicationSetBuilder.buildPublicationSet(sourceItemRef);
        // The work package is fetched before the CMS check, so one that fetchOrCreate may have
        // just created belongs to this transaction; because rollbackFor includes Exception, a
        // failing CMS check or any later failure rolls it back with everything else.
        WorkPackage workPackage =
                fetchOrCreateWorkPackage(pHostName, pPortalName, sourceItemRef.getRepositoryReference(), pUser);
        verifyCmsRepository(publicationSet);
        // The publish request service decides from the publication set which items need locking;
        // the content item refs reach the builder separately through lockContent.
        ItemRefs itemsToLock = this.publishRequestService.findItemsToLock(publicationSet);

        // A new builder is created on each call because it collects settings for a single request;
        // it gets the portal, content and locking services from this bean.
        PublishRequestBuilder publishRequestBuilder = new PublishRequestBuilder(this.portalService,
                this.contentBusinessService, this.lockingBusinessProcess);
        List<ContentItemRef> contentItemRefsToPublish = publicationSet.getContentItemRefs();

        // The chained calls supply host, requester name, work package, source item ref, items to
        // lock and content refs before createAndSave, whose result is the publish request returned
        // to the caller.
        return publishRequestBuilder.forHost(portalServerHost)
                .forRequester(pUser.getUsername())
                .forWorkPackage(workPackage)
                .forSourceItemRef(sourceItemRef)
                .lockItems(itemsToLock)
                .lockContent(contentItemRefsToPublish)
                .createAndSave(publicationSet);
    }

    /**
     * Completes the active work package with requests for the content that its publish warnings
     * point to. Each request goes through this instance's addPublishRequest, with the same
     * validation, CMS check and work package state check, and the method returns the work package
     * fetched at the start. With no qualifying warnings, nothing is added.
     */
    @Override
    @Transactional(
            propagation = Propagation.REQUIRED,
            rollbackFor = Exception.class
    )
    public WorkPackage addPublishRequestsForDependentContent(final String pHostName,
                                                             final String pPortalName,
                                                             final User pUser)
            throws ItemNotFoundException, PortalServerCommunicationException, InvalidWorkPackageActionException {

        WorkPackage workPackage = workPackageService.getActive(pHostName, pPortalName, pUser);

        // Dependency validation runs before any request is built; if it throws, nothing is added
        // and the transaction rolls back.
        workPackageService.validateDependencies(workPackage);
        Set<PublishRequest> publishRequestsToAdd = getPublishRequestsToAdd(pPortalName, workPackage);
        for (PublishRequest publishRequest : publishRequestsToAdd) {
            // Each new request carries only a source item ref, which addPublishRequest validates
            // and completes; the first failure stops the loop, and with rollbackFor Exception none
            // of the additions made in this transaction remain.
            addPublishRequest(pHostName, pPortalName, publishRequest, pUser);
        }
        return workPackage;
    }

    /**
     * Collects new publish requests for the items reported in the publish warnings of the PUBLISH requests
     * of a work package, when those items come from a repository other than the content and portal repositories.
     */
    private Set<PublishRequest> getPublishRequestsToAdd(final String pPortalName,
                                                        final WorkPackage pWorkPackage) {
        Collection<PublishRequest> publishRequests = pWorkPackage.getPublishRequests();
        Set<PublishRequest> publishRequestsToAdd = new HashSet<>();
        for (PublishRequest publishRequest : publishRequests) {
            SourceItemRef sourceItemReference = publishRequest.getSourceItemReference();
            PublishActionType actionType = sourceItemReference.getPublishActionType();
            // Only PUBLISH requests are scanned; requests with any other action type contribute
            // nothing.
            if (actionType == PublishActionType.PUBLISH) {
                // Item refs are copied into a new LinkedList before the content item refs are
                // appended, so both kinds are scanned in one loop without changing the request's
                // own collections.
                Collection<CommonItemRef> commonItemRefs = new LinkedList<>(publishRequest.getItemRefs());
                commonItemRefs.addAll(publishRequest.getContentItemRefs());
                for (CommonItemRef itemRef : commonItemRefs) {
                    List<PublishWarning> publishWarnings = itemRef.getPublishWarningList();
                    // A null or empty warning list means the item has nothing to follow up.
                    if (publishWarnings != null && !publishWarnings.isEmpty()) {
                        for (PublishWarning publishWarning : publishWarnings) {
                            CommonItemRef invalidItemRef = publishWarning.getInvalidItemRef();
                            String contextItemName = invalidItemRef.getContextItemName();
                            // Example with portal "retail": a warning item in context "shared"
                            // yields a new request, while items in contexts "contentRepository" or
                            // "retail" are skipped.
                            if (isItemContentFromPortalRepo(contextItemName, pPortalName)) {
                                PublishRequest toPublish = new PublishRequest();
                                toPublish.setSourceItemReference(createSourceItemReference(invalidItemRef, pPortalName));
                                // Duplicates collapse only as far as PublishRequest's equals and
                                // hashCode treat two freshly built requests as equal.
                                publishRequestsToAdd.add(toPublish);
                            }
                        }
                    }
                }
            }
        }
        return publishRequestsToAdd;
    }

    /**
     * Builds a content source item reference for publishing the given item without its linked items.
     */
    private SourceItemRef createSourceItemReference(final CommonItemRef pInvalidItemRef,
                                                    final String pPortalName) {
        // Passes the portal name, the warning item's context name and item name, type "CONTENT",
        // false, PUBLISH, no item object and NO_LINKED_ITEMS, then copies the item title.
        SourceItemRef sourceItemRef =
                new SourceItemRef(pPortalName, pInvalidItemRef.getContextItemName(),
                        pInvalidItemRef.getItemName(), "CONTENT", false, PublishActionType.PUBLISH, null,
                        ResolvingStrategy.NO_LINKED_ITEMS);
        sourceItemRef.setItemTitle(pInvalidItemRef.getItemTitle());
        return sourceItemRef;
    }

    /**
     * Checks that the context is neither the content repository nor the portal itself.
     */
    private boolean isItemContentFromPortalRepo(final String pContextItemName,
                                                final String pPortalName) {
        // Both comparisons are case-sensitive, and a null context name throws NullPointerException
        // here; any other context name returns true.
        return !(pContextItemName.equals("contentRepository") || pContextItemName.equals(pPortalName));
    }

    /**
     * Validate if a PublicationSet is published to a contentRepository whether the CMS is configured.
     *
     * @param publicationSet
     *         the set of items that has to be published
     */

    private void verifyCmsRepository(final PublicationSet publicationSet) {
        // A set without content item refs passes whether or not content is enabled, so only
        // content publishing requires a configured CMS.
        if (!publicationSet.getContentItemRefs().isEmpty()
                && !configurationBusinessService.isContentEnabled()) {
            LOGGER.error(LogEvents.ERROR.NO_CONTENT_SERVICES_CONFIGURED);
            throw new ConfigurationException(
                    "Attempting to publish content, but no CMS Host was set");
        }
    }

    /**
     * Runs only for source items of type "Content". It finds the content ref named like the source
     * item among the deleted request's own content refs and removes it from every request the
     * service returns. An empty list does nothing, and a missing match throws
     * OrchestratorIllegalArgumentException.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void deleteContentRefFromWorkpackage(PublishRequest publishRequestToDelete, WorkPackage requestWorkPackage) throws ItemNotFoundException {
        if(publishRequestToDelete.getSourceItemReference().getItemType().equals(CONTENT_TYPE)) {
            //Check if publish request contains any content elements and remove them
            List<PublishRequest> publishRequestList =  this.publishRequestService.getPublishRequestsByContentItemRef(publishRequestToDelete);
            if(!publishRequestList.isEmpty()) {
                ContentItemRef contentItemRef = getContentItemRefBySourceItem(publishRequestToDelete.getSourceItemReference(), publishRequestToDelete.getContentItemRefs());
                if(contentItemRef != null) {
                    LOGGER.debug("Removing Content item reference [{}] from workpackage [{}]", contentItemRef.getItemName(), requestWorkPackage.getUuid());
                    for(PublishRequest publishRequest: publishRequestList) {
                        // remove relies on ContentItemRef's equals, so a request holding an equal
                        // ref loses it, and requests without one stay unchanged.
                        publishRequest.getContentItemRefs().remove(contentItemRef);
                    }
                } else {
                    LOGGER.error(LogEvents.ERROR.CONTENT_ITEM_REFERENCE_NOT_SET, publishRequestToDelete);
                    throw new OrchestratorIllegalArgumentException("ContentItemRef from PublishRequest cannot be null.");
                }
            }
        }
    }
    @Override
    @Transactional(
            propagation = Propagation.REQUIRED,
            rollbackFor = Exception.class
    )
    public void deletePublishRequest(String pPublishRequestUUID, User user)
            throws ItemNotFoundException, InvalidWorkPackageActionException,
            PortalServerCommunicationException {
        validateInputForDeletePublishRequest(pPublishRequestUUID, user);

        final PublishRequest publishRequest = this.publishRequestService.get(pPublishRequestUUID);
        WorkPackage requestWorkPackage = publishRequest.getWorkPackage();

        this.publishingValidator.validateWorkPackageOwnerForPublish(requestWorkPackage, user);

        // Runs before the state check; if the package is not CREATING, the exception thrown below
        // rolls these removals back, because rollbackFor covers Exception.
        deleteContentRefFromWorkpackage(publishRequest, requestWorkPackage);

        if (requestWorkPackage.getState() == WorkPackageState.CREATING) {
            // release item locks
            this.lockingBusinessProcess.unlockPublishRequest(publishRequest);
            Collection<PublishRequest> publishRequests = requestWorkPackage.getPublishRequests();
            // A false result means the request was not in its work package's collection, and the
            // IllegalStateException then rolls back the transaction's changes.
            boolean isRemoved = publishRequests.remove(publishRequest);
            if (!isRemoved) {
                LOGGER.error(LogEvents.ERROR.DELETING_PUBLISHING_REQUEST_REMOVE_FAILED, pPublishRequestUUID, user);
                throw new IllegalStateException("publishRequest was not removed");
            }
            // Clears the back-reference after the removal, so neither side still points to the
            // other.
            publishRequest.setWorkPackage(null);
            // Deleting the last request in a package also deletes the package.
            if (requestWorkPackage.getPublishRequests().isEmpty()) {
                // empty work package
                this.workPackageService.deleteWorkPackage(requestWorkPackage);
            }
        } else {
            LOGGER.error(LogEvents.ERROR.DELETING_PUBLISHING_REQUEST_ILLEGAL_STATE, requestWorkPackage.getState());
            throw new InvalidWorkPackageActionException(
                    "Can not delete a PublishRequest for a WorkPackage in state: "
                            + requestWorkPackage.getState());
        }
    }

    /**
     * Validates the arguments of the deletePublishRequest method.
     *
     * @param pPublishRequestUUID
     *         the UUID to be validated
     * @param user
     *         the user to be validated
     */
    private void validateInputForDeletePublishRequest(String pPublishRequestUUID, User user) {
        // The username is checked before authorisation and the UUID last, so a missing UUID is
        // reported only for an authorised user.
        InputValidatorUtils.validateField("username", user.getUsername());
        publishingValidator.validatePublishingAuthorised(user);
        InputValidatorUtils.validateField("PublishRequest uuid", pPublishRequestUUID);
    }

    /**
     * Validates the arguments of the AddPublishRequest method.
     *
     * @param hostName
     *         the hostname to be validated
     * @param portalName
     *         the portal to be validated
     * @param itemToPublish
     *         the {@link PublishRequest} to be validated
     * @param user
     *         the user to be validated
     */
    private void validateInputForAddPublishRequest(final String hostName, final String portalName, final PublishRequest itemToPublish,
                                                   final User user) throws InvalidWorkPackageActionException {

        LOGGER.debug("addPublishRequests({},{},{})", hostName, portalName, user);

        // The user comes first, then the host and portal names, then authorisation, then the
        // source item.
        InputValidatorUtils.validateField("username ", user.getUsername());
        InputValidatorUtils.validateField("host name", hostName);
        InputValidatorUtils.validateField("portal name", portalName);
        publishingValidator.validatePublishingAuthorised(user);

        SourceItemRef sourceItem = itemToPublish.getSourceItemReference();
        // Checks stop at the first failure, and each logs its own event before throwing
        // OrchestratorIllegalArgumentException; StringUtils.hasText rejects null, empty and
        // whitespace-only names, so an item name of " " fails the second check.
        if (null == sourceItem) {
            LOGGER.error(LogEvents.ERROR.PUBLISHING_REQUEST_CREATION_VALIDATION_NO_SOURCE_ITEM);
            throw new OrchestratorIllegalArgumentException("The sourceItemRef must be set");
        } else if (!StringUtils.hasText(sourceItem.getItemName())) {
            LOGGER.error(LogEvents.ERROR.PUBLISHING_REQUEST_CREATION_VALIDATION_NO_SOURCE_ITEM_NAME);
            throw new OrchestratorIllegalArgumentException("Found sourceItemRef with empty item name");
        } else if (sourceItem.getPublishActionType() == null) {
            LOGGER.error(LogEvents.ERROR.PUBLISHING_REQUEST_CREATION_VALIDATION_NO_SOURCE_ITEM_PUBLISH_TYPE,
                    portalName, sourceItem.getItemName());
            throw new OrchestratorIllegalArgumentException(String.format("The publishActionType must be set for "
                            + "the itemRef with contextItemName: %s and itemName: %s in a request for "
                            + "publication",
                    portalName, sourceItem.getItemName()));
        } else if (sourceItem.getRepositoryReference() == null) {
            LOGGER.error(LogEvents.ERROR.NO_REPO_REF_SET);
            throw new OrchestratorIllegalArgumentException("No repositoryReference set in the sourceItemRef");
        }
    }

    /**
     * Retrieves an existing or creates a new work package for a given host, portal and repository reference.
     * Throws an exception if the found work package is not in state CREATING.
     *
     * @param pHostName
     *         the host name
     * @param pPortalName
     *         the portal name
     * @param repositoryReference
     *         the repository reference of the item to publish
     * @param user
     *         the user publishing the item
     * @return a work package
     * @throws InvalidWorkPackageActionException
     *         the work package is not in state CREATING
     */
    private WorkPackage fetchOrCreateWorkPackage(final String pHostName, final String pPortalName,
                                                 final String repositoryReference, final User user)
            throws InvalidWorkPackageActionException {
        LOGGER.debug("fetchOrCreateWorkPackageForNewPublishRequest({},{})", pHostName, pPortalName);

        WorkPackage workPackage;
        workPackage = this.workPackageService.fetchOrCreate(pHostName, pPortalName, repositoryReference, user);
        // The empty branch is the accepted path; every other state is logged together with host
        // and portal before the exception is thrown.
        if (workPackage.getState() == WorkPackageState.CREATING) {
            // default work package state
        } else {
            LOGGER.error(LogEvents.ERROR.FETCHING_WORKPACKAGE_ALREADY_IN_PUBISHING_PIPELINE,
                    workPackage.getState(), pHostName, pPortalName);
            throw new InvalidWorkPackageActionException(
                    "Not possible to add PublishRequest to a publishing WorkPackage in publishState: "
                            + workPackage.getState());
        }
        return workPackage;
    }

    /**
     * Sets the context item name on the request's source item ref in place. An item type equal to
     * PORTAL, ignoring case, gets the literal "[BBHOST]", and any other type gets pContextName,
     * which addPublishRequest passes as the portal name. Example: type "portal" gets "[BBHOST]",
     * while type "page" with portal "retail" gets "retail". A null item type throws
     * NullPointerException at toUpperCase.
     */
    private void expandItemRefs(final String pContextName,
                                PublishRequest publishRequest) {

        SourceItemRef sourceItemRef = publishRequest.getSourceItemReference();

        if ("PORTAL".equals(sourceItemRef.getItemType().toUpperCase())) {
            sourceItemRef.setContextItemName("[BBHOST]");
        } else {
            sourceItemRef.setContextItemName(pContextName);
        }
    }

    /**
     * Finds the {@link ContentItemRef} that matches a given {@link SourceItemRef}
     *
     * @param sourceItemRef
     *         the source item ref to match
     * @param contentItemRefs
     *         list of content items
     * @return a matching {@link ContentItemRef}, else null
     */
    private ContentItemRef getContentItemRefBySourceItem(SourceItemRef sourceItemRef, Collection<ContentItemRef> contentItemRefs) {
        // Returns the first ref whose item name equals the source item's name, compared
        // case-sensitively; with an empty collection or no match the null result makes the caller
        // throw.
        for (ContentItemRef contentItemRef : contentItemRefs) {
            if (contentItemRef.getItemName().equals(sourceItemRef.getItemName())) {
                return contentItemRef;
            }
        }
        return null;
    }
}
