/*
 * Shared base for events that change a user's group membership, holding the context, the affected
 * user and the groups involved next to the acting user name kept by UserEvent. Subclasses supply
 * the audit mapping.
 */
package com.galdalor.portal.foundation.business.events.impl.users;

import com.galdalor.portal.foundation.domain.model.Groups;
import com.galdalor.portal.foundation.domain.model.User;

/**
 * Group user event abstract class.
 */
public abstract class GroupUserEvent extends UserEvent
{
    private final String contextName;
    private final User user;
    /**
     * The groups being added or removed, depending on the subclass.
     */
    private final Groups groups;

    public GroupUserEvent(final String pContextName, final String pUserName,
            final User pUser, final Groups pGroups)
    {
        super(pUserName);
        contextName = pContextName;
        user = pUser;
        groups = pGroups;
    }

    public String getContextName()
    {
        return contextName;
    }

    public User getUser()
    {
        return user;
    }

    public Groups getGroups()
    {
        return groups;
    }

}
