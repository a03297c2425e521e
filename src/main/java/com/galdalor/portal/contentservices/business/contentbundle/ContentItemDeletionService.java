package com.galdalor.portal.contentservices.business.contentbundle;

import com.galdalor.portal.commons.api.content.ContentRefs;

/**
 * Deletion refuses to orphan relationships whose source lies outside the set being deleted.
 */
public interface ContentItemDeletionService {

    /**
     * Delete the given content items from the repository.
     *
     * Checks if any of the given content items is the target of a relationship whose source is not in the given
     * list. In that case, a ContentServicesRuntimeException is thrown.
     *
     * @param repositoryId The repository ID
     * @param contentRefs The content references of the items to delete
     */
    void deleteContentItems(String repositoryId, ContentRefs contentRefs);
}
