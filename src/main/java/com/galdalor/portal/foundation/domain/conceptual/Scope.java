/*
 * Enumerates the three levels at which a resource lives, server, portal and user, each carrying a
 * human-readable description. A static map keyed by constant name backs case-insensitive lookup
 * from a string.
 */
package com.galdalor.portal.foundation.domain.conceptual;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The scope of a resource (active items in the portal)
 */
public enum Scope {
    SERVER("Server scope is concerned with items which are only available on server level. "
            + "They are not assigned to a portal"), PORTAL(
            "Portal scope is concerned with items which are only available to 1 and only 1 portal."), USER(
            "User scope is concerned with user specific items in the context of a single portal.");
    private String description;

    /**
     * Filled once in the static block with each constant under its name, such as "PORTAL".
     */
    private static final Map<String, Scope> LOOKUP_MAP;

    static {
        LOOKUP_MAP = new HashMap<String, Scope>();
        for (Scope scope : EnumSet.allOf(Scope.class)) {
            LOOKUP_MAP.put(scope.name(), scope);
        }
    }

    private Scope(String pDescription) {
        this.description = pDescription;
    }

    public String getDescription() {
        return this.description;
    }

    public String getScopeName() {
        return this.name();
    }

    /**
     * Instance method, so it must be called on some Scope constant; "portal" is uppercased to
     * "PORTAL" and found, while null or an unknown name returns null.
     */
    public Scope fromString(String pScopeStr) {
        return LOOKUP_MAP.get(StringUtils.upperCase(pScopeStr));
    }
}
