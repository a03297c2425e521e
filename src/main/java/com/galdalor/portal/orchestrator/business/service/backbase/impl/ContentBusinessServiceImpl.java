package com.galdalor.portal.orchestrator.business.service.backbase.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.orchestrator.business.logging.LogEvents;
import com.galdalor.portal.orchestrator.business.service.backbase.CacheInvalidationService;
import com.galdalor.portal.orchestrator.business.service.backbase.ContentBusinessService;
import com.galdalor.portal.orchestrator.business.service.backbase.PortalBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.business.service.common.ContentLockingService;
import com.galdalor.portal.orchestrator.commons.exception.ConfigurationException;
import com.galdalor.portal.orchestrator.commons.exception.DataException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.integration.backbase.ContentServicesDao;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link ContentBusinessService} interface.
 */
@Service("contentBusinessService")
public class ContentBusinessServiceImpl implements ContentBusinessService, CacheInvalidationService {

    private final ContentServicesDao contentServicesDao;
    private ContentLockingService contentLockingService;
    private ConfigurationBusinessService configurationBusinessService;
    private final PortalBusinessService portalBusinessService;

    /**
     * Create a new content business service instance.
     *
     * @param pContentServicesDao             contentservices instance
     * @param pContentLockingService          the content locking service.
     * @param pConfigurationBusinessService   the configuration business service.
     * @param pPortalBusinessService          the business portal service.
     */
    @Autowired
    public ContentBusinessServiceImpl(final ContentServicesDao pContentServicesDao,
                                      @Qualifier("commonsclientlocking") final ContentLockingService
                                              pContentLockingService,
                                      final ConfigurationBusinessService pConfigurationBusinessService,
                                      final PortalBusinessService pPortalBusinessService
    ) {

        this.contentLockingService = pContentLockingService;

        this.contentServicesDao = pContentServicesDao;

        this.configurationBusinessService = pConfigurationBusinessService;

        this.portalBusinessService = pPortalBusinessService;

    }

    /**
     * Logger.
     */
    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(ContentBusinessServiceImpl.class);

    /**
     * Locks the draft instances of the supplied content refs to prevent editing.
     *
     * @param pItemsToLock Collection of content refs
     */
    public void lockContent(Collection<ContentItemRef> pItemsToLock) {
        // The empty check is needed because getRepositoryFromRefs reads the first element. An
        // empty collection becomes a no-op.
        if (!pItemsToLock.isEmpty()) {
            CMSRepository cmsRepository = getRepositoryFromRefs(pItemsToLock);
            contentLockingService.lockItems(pItemsToLock, cmsRepository);
        }
    }

    /**
     * Unlock the supplied item set.
     *
     * @param pObjectIds the content refs to unlock
     */
    public void unlockContent(Collection<ContentItemRef> pObjectIds) {
        // Logging size() before the empty check means a null collection throws here.
        LOGGER.debug("unlockItems({} items)", pObjectIds.size());

        if (!pObjectIds.isEmpty()) {
            CMSRepository cmsRepository = getRepositoryFromRefs(pObjectIds);
            contentLockingService.unlockItems(pObjectIds, cmsRepository);
        }
    }


    /**
     * Unlock the published instances of the supplied content refs.
     *
     * @param contentItemRefs the refs of the content.
     */
    public void unlockPublishedContent(Collection<ContentItemRef> contentItemRefs, PublishActionType publishActionType) {
        LOGGER.debug("unlockPublishedItems({} items)", contentItemRefs.size());
        if (!contentItemRefs.isEmpty()) {
            CMSRepository cmsRepository = getRepositoryFromRefs(contentItemRefs);
            contentLockingService.unlockPublishedItems(contentItemRefs, publishActionType, cmsRepository);
        }
    }

    /**
     * Imports the given Content file to the supplied target system.
     *
     * @param portalName          the name of the portal.
     * @param repositoryReference the portal repository reference.
     * @param fileName            source Content file name
     */
    public String importContent(String portalName, String repositoryReference, String fileName)
            throws IOException, DataException, PortalServerCommunicationException {

        LOGGER.debug("importContent()");
        CMSRepository cmsRepository = getCmsRepository(portalName, repositoryReference);
        return this.contentServicesDao.importContent(cmsRepository, fileName);
    }


