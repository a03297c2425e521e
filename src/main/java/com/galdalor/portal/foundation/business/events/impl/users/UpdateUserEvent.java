/*
 * Records a user update by keeping both the user before the change and the updated user, letting
 * listeners compare the two, and maps the change to an UPDATE audit entry.
 */
package com.galdalor.portal.foundation.business.events.impl.users;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.model.User;

/**
 * An event indicating that a user has been updated.
 */
public class UpdateUserEvent extends UserEvent
{
    private final User existingUser;
    private final User updatedUser;
    private final String contextName;

    public UpdateUserEvent(final String pContextName, final String pUserName,
            final User pExistingUser, final User pUpdatedUser)
    {
        super(pUserName);
        contextName = pContextName;
        existingUser = pExistingUser;
        updatedUser = pUpdatedUser;
    }

    public User getExistingUser()
    {
        return existingUser;
    }

    public User getUpdatedUser()
    {
        return updatedUser;
    }

    public String getContextName()
    {
        return contextName;
    }

    /**
     * @see Auditable
     */
    @Override
    public AuditEvent toAuditEvent()
    {
        // The audited username comes from existingUser, not updatedUser, so a renamed user is
        // logged under the old name; existingUser must be non-null.
        return new AuditEvent(this.getUserName(), AuditEventType.UPDATE,
                this.getContextName(), existingUser.getUsername(), null, "USER");
    }
}
