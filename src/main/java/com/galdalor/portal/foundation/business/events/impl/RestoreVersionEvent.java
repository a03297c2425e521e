/*
 * Carries the link UUID of a restored version and the name of the user who restored it; both are
 * set once in the constructor and only read afterwards.
 */
package com.galdalor.portal.foundation.business.events.impl;

import com.galdalor.portal.foundation.extensionapi.event.domain.Event;

public class RestoreVersionEvent extends Event {

    private static final long serialVersionUID = 8606799099310342697L;

    private final String linkUUID;

    private final String userName;

    public RestoreVersionEvent(String pLinkUUID, String pUserName) {
        linkUUID = pLinkUUID;
        userName = pUserName;
    }

    public String getUserName() {
        return userName;
    }

    public String getLinkUUID() {
        return linkUUID;
    }

}
