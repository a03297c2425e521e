package com.galdalor.portal.contentservices.business.publishing;

import com.galdalor.portal.commons.api.publishing.ContentItemRefs;

import java.io.IOException;

/**
 * Publishing business process.
 */
public interface PublishingBusinessProcess {

    /**
     * Returns published, non-generated content of a repository as item refs.
     */
    ContentItemRefs getPublishedNonGeneratedContent(String repositoryId);

    /**
     * Clear a repository.
     *
     * @param repositoryId Repository id
     */
    void clearRepository(String repositoryId) throws IOException;
}
