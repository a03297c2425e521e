/*
 * Records that groups are being added to a user and turns that into a PERMISSIONS audit entry. The
 * groups stay on the base class for listeners but are not passed to the audit event.
 */
package com.galdalor.portal.foundation.business.events.impl.users;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.User;

/**
 * An event indicating that groups are added to a user.
 */
public class AddGroupsToUserEvent extends GroupUserEvent
{
    public AddGroupsToUserEvent(final String pContextName,
            final String pUserName, final User pUser,
            final Groups pGroupsToBeAdded)
    {
        super(pContextName, pUserName, pUser, pGroupsToBeAdded);
    }

    /**
     * @see Auditable
     */
    @Override
    public AuditEvent toAuditEvent()
    {
        // getUserName() is the acting user from UserEvent, while getUser().getUsername() names the
        // user whose groups change, so getUser() must be non-null here.
        return new AuditEvent(getUserName(), AuditEventType.PERMISSIONS,
                this.getContextName(), this.getUser().getUsername(), null,
                "USER");
    }

}
