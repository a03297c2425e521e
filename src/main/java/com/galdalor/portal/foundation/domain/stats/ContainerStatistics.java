/*
 * Container counts, with the same total-versus-active pair and check as ItemStatistics.
 */
package com.galdalor.portal.foundation.domain.stats;

public class ContainerStatistics extends ItemStatistics {

    public ContainerStatistics() {
        super();
    }

    public ContainerStatistics(long total, long active) {
        super(total, active);
    }

}
