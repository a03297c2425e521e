package com.galdalor.portal.orchestrator.business.events;

import com.galdalor.portal.orchestrator.domain.WorkPackage;

/**
 * Event indicating that a work package has been published to a target.
 *
 */
public class PackagePublishedToTargetEvent
        extends AbstractOrchestratorEvent {

    private static final long serialVersionUID = -23329891740493373L;

    /**
     * Adds no fields; only the work package is carried, and serialization drops it.
     */
    public PackagePublishedToTargetEvent(
            final WorkPackage workPackage) {
        super(workPackage);
    }
}
