package com.galdalor.portal.orchestrator.integration.backbase;

import com.galdalor.portal.commons.api.publishing.ContentItemRef;
import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.commons.api.publishing.ValidationResult;
import com.galdalor.portal.orchestrator.commons.exception.DataException;
import com.galdalor.portal.orchestrator.domain.CMSRepository;
import com.galdalor.portal.orchestrator.domain.Host;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface ContentServicesDao {

    /**
     * Import a content bundle from the file system into the CMS.
     *
     * @param pCmsRepository     host settings
     * @param baseDirectory full location of content bundle
     * @return the report of the import
     * @throws IOException  IOException
     * @throws DataException DataException
     */
    String importContent(final CMSRepository pCmsRepository, final String baseDirectory)
            throws IOException, DataException;

    /**
     * Import a content bundle from the file system into the CMS's shared repositories.
     *
     * @param cmsRepository     host settings
     * @param baseDirectory full location of content bundle
     * @return id of the backup shared repository
     * @throws IOException  IOException
     * @throws DataException DataException
     */
    String importSharedContent(final CMSRepository cmsRepository, final String baseDirectory) throws IOException,
            DataException;

    /**
     * Import a content bundle from the file system into the CMS.
     *
     * @param pCmsRepository     host settings
     * @param baseDirectory full location of content bundle
     * @param repositoryName the repository name
     * @return the report of the import
     * @throws IOException  IOException
     * @throws DataException DataException
     */
    String importRepository(final CMSRepository pCmsRepository, final String baseDirectory, final String repositoryName)
            throws IOException, DataException;

    /**
     * Export the specified content items from the CMS as a ZIP bundle.
     *
     * @param pCmsRepository          host settings
     * @param contentToExport a collection of content names
     * @return the exported content
     */
    byte[] exportContent(final CMSRepository pCmsRepository, final Collection<ContentItemRef> contentToExport);


    /**
     * Export the content repository from the CMS as a ZIP bundle.
     *
     * @param cmsRepository host settings
     * @param repositoryName  the content repository's id
     * @param modelOnly whether only the model of the repository is exported
     * @param validate whether content services validate the bundle and put their messages into it
     * @return the exported content
     */
    byte[] exportRepository(final CMSRepository cmsRepository, String repositoryName, boolean modelOnly,
            boolean validate);

    /**
     * Lock the given content in the CMS.
     *
     * @param pCmsRepository        host settings
     * @param pContentToLock a collection of content names
     */
    void lockContent(final CMSRepository pCmsRepository, final Collection<ContentItemRef> pContentToLock);

    /**
     * Unlock the given content in the CMS.
     *
     * @param pCmsRepository          host settings
     * @param pContentToUnlock a collection of content names
     */
    void unlockContent(final CMSRepository pCmsRepository, final Collection<ContentItemRef> pContentToUnlock);

    /**
     * Delete the given content in the CMS's content repository.
     *
     * @param cmsRepository          host settings
     * @param contentItemRefs a collection of contentItemRefs names
     */
    void deleteContent(final CMSRepository cmsRepository, final Collection<ContentItemRef> contentItemRefs);


    /**
     * Returns all non generated ContentItemRefs, which are already published or in the published items or in included collections of a published content item.
     *
     * @param cmsRepository host settings
     */
    ContentItemRefs getAllPublishedNonGeneratedContentItemRefs(final CMSRepository cmsRepository);

    /**
     * Check that all the given ContentItemRefs have all their dependencies among them.
     *
     * @param cmsRepository       host settings
     * @param contentItemsToValidate contentItems
     * @return a map of broken ContentItemRefs to their missing ContentItemRefs dependencies.
     */
    ValidationResult validate(final CMSRepository cmsRepository, final ContentItemRefs contentItemsToValidate);

    /**
     * Clear all content in the CMS's content repository.
     * @param repository the CMS repository instance
     */
    void clearRepository(final CMSRepository repository);

    /**
     * Stops the import that runs in the CMS.
     * @param repository the CMS repository instance
     */
    void cancelImport(final CMSRepository repository);

    /**
     * Clears the caches of content services.
     * @param host the content services host
     * @param excludeList the names of the caches to keep
     */
    void clearCaches(final Host host, final List<String> excludeList);
}
