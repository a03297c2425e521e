package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.ContentRepository;

/**
 * Data Access Object that manages a {@link ContentRepository}.
 *
 */
public interface ContentRepositoryDao extends ItemDao<ContentRepository> {

    /**
     * Returns a String representing the {@link ContentRepository} that contains the content item with the given {@code uuid}.
     *
     * @return a String representing the {@link ContentRepository} that contains a content item.
     */
    String getContentRepositoryContextNameById(String uuid);

}
