package com.galdalor.portal.foundation.business.events.impl.publishing;

import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

/**
 * An event indicating that a set has been 'approved'.
 */
public class PublishingApproveEvent extends PublishingEvent
{
    /**
     * Carries no uuids and an empty message, via the protected base constructor.
     */
    public PublishingApproveEvent(final ItemRefs pItemRefs, final String pUser)
    {
        super(pItemRefs, pUser);
    }
}
