package com.galdalor.portal.foundation.domain.auditing;

import java.util.List;

/**
 * Interface for objects that generate multiple audit events.
 */
public interface MultiAuditable {

    /**
     * Counterpart of Auditable for objects that yield several events at once.
     */
    List<AuditEvent> toAuditEvents();

}
