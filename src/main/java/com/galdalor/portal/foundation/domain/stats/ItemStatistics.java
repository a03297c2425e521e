/*
 * Immutable total and active counts shared by the widget and container statistics; the no-argument
 * constructor gives zero and zero.
 */
package com.galdalor.portal.foundation.domain.stats;

import javax.xml.bind.annotation.XmlElement;

public abstract class ItemStatistics {

    /**
     * Total number of items.
     */
    @XmlElement
    private final long total;

    /**
     * Total number of active (in use) items.
     */
    @XmlElement
    private final long active;


    public ItemStatistics() {
        this(0L, 0L);
    }

    public ItemStatistics(long pTotal, long pActive) {
        // Only active above total is refused: (3, 5) throws, while (5, 3) and (3, 3) pass.
        // Negative counts are not checked.
        if (pTotal < pActive)
            throw new IllegalStateException("Cannot be more active items than total items for a portal");
        total = pTotal;
        active = pActive;
    }

    public long getTotal() {
        return total;
    }

    public long getActive() {
        return active;
    }
}
