/*
 * Implemented by objects that can describe themselves as one audit event.
 */
package com.galdalor.portal.foundation.domain.auditing;

public interface Auditable {

    AuditEvent toAuditEvent();

}
