/*
 * Names the two contexts a work package can have, SERVER and PORTAL, and a static initializer
 * fills a synchronized map from each constant's name to the constant when the enum loads.
 */
package com.galdalor.portal.orchestrator.domain;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum WorkPackageContextType {

    SERVER,

    PORTAL;

    private static final Map<String, WorkPackageContextType> LOOKUP_MAP = Collections
            .synchronizedMap(new HashMap<String, WorkPackageContextType>());

    static {
        for (WorkPackageContextType type : EnumSet.allOf(WorkPackageContextType.class)) {
            LOOKUP_MAP.put(type.name(), type);
        }
    }

}
