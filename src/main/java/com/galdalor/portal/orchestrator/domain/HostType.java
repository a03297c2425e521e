/*
 * Enumerates the kinds of orchestrated host: PORTAL_SERVER, CONTENT_SERVICES and ORCHESTRATOR.
 */
package com.galdalor.portal.orchestrator.domain;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This enum defines the known type of orchestrated servers.
 * 
 */
public enum HostType {

    PORTAL_SERVER, CONTENT_SERVICES, ORCHESTRATOR;

    /**
     * Filled once by the static block below, with each constant keyed by its name.
     */
    private static final Map<String, HostType> LOOKUPMAP = Collections
            .synchronizedMap(new HashMap<String, HostType>());
    
    static {
        for (HostType type : EnumSet.allOf(HostType.class)) {
            LOOKUPMAP.put(type.name(), type);
        }
    }

    public String getHostTypeName() {
        return name();
    }
}