    /**
     * Imports the given Content file to the supplied target system.
     *
     * @param pFileName source Content file name
     */
    public String importSharedContent(String pFileName) throws IOException, DataException, PortalServerCommunicationException {

        LOGGER.debug("importSharedContent()");
        // The portal name is null here, so the lookup only works because "contentRepository" has
        // no leading "@" and is never sent to the portal mapping.
        CMSRepository cmsRepository = getCmsRepository(null, "contentRepository");
        return this.contentServicesDao.importSharedContent(cmsRepository, pFileName);
    }

    /**
     * Imports the given Repository file to the supplied target system.
     *
     * @param pFileName         the .cmsr file to import
     * @param pCMSRepositoryID target CMS repository
     */
    public String importRepository(String pFileName, String pCMSRepositoryID) throws IOException, DataException {

        LOGGER.debug("importRepository()");

        CMSRepository cmsRepository = getCmsRepositoryWithRepositoryID(pCMSRepositoryID);

        return this.contentServicesDao.importRepository(cmsRepository, pFileName, pCMSRepositoryID);

    }


    /**
     * Cancel import on the target system.
     */
    public void cancelImport() {
        // Cancels on the repository from the global configuration, whichever repository the
        // running import targets; without content services there is nothing to cancel.
        if (configurationBusinessService.isContentEnabled()) {
            this.contentServicesDao.cancelImport(this.configurationBusinessService.getConfiguration().getCmsRepository());
        }

    }

    /**
     * Exports the given content.
     *
     * @param pModelSetContentRefs the content item refs to export
     * @return the exported content, or null if there is nothing to export.
     */
    public byte[] exportContent(Collection<ContentItemRef> pModelSetContentRefs) {
        byte[] bytes = null;
        // Returns null rather than an empty array when there is nothing to export, which the
        // interface documents for callers.
        if (!pModelSetContentRefs.isEmpty()) {
            CMSRepository cmsRepository = getRepositoryFromRefs(pModelSetContentRefs);
            bytes = this.contentServicesDao.exportContent(cmsRepository, pModelSetContentRefs);
        }
        return bytes;
    }


    /**
     * Export a repository.
     *
     * @param pCMSRepositoryID        ID of CMS repository to export.
     * @param isExportWithoutMetadata Whether to export just the model or everything.
     */
    public byte[] exportRepository(String pCMSRepositoryID, boolean isExportWithoutMetadata) {
        CMSRepository cmsRepository = getCmsRepositoryWithRepositoryID(pCMSRepositoryID);
        // The export validation setting is read from configuration on every call, not passed in by
        // the caller.
        return this.contentServicesDao.exportRepository(cmsRepository, pCMSRepositoryID, isExportWithoutMetadata,
                configurationBusinessService.isExportValidationAllowed());
    }

    /**
     * Delete the published instances of the supplied content refs.
     *
     * @param portalName          the name of the portal.
     * @param repositoryReference the reference to the repository.
     * @param contentItemRefs     the content refs of the published instances to delete.
     */
    public void deletePublishedItems(String portalName, String repositoryReference, Collection<ContentItemRef>
            contentItemRefs)
        throws PortalServerCommunicationException {
        LOGGER.debug("deletePublishedItems()");
        // An empty collection skips the repository lookup entirely, so no portal server call is
        // made for a virtual reference.
        if (!contentItemRefs.isEmpty()) {
            CMSRepository repository = getCmsRepository(portalName, repositoryReference);

            contentServicesDao.deleteContent(repository, contentItemRefs);
        }
    }

    /**
     * Perform validation on the given items.
     *
     * @param toValidate the refs of items to validate.
     */
    public ValidationResult validate(ContentItemRefs toValidate) throws PortalServerCommunicationException {
        // No empty check here, so an empty ContentItemRefs throws from getRepositoryFromRefs
        // instead of returning an empty result.
        CMSRepository repository = getRepositoryFromRefs(toValidate);
        return contentServicesDao.validate(repository, toValidate);
    }

    /**
     * Set the target repository for an outgoing PublishRequestPublishingJob.
     *
     * @param job the outgoing job.
     */
    public PublishRequestPublishingJob setRepositoryOn(PublishRequestPublishingJob job)
        throws PortalServerCommunicationException {

        // With content disabled the job is returned unchanged and keeps any target repository it
        // already had, and no call is made to the portal server.
        if (configurationBusinessService.isContentEnabled()){
            WorkPackage root = job.getRootWorkPackage();

            // Both the parent job and the root work package must be present when content is
            // enabled, or this line throws NullPointerException.
            CMSRepository repository = getCmsRepository(job.getParentJob().getTargetPortal(), root.getRepositoryReference());

            job.setTargetRepository(repository.getRepositoryId());
        }
        return job;
    }

