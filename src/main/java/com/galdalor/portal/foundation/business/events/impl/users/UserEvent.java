package com.galdalor.portal.foundation.business.events.impl.users;

import com.galdalor.portal.foundation.domain.auditing.Auditable;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

/**
 * An abstract event for dealing with user objects.
 */
public abstract class UserEvent extends Event implements Auditable
{
    // Information on the user making the modifications.
    private final String userName;

    /**
     * Every user event is Auditable; subclasses build the AuditEvent with this name as the actor.
     */
    public UserEvent(final String pUserName)
    {
        this.userName = pUserName;
    }

    public String getUserName()
    {
        return userName;
    }
}
