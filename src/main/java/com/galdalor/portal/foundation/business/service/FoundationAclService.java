package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.domain.conceptual.State;

import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Sid;

/**
 * The public contract for Foundation MutableAclService extension
 */
public interface FoundationAclService extends MutableAclService {
    /**
     * Retrieve sid primary key
     * @param sid the given SID
     * @return the SID's primary key
     */
    Long retrieveSidPrimaryKey(Sid sid);

    /**
     * Create sid primary key
     * @param sid the given SID
     * @return the created SID's primary key
     */
    Long createSidPrimaryKey(Sid sid);

    /**
     * Creates and persists new ACL object for the {@code ObjectIdentity}.
     *
     * @param objectIdentity The identity of the object to create the ACL for
     * @param parentAcl the parent ACL of objectIdentity
     * @return The newly created mutable AC object
     */
    MutableAcl createAcl(ObjectIdentity objectIdentity, MutableAcl parentAcl) throws AlreadyExistsException;

    /**
     * Clears the cache.
     */
    void clearCache();

    /**
     * Delete Acl per context item name and state.
     */
    void deleteAclPerContextItemNameAndState(String contextItemName, State state);
}
