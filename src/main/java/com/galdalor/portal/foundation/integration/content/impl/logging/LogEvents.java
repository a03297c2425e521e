/*
 * Catalogue of the content proxy's log events. Each constant of the nested WARN and ERROR enums
 * pairs an id with a message and a suggested action, and reports a fixed level through the
 * WarnLogEvent or ErrorLogEvent interface it implements. The outer enum holds the message and
 * action texts both nested enums share, and the suffix added to every id.
 */
package com.galdalor.portal.foundation.integration.content.impl.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public enum LogEvents {

    /**
     * The outer enum declares no constants, so no instance of it ever exists. The actual log
     * events are the constants of the nested WARN and ERROR enums.
     */
    ;

    private static final String CHECK_CONTENT_SERVICES = "Check the content services repository or the network";
    private static final String CONTENT_PROXY_DISABLED = "Content proxy is disabled, no destination, username or password set";
    private static final String CHECK_CONTENT_PROXY_SETTINGS = "Please check the content proxy configuration";
    private static final String CREDENTIALS_INCORRECT = "Content proxy username or password incorrect";

    private String id;
    private String message;
    private String action;
    private ILogEvent.LogLevel level;

    /**
     * Appended to each numeric id by all three constructors, so "1" becomes "1CPX" and "500"
     * becomes "500CPX". An enum constructor may read a static field of its enum only when it is a
     * compile-time constant like this one.
     */
    private static final String SUFFIX = "CPX";

    LogEvents(final String pId, final String pMessage, final String pAction, final ILogEvent.LogLevel pLevel) {
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;
    }

    public String getId() {
        return this.id;
    }

    public String getMessage() {
        return this.message;
    }

    public String getAction() {
        return this.action;
    }

    public ILogEvent.LogLevel getLevel() {
        return level;
    }

    /**
     * Warnings for requests made while the proxy has no destination, username or password. Ids 500
     * to 502 separate GET, PUT/POST and DELETE. The level is always WARN, since the constructor
     * takes no level.
     */
    public enum WARN implements WarnLogEvent {
        GET_CONTENT_PROXY_DISABLED("500", CONTENT_PROXY_DISABLED, CHECK_CONTENT_PROXY_SETTINGS),
        PUT_POST_CONTENT_PROXY_DISABLED("501", CONTENT_PROXY_DISABLED, CHECK_CONTENT_PROXY_SETTINGS),
        DELETE_CONTENT_PROXY_DISABLED("502", CONTENT_PROXY_DISABLED, CHECK_CONTENT_PROXY_SETTINGS);

        private final String id;
        private final String message;
        private final String action;

        WARN(final String pId, final String pMessage, final String pAction) {
            this.id = pId + LogEvents.SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        public String getId() {
            return this.id;
        }

        public String getMessage() {
            return this.message;
        }

        public String getAction() {
            return this.action;
        }

        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.WARN;
        }

    }

    /**
     * Failures of proxied requests. Ids 1 to 3 carry a {} slot for the failure message. Ids 4 to 6
     * repeat the credential error once per request kind. Id 7 covers a delete refused because the
     * object is still used.
     */
    public enum ERROR implements ErrorLogEvent {
        CONTENT_PROXY_GET("1", "Error executing get from content proxy. Message: {}", CHECK_CONTENT_SERVICES),
        CONTENT_PROXY_PUT_POST("2", "Could not execute post or put for content proxy. Message: {}", CHECK_CONTENT_SERVICES),
        CONTENT_PROXY_DELETE("3", "Could not delete from content proxy. Message: {}", CHECK_CONTENT_SERVICES),
        GET_CONTENT_PROXY_CREDENTIALS("4",CREDENTIALS_INCORRECT, CHECK_CONTENT_PROXY_SETTINGS),
        PUT_POST_CONTENT_PROXY_CREDENTIALS("5",CREDENTIALS_INCORRECT, CHECK_CONTENT_PROXY_SETTINGS),
        DELETE_CONTENT_PROXY_CREDENTIALS("6",CREDENTIALS_INCORRECT, CHECK_CONTENT_PROXY_SETTINGS),
        DELETING_OBJECT_FAILED_OBJECT_IS_USED("7","Deleting object failed, object is used", "Please check the logs");

        private final String id;
        private final String message;
        private final String action;

        ERROR(final String pId, final String pMessage, final String pAction) {
            this.id = pId + LogEvents.SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        public String getId() {
            return this.id;
        }

        public String getMessage() {
            return this.message;
        }

        public String getAction() {
            return this.action;
        }

        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }

    }

}
