package com.galdalor.portal.foundation.business.events.impl.publishing;

import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

/**
 * An event indicating that a set has been created.
 */

public class PublishingCreateSetEvent extends PublishingEvent
{
    /**
     * Carries no uuids and an empty message, via the protected base constructor.
     */
    public PublishingCreateSetEvent(final ItemRefs pItemRefs, final String pUser)
    {
        super(pItemRefs, pUser);
    }
}
