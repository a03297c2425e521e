package com.galdalor.portal.orchestrator.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public enum ApprovalJobState {

    CREATED, AWAITING_APPROVAL, APPROVED, REJECTED, REVOKED;

    /**
     * Filled once in the static block; nothing here reads it.
     */
    private static final Map<String, ApprovalJobState> LOOKUPMAP = Collections
            .synchronizedMap(new HashMap<String, ApprovalJobState>());

    static {
        for (ApprovalJobState type : EnumSet.allOf(ApprovalJobState.class)) {
            LOOKUPMAP.put(type.name(), type);
        }
    }

    /**
     * If the state for an approval job matches with any of the states returned by historyStates()
     * method the job will appear in the approval history.
     * 
     * @param state
     * @return true if the state is a history state.
     */
    public static boolean isHistoryState(ApprovalJobState state) {

        // Throws NullPointerException on a null state.
        return state.equals(APPROVED) || state.equals(REVOKED) || state.equals(REJECTED);
    }

    /**
     * Returns a collection of the history {@code ApprovalJobState} values, in other words all the
     * states that would return true for isHistoryState(state).
     * 
     * @return a collection of the history {@code ApprovalJobState} values.
     */
    public static Collection<ApprovalJobState> historyStates() {
        // A fresh set each call, so callers may modify it without affecting others.
        Collection<ApprovalJobState> states = new HashSet<ApprovalJobState>();
        states.add(APPROVED);
        states.add(REVOKED);
        states.add(REJECTED);

        return states;
    }

    /**
     * Returns a collection with all possible {@code ApprovalJobState} values.
     * 
     * @return {@code ApprovalJobState} values.
     */
    public static Collection<ApprovalJobState> allStates() {
        // Builds on the history set, so it stays in step with historyStates when states change.
        Collection<ApprovalJobState> states = historyStates(); // History states
        states.add(CREATED);
        states.add(AWAITING_APPROVAL);

        return states;
    }

}
