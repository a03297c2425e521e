package com.galdalor.portal.foundation.business.events.impl.publishing;

import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.ArrayList;

/**
 * An event indicating that a set has been rejected.
 */
public class PublishingRejectEvent extends PublishingEvent
{
    public PublishingRejectEvent(final ItemRefs pItemRefs, final String pUser, final String message)
    {
        // Same as the protected base constructor but keeps the rejection message.
        super(pItemRefs, new ArrayList<String>(0), pUser, message);
    }
}
