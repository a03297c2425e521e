package com.galdalor.portal.commons.api.content;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;

/**
 * Service interface for managing repositories in the Content Store.
 *
 */
public interface RepositoryClient {

    /**
     * Creates a repository in the Content Store.
     *
     * @param host the content host to be used.
     * @param cmisRepositoryType the JAXB instance of the repository definition
     */
    public void createRepository(final ContentHost host, final CmisRepositoryType cmisRepositoryType);

    /**
     * Deletes a repository from the Content Store.
     *
     * @param host The content host to be used.
     * @param repositoryId id of the repository to be deleted
     */
    public void deleteRepository(final ContentHost host, final String repositoryId);

    /**
     * Copies a repository from another Content Store repository.
     *
     * @param host The content host to be used.
     * @param repositoryId The repository id to be replaced
     * @param fromRepositoryId The repository id of the repository to be copied to the one to be replaced
     */
    public void copyRepository(final ContentHost host, final String repositoryId, final String fromRepositoryId);

    /**
     * Reindex a repository.
     *
     * @param host The content host to be used.
     * @param repositoryId The repository id to be reindexed
     */
    public void reindexRepository(final ContentHost host, final String repositoryId);
}
