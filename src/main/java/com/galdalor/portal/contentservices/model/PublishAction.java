package com.galdalor.portal.contentservices.model;

/**
 * Available Actions that affect the Publishing states
 */
public enum PublishAction {
    PUBLISH_TO_LIVE,
    MODIFY,
    UNPUBLISH;
}
