/*
 * Records a pending user deletion within a context, holding both the requested username and the
 * existing user object, and maps it to a DELETE audit entry.
 */
package com.galdalor.portal.foundation.business.events.impl.users;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.model.User;

/**
 * An event indicating that a user will be deleted.
 */
public class DeleteUserEvent extends UserEvent
{
    private final String contextName;
    private final String userNameToBeDeleted;
    /**
     * The loaded user record; it, not userNameToBeDeleted, supplies the name written to the audit
     * entry.
     */
    private final User existingUser;

    public DeleteUserEvent(final String pContextName,
            final User pExistingUser,
            final String pUserNameToBeDeleted,
            final String pUserName)
    {
        super(pUserName);
        this.contextName = pContextName;
        this.userNameToBeDeleted = pUserNameToBeDeleted;
        this.existingUser = pExistingUser;
    }

    public String getContextName()
    {
        return contextName;
    }

    public String getUserNameToBeDeleted()
    {
        return userNameToBeDeleted;
    }

    public User getExistingUser()
    {
        return existingUser;
    }

    /**
     * @see Auditable
     */
    @Override
    public AuditEvent toAuditEvent()
    {
        // Requires existingUser to be non-null; the acting user from the base class goes first,
        // followed by the context and the deleted user's username.
        return new AuditEvent(this.getUserName(), AuditEventType.DELETE,
                this.getContextName(),
                existingUser.getUsername(), null, "USER");
    }
}
