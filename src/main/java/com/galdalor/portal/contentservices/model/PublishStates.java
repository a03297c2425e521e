/*
 * Holds the publishing state machine: each constant maps a PublishAction to its next state, and
 * any action a state does not handle leaves that state unchanged.
 */
package com.galdalor.portal.contentservices.model;

public enum PublishStates implements PublishStateTransitions {
    UNPUBLISHED {
        @Override
        public PublishStates nextState(PublishAction publishAction) {
            // Only PUBLISH_TO_LIVE changes an unpublished item; MODIFY and UNPUBLISH keep it
            // UNPUBLISHED.
            switch (publishAction) {
                case PUBLISH_TO_LIVE:
                    return PUBLISHED;

                default:
                    return UNPUBLISHED;
            }
        }
    },
    PUBLISHED {
        @Override
        public PublishStates nextState(PublishAction publishAction) {
            // Publishing an already published item keeps it PUBLISHED; a null action throws
            // NullPointerException from this switch, as it does in the other constants.
            switch (publishAction) {
                case MODIFY:
                    return HAS_MODIFICATIONS;
                case UNPUBLISH:
                    return UNPUBLISHED;
                default:
                    return PUBLISHED;
            }
        }
    },
    HAS_MODIFICATIONS {
        @Override
        public PublishStates nextState(PublishAction publishAction) {
            switch (publishAction) {
                case PUBLISH_TO_LIVE:
                    return PUBLISHED;
                case UNPUBLISH:
                    return UNPUBLISHED;
                default:
                    return HAS_MODIFICATIONS;
            }
        }
    }
}
