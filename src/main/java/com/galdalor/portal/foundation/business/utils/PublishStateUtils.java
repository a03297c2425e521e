package com.galdalor.portal.foundation.business.utils;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PublicationStatus;
import com.galdalor.portal.foundation.domain.conceptual.PublishState;

/**
 * Determines the publish state of an item from its publication status and timestamps.
 */
public final class PublishStateUtils {

    private PublishStateUtils() {
    }

    /**
     * Determines the publish state of the given item.
     *
     * @param item
     *            An Item on which to determine the publish state.
     * @return A {@link PublishState} with possible values of: {@link PublishState#NOT_PUBLISHED} representing that the
     *         item has never been published; {@link PublishState#PUBLISHED} representing that the item has been
     *         published; {@link PublishState#HAS_MODIFICATIONS} representing that the item has been published and has
     *         new modifications; {@link PublishState#UNPUBLISHED} representing that the item has been unpublished.
     */
    public static PublishState determinePublishState(final Item item) {
        PublishState publishState = null;
        // The NOT_PUBLISHED and UNPUBLISHED statuses win before any timestamp is compared.
        if (item.getPublicationStatus() == PublicationStatus.NOT_PUBLISHED) {
            publishState = PublishState.NOT_PUBLISHED;
        } else if (item.getPublicationStatus() == PublicationStatus.UNPUBLISHED) {
            publishState = PublishState.UNPUBLISHED;
        } else if (item.getLastPublicationTimestamp() != null &&
                item.getLastModifiedTimestamp().compareTo(item.getLastPublicationTimestamp()) > 0) {
            publishState = PublishState.HAS_MODIFICATIONS;
        }

        // PUBLISHED is given only when no earlier branch matched, so a modified published item
        // stays HAS_MODIFICATIONS.
        if (publishState == null && item.getPublicationStatus() == PublicationStatus.PUBLISHED) {
            publishState = PublishState.PUBLISHED;
        }

        // Any other status combination falls through here, for example a non-PUBLISHED status
        // without newer modifications.
        if (publishState == null) {
            throw new IllegalStateException("Item publish state could not be determined! Item name: " + item.getName());
        }
        return publishState;
    }
}
