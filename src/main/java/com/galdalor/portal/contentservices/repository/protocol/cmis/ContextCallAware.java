/*
 * Contract for services that take the per-request CMIS call context and hand it back.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis;

import org.apache.chemistry.opencmis.commons.server.CallContext;

public interface ContextCallAware {
    void setCallContext(CallContext callContext);
    CallContext getCallContext();
}
