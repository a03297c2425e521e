/*
 * Gives the publishing state that follows a PublishAction; each PublishStates constant supplies
 * its own rule.
 */
package com.galdalor.portal.contentservices.model;

public interface PublishStateTransitions {

    public PublishStates nextState(PublishAction publishAction);
}
