/*
 * Widget counts, with the same total-versus-active pair and check as ItemStatistics.
 */
package com.galdalor.portal.foundation.domain.stats;

public class WidgetStatistics extends ItemStatistics {

    public WidgetStatistics() {
        super();
    }

    public WidgetStatistics(long total, long active) {
        super(total, active);
    }

}
