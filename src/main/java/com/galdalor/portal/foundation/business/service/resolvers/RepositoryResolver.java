package com.galdalor.portal.foundation.business.service.resolvers;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.ContentRepository;

/**
 * Interface for repository resolving.
 */
public interface RepositoryResolver {

    /**
     * Get the repository, by the resolved repository as ContentRepository, by resolving the given nameOrId.
     *
     * @param contextItemName on which the resolving needs to be invoked, this item should has context available
     * @param nameOrId        to resolve
     * @return the ContentRepository object that was resolved
     * @throws ItemNotFoundException if repository object could not be found
     */
    ContentRepository getRepository(String contextItemName, String nameOrId) throws ItemNotFoundException;

    /**
     * Resolve the repository, based on the given name of ID it returns the name of the repository.
     *
     * @param contextItemName on which the resolving needs to be invoked, this item should has context available
     * @param nameOrId        to resolve
     * @return the name of the repository
     * @throws ItemNotFoundException if repository object could not be found
     */
    String resolveRepository(String contextItemName, String nameOrId) throws ItemNotFoundException;

    /**
     * Get repositoryId based contextItem and nameOrId.
     *
     * @param contextItemName on which the resolving needs to be invoked, this item should has context available
     * @param nameOrId        to resolve
     * @return the id of the repository or null if not found
     */
    String getRepositoryId(String contextItemName, String nameOrId) throws ItemNotFoundException;

    /**
     * Get repository by contextItem and repositoryId.
     *
     * @param contextItemName on which the resolving needs to be invoked, this item should has context available
     * @param repositoryId    to resolve the repository for
     * @return the repository or null if not found
     */
    ContentRepository getRepositoryById(String contextItemName, String repositoryId) throws ItemNotFoundException;
}
