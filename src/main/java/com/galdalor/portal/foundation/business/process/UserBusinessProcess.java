/*
 * Declares user operations: assigning groups to a user by id, creating a user from a model object,
 * and updating an existing user by id.
 */
package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationReadOnlyException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.User;

public interface UserBusinessProcess {

    void assignGroupsToUser(final String p_userId, final Groups p_jaxbGroups)
        throws ItemNotFoundException;

    /**
     * Unlike the update, creation declares ItemAlreadyExistsException for a user that already
     * exists.
     */
    User createUser(final User jaxbUser)
        throws FoundationDataException, ItemNotFoundException, ItemAlreadyExistsException;

    /**
     * Among these methods, only update declares FoundationReadOnlyException.
     */
    void updateUser(final String userId, final User jaxbUser)
        throws FoundationDataException, ItemNotFoundException, FoundationReadOnlyException;
}
