package com.galdalor.portal.orchestrator.business.service.backbase;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.orchestrator.commons.exception.DataException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;

import java.io.IOException;
import java.util.Collection;

/**
 * Content Business Service.
 */
public interface ContentBusinessService {

    /**
     * Locks the draft instances of the supplied content refs to prevent editing.
     *
     * @param itemsToLock collection of content refs
     */
    void lockContent(Collection<ContentItemRef> itemsToLock);

    /**
     * Unlock the supplied content-refs.
     *
     * @param pObjectIds Item refs to unlock
     */
    void unlockContent(Collection<ContentItemRef> pObjectIds) throws PortalServerCommunicationException;

    /**
     * Unlock the published instances of the supplied content refs.
     *
     * @param contentItemRefs the refs of the content.
     */
    void unlockPublishedContent(Collection<ContentItemRef> contentItemRefs, PublishActionType publishActionType);

    /**
     * Imports the given Content file to the supplied target system.
     *
     * @param fileName source content file name
     */
    String importContent(String portalName, String repositoryReference, String fileName)
            throws IOException, DataException, PortalServerCommunicationException;

    /**
     * Imports the given shared Content file to the supplied target system.
     *
     * @param file the .cmsr file
     */
    String importSharedContent(String file) throws IOException, DataException, PortalServerCommunicationException;

    /**
     * Cancel content import.
     */
    void cancelImport();

    /**
     * Imports the given Repository file to the supplied target system.
     *
     * @param file the .cmsr file
     */
    String importRepository(String file, String repositoryName) throws IOException, DataException;

    /**
     * Gets the given Content from the supplied target system.
     *
     * @param contentToExport Refs of the content to export
     * @return the exported content, or null if there is nothing to export.
     */
    byte[] exportContent(Collection<ContentItemRef> contentToExport);

    /**
     * Exports a repository.
     *
     * @param cmsRepositoryID the ID of the repository on the target
     * @param modelOnly       whether to export only the model
     */
    byte[] exportRepository(String cmsRepositoryID, boolean modelOnly);

    /**
     * Delete the published instances of the supplied content refs.
     *
     * @param portalName           the name of the portal.
     * @param repositoryReference  the repository virtual reference.
     * @param contentItemRefs      the content refs of the published instances to delete.
     * @throws PortalServerCommunicationException
     */
    void deletePublishedItems(String portalName, String repositoryReference, Collection<ContentItemRef> contentItemRefs)
            throws PortalServerCommunicationException;

    /**
     * Perform validation on the given items.
     *
     * @param toValidate the refs of items to validate.
     */
    ValidationResult validate(ContentItemRefs toValidate) throws PortalServerCommunicationException;

    /**
     * Set the target repository for an outgoing PublishRequestPublishingJob.
     *
     * @param job the outgoing job.
     */
    PublishRequestPublishingJob setRepositoryOn(PublishRequestPublishingJob job)
            throws PortalServerCommunicationException;


    /**
     * Clear a repository ready for a republish action.
     *  @param portalName  the portal being cleared.
     * @param repositoryReference  the repository virtual reference.
     */
    void clearRepositoryForRepublish(String portalName, String repositoryReference)
            throws PortalServerCommunicationException;

    /**
     * Get CMS repository for the associated portal.
     * @param portalName the name of the portal
     * @param repositoryReference the virtual reference to the repository
     *
     * @return the {@code CMSRepository} with the repository specified by the given reference.
     * @throws PortalServerCommunicationException if we can't get the repository id from the portal server.
     */
    CMSRepository getCmsRepository(String portalName, String repositoryReference)
            throws PortalServerCommunicationException;

    /**
     * Get the Global CMS repository .
     * @return the {@code CMSRepository} with the global repository specified by the given reference.
     * @throws PortalServerCommunicationException if we can't get the repository id from the portal server.
     */
    CMSRepository getGlobalRepository() throws PortalServerCommunicationException;


    /**
     * @return  all published content items.
     */
    ContentItemRefs getAllPublishedNonGeneratedContentItemRefs(String portalName, String repositoryReference)
            throws PortalServerCommunicationException;
}
