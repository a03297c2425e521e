/*
 * Records that a user is removed from groups and produces the same PERMISSIONS audit entry shape
 * as the add case, so the audit entry alone does not tell adding from removing.
 */
package com.galdalor.portal.foundation.business.events.impl.users;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.User;

/**
 * An event indicating that a user is removed from groups.
 */
public class RemoveUserFromGroupEvent extends GroupUserEvent
{
    public RemoveUserFromGroupEvent(final String pContextName,
            final String pUserName, final User pUser,
            final Groups pGroupsToBeRemoved)
    {
        super(pContextName, pUserName, pUser, pGroupsToBeRemoved);
    }

    /**
     * @see Auditable
     */
    @Override
    public AuditEvent toAuditEvent()
    {
        // Pairs the acting user with the affected user's username; the removed groups are left out
        // of the entry.
        return new AuditEvent(getUserName(), AuditEventType.PERMISSIONS,
                this.getContextName(), this.getUser().getUsername(), null,
                "USER");
    }
}
