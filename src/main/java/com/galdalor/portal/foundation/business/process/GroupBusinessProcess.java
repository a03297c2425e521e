package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.domain.model.Group;

/**
 * Group creation process; the result is the stored domain model, not the argument passed in.
 */
public interface GroupBusinessProcess {

    /**
     * Calls to external or local userService to create group. If group was
     * added it is persisted to service. Returns domain object model for
     * recently created group.
     * 
     * @param group
     *            Group to add to service
     * @return Group Domain Object Model
     * @throws ItemAlreadyExistsException
     */
    Group createGroup(final Group group)
        throws ItemAlreadyExistsException, FoundationDataException;

}