    /**
     * Clear a repository ready for a republish action.
     *
     * @param portalName the portal being cleared.
     * @param repositoryReference the repository virtual reference.
     */
    public void clearRepositoryForRepublish(String portalName,  String repositoryReference)
            throws PortalServerCommunicationException {
        LOGGER.debug("clearRepositoryForRepublish()");
        // With content disabled nothing is cleared and no repository lookup happens, so a missing
        // repository configuration goes unnoticed.
        if (configurationBusinessService.isContentEnabled()) {
            CMSRepository repository = getCmsRepository(portalName, repositoryReference);
            this.contentServicesDao.clearRepository(repository);
        }
    }


    public CMSRepository getCmsRepository(String portalName, String repositoryReference)
        throws PortalServerCommunicationException {

        String repositoryId = expandRepositoryReference(portalName, repositoryReference);

        CMSRepository cmsRepository = getCmsRepositoryWithRepositoryID(repositoryId);

        return cmsRepository;
    }

    @Override
    public CMSRepository getGlobalRepository() throws PortalServerCommunicationException {
        // Uses the same fixed reference as importSharedContent, so shared content is imported into
        // the repository this method returns.
        return getCmsRepository(null, "contentRepository");
    }

    /**
     * @return all published content items.
     */
    public ContentItemRefs getAllPublishedNonGeneratedContentItemRefs(String portalName, String repositoryReference)
            throws PortalServerCommunicationException {
        CMSRepository cmsRepository = getCmsRepository(portalName, repositoryReference);

        return contentServicesDao.getAllPublishedNonGeneratedContentItemRefs(cmsRepository);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearCaches(Host pHost, List<String> excludeList) throws PortalServerCommunicationException {
        contentServicesDao.clearCaches(pHost, excludeList);
    }

    /**
     * Expand a repository reference to a repository id.
     *
     * @param portalName           the portal
     * @param repositoryReference  the repository virtual reference.
     * @return the actual repositoryId.
     */
    private String expandRepositoryReference(String portalName, String repositoryReference)
            throws PortalServerCommunicationException {

        String repositoryId;
        // references starting with "@" are virtual and resolved through the portal mapping
        if (repositoryReference.startsWith("@")) {
            repositoryId = portalBusinessService.getMappedRepository(configurationBusinessService.getPortalServerHost(),
                    portalName);
        } else {
            // Any reference without a leading "@" is taken as the repository id unchanged. A null
            // reference throws NullPointerException on the startsWith call above.
            repositoryId = repositoryReference;
        }
        return repositoryId;
    }

    /**
     * Get the CMS repository for the specified {@code repositoryId}.
     *
     * @param repositoryId the repositoryId
     * @return the CMS repository for the repositoryId
     */
    private CMSRepository getCmsRepositoryWithRepositoryID(String repositoryId) {
        CMSRepository cmsRepository = configurationBusinessService.getCmsRepository(repositoryId);
        // A missing repository configuration ends the call with an unchecked
        // ConfigurationException, so callers that declare only checked exceptions can still fail
        // here.
        if (cmsRepository == null) {
            LOGGER.error(LogEvents.ERROR.CONTENT_HOST_NOT_CONFIGURED);
            throw new ConfigurationException("orchestrator.contenthost.name not configured");
        }


        return cmsRepository;
    }

    /**
     * Get the CMS repository for the specified ContentItemRefs.
     * All of the ContentItemRefs should be assigned to a single repository.
     *
     * @param contentItemRefs the ContentItemRefs
     * @return the CMS repository for the items specified.
     */
    private CMSRepository getRepositoryFromRefs(Collection<ContentItemRef> contentItemRefs) {
        // Only the first ref's context item name picks the repository, so every ref in the
        // collection must belong to that one repository or the rest go to the wrong one. An empty
        // collection throws NoSuchElementException here, which is why the callers that take plain
        // collections check isEmpty first.
        return getCmsRepositoryWithRepositoryID(contentItemRefs.iterator().next().getContextItemName());
    }
}
