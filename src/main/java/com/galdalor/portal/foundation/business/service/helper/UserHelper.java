package com.galdalor.portal.foundation.business.service.helper;

import com.galdalor.portal.foundation.domain.model.User;

/**
 * 
 * Helper service for the {@link User} entity. Its main responsibility is to provide
 * an operation to clone users.
 * 
 */ 
public interface UserHelper {
    /**
     * Clones a user, including its groups and property definitions.
     * 
     * @param user
     *            user that will be cloned.
     * 
     * @return
     *       a clone of the given user.    
     */
    User cloneMerge(final User user);
}
