package com.galdalor.portal.orchestrator.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

public enum WorkPackageState {

    CREATING,
    PUBLISHING_TO_FIRST_LEVEL,
    PUBLISHED_TO_STAGING,
    PUBLISHING,
    PUBLISHED,
    FAILED,
    /****
     * Deprecated status; {@link #PARTIALLY_PUBLISHED} is used instead.
     */
    @Deprecated APPROVED_BUT_FAILED,
    REJECTED,
    REVOKED,
    SCHEDULED,
    PARTIALLY_PUBLISHED;

    /**
     * The group sets overlap, e.g. PUBLISHING_TO_FIRST_LEVEL is in ACTIVE, IN_PROGRESS and BUSY,
     * so a state may belong to several groups.
     */
    private static final Collection<WorkPackageState> ACTIVE;

    private static final Collection<WorkPackageState> IN_PROGRESS;

    private static final Collection<WorkPackageState> BUSY;

    private static final Collection<WorkPackageState> END_STATES;

    private static final Collection<WorkPackageState> PUBLISHED_GROUP;

    static {
        ACTIVE = Collections.unmodifiableCollection(
                EnumSet.of(CREATING, PUBLISHING_TO_FIRST_LEVEL));
        IN_PROGRESS = Collections.unmodifiableCollection(
                EnumSet.of(CREATING, PUBLISHING_TO_FIRST_LEVEL, PUBLISHING, PUBLISHED_TO_STAGING, SCHEDULED));
        BUSY = Collections.unmodifiableCollection(
                EnumSet.of(PUBLISHING, PUBLISHING_TO_FIRST_LEVEL, PUBLISHED_TO_STAGING, SCHEDULED));
        // REJECTED, REVOKED and FAILED count as end states alongside the published ones, while
        // PUBLISHED_TO_STAGING does not.
        END_STATES = Collections.unmodifiableCollection(
                EnumSet.of(PUBLISHED, FAILED, REJECTED, REVOKED, PARTIALLY_PUBLISHED));
        PUBLISHED_GROUP = Collections.unmodifiableCollection(
                EnumSet.of(PUBLISHED, PARTIALLY_PUBLISHED, PUBLISHED_TO_STAGING));
    }

    /**
     * These are the states that mark a workpackage as waiting and in progress.
     */
    public static Collection<WorkPackageState> inProgress() {
        return IN_PROGRESS;
    }

    /**
     * These are the states that mark a workpackage as waiting and active.
     */
    public static Collection<WorkPackageState> active() {
        return ACTIVE;
    }

    /**
     * These are the states that mark a workpackage as busy.
     */
    public static Collection<WorkPackageState> busy() {
        return BUSY;
    }

    /**
     * The end states where no more updates and processing for the workpackage will occur.
     */
    public static Collection<WorkPackageState> completed() {
        return END_STATES;
    }

    /**
     * The states that represent every workpackage published to at least one target:
     * PUBLISHED, PARTIALLY_PUBLISHED and PUBLISHED_TO_STAGING.
     */
    public static Collection<WorkPackageState> published() {
        return PUBLISHED_GROUP;
    }
}
