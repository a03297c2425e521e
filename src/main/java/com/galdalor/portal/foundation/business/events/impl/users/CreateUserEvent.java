/*
 * Records a user creation within a context and maps it to a CREATE audit entry naming the acting
 * user and the new user's username.
 */
package com.galdalor.portal.foundation.business.events.impl.users;

import com.galdalor.portal.foundation.domain.auditing.AuditEvent;
import com.galdalor.portal.foundation.domain.auditing.AuditEventType;
import com.galdalor.portal.foundation.domain.model.User;

/**
 * An event indicating that a user has been created.
 */
public class CreateUserEvent extends UserEvent
{
    private final String contextName;
    private final User userToBeCreated;

    public CreateUserEvent(final String pContextName,
            final User pUserToBeCreated, final String pUserName)
    {
        super(pUserName);
        this.userToBeCreated = pUserToBeCreated;
        this.contextName = pContextName;
    }

    public String getContextName()
    {
        return contextName;
    }

    public User getUserToBeCreated()
    {
        return userToBeCreated;
    }

    /**
     * @see Auditable
     */
    @Override
    public AuditEvent toAuditEvent()
    {
        // The username is read from the user object being created, so that object must be non-null
        // when the event is audited; the acting user comes from the base class.
        return new AuditEvent(this.getUserName(), AuditEventType.CREATE,
                this.getContextName(), userToBeCreated.getUsername(), null,
                "USER");
    }
}
