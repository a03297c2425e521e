package com.galdalor.portal.targeting.connectorframework.content.registry;

import com.galdalor.portal.foundation.rulesengine.jaxb.context.Targeting;

import java.util.Map;

public interface ContextCollectorRegistry {

    /**
     * A collector whose context id is already registered is skipped, not replaced.
     */
    void register(final IContextCollector contextCollector);

    /**
     * @param portletId
     *            (Optional! can be null) the caller portlet to be targeted
     * @param runtimeParameters
     *            the desired set of parameters (used to filter possible contexts)
     * @return the full targeting descriptor document
     */
    Targeting describeAll(String portletId, Map<String, String> runtimeParameters);
}
