/*
 * Base for orchestrator events that concern one WorkPackage: each subclass passes the package to
 * this constructor, and listeners read it back through getWorkPackage.
 */
package com.galdalor.portal.orchestrator.business.events;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;
import com.galdalor.portal.orchestrator.domain.WorkPackage;

public abstract class AbstractOrchestratorEvent extends Event {
    /**
     * Transient, so Java serialization of the event leaves this reference out.
     */
    private final transient WorkPackage workPackage;

    public AbstractOrchestratorEvent(
            final WorkPackage pWorkPackage) {
        super();

        this.workPackage = pWorkPackage;
    }

    public WorkPackage getWorkPackage() {
        return workPackage;
    }

}
