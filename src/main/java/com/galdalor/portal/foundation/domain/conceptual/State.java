/*
 * Enumerates the lifecycle states of a resource, each bound to the Scope at which it applies and
 * carrying a description. A static map built from the constant names backs case-insensitive lookup
 * through fromString, and getScope links a state to its level, for example INSTANTIATED to PORTAL.
 */
package com.galdalor.portal.foundation.domain.conceptual;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The state of a resource (active items in the portal)
 */
public enum State {
    /**
     * Each constant fixes its scope at declaration: DEPLOYED is SERVER, ASSIGNED and INSTANTIATED
     * are PORTAL, PERSONALIZED and DEFINED are USER.
     */
    DEPLOYED(Scope.SERVER,
            "When the Item is deployed in the portal, it is a definition."
                    + " By assigning it to a specific portal, it can be used on a portal page."), ASSIGNED(
            Scope.PORTAL,
            "After the admin has assigned the item to a portal, it is in the state 'assigned' "
                    + "which means it can now be used by portal managers or users"), INSTANTIATED(Scope.PORTAL,
            "When the manager uses the 'assigned' definition item, it becomes instantiated (instance)."), PERSONALIZED(
            Scope.USER,
            "A user can personalize an 'assigned' definition (dragging it on his own creations making an "
                    + "instance) or an 'instantiated' (customizing an existing instance) item making it personalized"),
    DEFINED(Scope.USER, "A user can personalize a definition that is 'assigned'.");

    private Scope scope;

    private String description;

    private static final Map<String, State> LOOKUP_MAP;

    static {
        // Keyed by getStateName, which is the constant name, so keys are uppercase like
        // "ASSIGNED".
        LOOKUP_MAP = new HashMap<String, State>();
        for (State state : EnumSet.allOf(State.class)) {
            LOOKUP_MAP.put(state.getStateName(), state);
        }
    }

    private State(Scope pScope, String pDescription) {
        this.scope = pScope;
        this.description = pDescription;
    }

    public String getStateName() {
        return this.name();
    }

    /**
     * Uppercases the input before lookup, so "assigned" gives ASSIGNED; null stays null after
     * upperCase and, like an unknown name, yields null rather than throwing.
     */
    public static State fromString(String pStateName) {
        return LOOKUP_MAP.get(StringUtils.upperCase(pStateName));
    }

    /**
     * Returns the scope of this state.
     *
     * @return the scope
     */
    public Scope getScope() {
        return this.scope;
    }

    public String getDescription() {
        return this.description;
    }
}
