/*
 * Restricts the content repository DAO's name lookup and state query to run under permitAll
 * instead of the inherited read-or-SYS2SYS check. Every other inherited method keeps the rules
 * declared in ItemDao.
 */
package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.model.ContentRepository;

import java.util.List;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;

/**
 * Unsecured ContentRepositoryDao. Does NOT check access permissions.
 *
 * @see ContentRepositoryDao
 */
public interface UnsecuredContentRepositoryDao extends ContentRepositoryDao {

    @Override
    @PostAuthorize("permitAll")
    public ContentRepository getByContextItemNameItemName(final String contextItemName, final String name) throws ItemNotFoundException;

    /**
     * Every repository in the given context and state is kept, not only those the caller may read.
     */
    @Override
    @PostFilter("permitAll")
    public List<ContentRepository> getByContextItemNameAndState(final String contextItemName, final State state);
}
