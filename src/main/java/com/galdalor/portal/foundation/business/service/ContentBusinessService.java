package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.model.ContentRepository;

/**
 * The content business service.
 */
public interface ContentBusinessService {

    /**
     * Clone the generated content from the replication source to the new item.
     *
     * @param generatedContentUniqueId the uniqueId from the ID generator
     * @param property                 the {@link PropertyDefinition} to retrieve information from.
     * @param oldItemName              the name of the item being replicated
     */
    void cloneGeneratedContent(final Item generatedContentUniqueId,
                               final PropertyDefinition property,
                               final String oldItemName);

    /**
     * Create and register a new repository.
     *
     * @param repository the repository to create.
     */
    void createRepository(final ContentRepository repository);

    /**
     * Delete a repository - and free all reserved resources.
     *
     * @param name the name of the repository to delete.
     */
    void deleteRepository(final String name);

    /**
     * Copy all resources located in <code>source</code> to <code>target</code> and register a content repository.
     *
     * @param source the name of the source repository.
     * @param target the name of the target repository.
     */
    void copyRepository(final String source, final String target);
}
