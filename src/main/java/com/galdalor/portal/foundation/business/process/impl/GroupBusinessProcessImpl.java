/*
 * Exposes group creation as a transactional business process. It hands the group straight to the
 * group business service and returns whatever that service returns.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.GroupBusinessProcess;
import com.galdalor.portal.foundation.business.service.GroupBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.ItemAlreadyExistsException;
import com.galdalor.portal.foundation.domain.model.Group;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates groups through the group business service.
 */
@Service("groupBusinessProcess")
public class GroupBusinessProcessImpl implements GroupBusinessProcess {

    /**
     * transient only matters if this bean is serialized. The field is then skipped and would be
     * null after deserialization.
     */
    private final transient GroupBusinessService groupBusinessService;

    /**
     * The service bean is selected by the name groupService.
     */
    @Autowired
    public GroupBusinessProcessImpl(@Qualifier("groupService") GroupBusinessService pGroupBusinessService) {
        this.groupBusinessService = pGroupBusinessService;
    }

    /**
     * REQUIRED joins a caller's transaction or starts a new one. rollbackFor Exception makes
     * checked exceptions roll it back as well, not only runtime ones.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public Group createGroup(final Group pGroup) throws ItemAlreadyExistsException, FoundationDataException {
        return groupBusinessService.createGroup(pGroup);
    }
}
