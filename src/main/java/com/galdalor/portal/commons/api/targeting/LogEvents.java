package com.galdalor.portal.commons.api.targeting;

import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Warning-level log events for tag tracking; each constant carries an id, a message template with
 * one placeholder, and an administrator action.
 */
public enum LogEvents implements WarnLogEvent {
    UNSUPPORTED_LOCALE("1", "Couldn't process the tracking cookie due to unsupported locale or encoding: {}",
            "Please contact your administrator"),
    TRACKING_GENERIC_ERROR("2", "Couldn't retrieve the tag counts for the user: {}",
            "Verify your tag tracking configuration");

    private final String id;
    private final String message;
    private final String action;

    /**
     * @param pId      the log-id represents the unique id of the problem
     * @param pMessage a description of the problem
     * @param pAction  the recommendation of the action that system administrator should take to solve the problem
     */
    LogEvents(String pId, String pMessage, String pAction) {
        // The suffix makes ids unique across modules, so UNSUPPORTED_LOCALE gets id "1TGA".
        this.id = pId + "TGA";
        this.message = pMessage;
        this.action = pAction;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public LogLevel getLevel() {
        return ILogEvent.LogLevel.WARN;
    }

}
