/*
 * Publishing failure event; both forms leave the message empty, and the two-argument form also
 * gets an empty UUID list from the base class.
 */
package com.galdalor.portal.foundation.business.events.impl.publishing;

import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.List;

/**
 * An event indicating that a publishing flow has failed.
 */
public class PublishingFailEvent extends PublishingEvent
{
    public PublishingFailEvent(final ItemRefs pItemRefs, final String pUser)
    {
        super(pItemRefs, pUser);
    }

    public PublishingFailEvent(final ItemRefs pItemRefs, final List<String> uuidList, final String pUser)
    {
        super(pItemRefs, uuidList, pUser);
    }
}
