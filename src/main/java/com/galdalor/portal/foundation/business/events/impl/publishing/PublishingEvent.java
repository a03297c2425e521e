/*
 * Carries the data shared by every publishing event: the item references, a list of UUID strings,
 * the acting user name and a message, all fixed at construction. The shorter constructors chain
 * into the full one and fill in an empty message and, for the two-argument form, a new empty list,
 * so those defaults never leave a null.
 */
package com.galdalor.portal.foundation.business.events.impl.publishing;

import com.galdalor.portal.foundation.domain.publishing.ItemRefs;
import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * A base event for a publishing flow.
 */
public class PublishingEvent extends Event
{
    private final ItemRefs itemRefs;

    private final List<String> uuidList;

    private final String user;

    private final String message;

    public PublishingEvent(final ItemRefs itemRefs, final List<String> uuidList, final String user, final String message)
    {
        super();
        this.itemRefs = itemRefs;
        // The list is kept as passed, so getUuidList hands back the caller's own list.
        this.uuidList = uuidList;
        this.user = user;
        this.message = message;
    }

    public PublishingEvent(final ItemRefs pItemRefs, final List<String> puuidList, final String pUser)
    {
        this(pItemRefs, puuidList, pUser, "");
    }

    protected PublishingEvent(final ItemRefs pItemRefs, final String pUser)
    {
        this(pItemRefs, new ArrayList<String>(0), pUser, "");
    }

    public ItemRefs getItemRefs()
    {
        return itemRefs;
    }

    public List<String> getUuidList()
    {
        return uuidList;
    }

    public String getUser()
    {
        return user;
    }

    public String getMessage()
    {
        return message;
    }
}
