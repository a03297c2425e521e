package com.galdalor.portal.commons.api.content.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Logging messages.
 * 
 */
public enum LogEvents implements ILogEvent {
    /**
     * The outer enum has no constants; it only holds the shared SUFFIX and message constant used
     * by the nested WARN and ERROR enums.
     */
    ;

    /**
     * The check content services message.
     */
    private static final String CHECK_CONTENT_SERVICES = "Check the content services repository or the network";

    /**
     * The log level.
     */
    private final ILogEvent.LogLevel level;

    /**
     * Suffix for the unique id.
     */
    private static final String SUFFIX = "CSA";

    /**
     * Constructor for this event.
     * 
     * @param pId the id of this event.
     * @param pMessage the message of this event.
     * @param pAction the action (if any) of this event.
     * @param pLevel the level of this event.
     */
    private LogEvents(final String pId, final String pMessage, final String pAction, final ILogEvent.LogLevel pLevel) {
        // Ids are the given number followed by "CSA", for example "107" becomes "107CSA", so
        // numbers must stay unique across WARN and ERROR.
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;
    }

    /**
     * The unique id of this event.
     */
    private final String id;

    @Override
    public String getId() {
        return id;
    }

    /**
     * The message of this event.
     */
    private final String message;

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * The action (if any) of this event.
     */
    private final String action;

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public LogEvents.LogLevel getLevel() {
        return this.level;
    }

    /**
     * Warning messages.
     * 
     */
    public static enum WARN implements WarnLogEvent {
        /**
         * No database configuration type or dialect configured.
         */
        DATABASE_CONFIGURATION_MISSING("1", "No database type or dialect specified for properties {} or {}",
                "Verify your database configuration");

        /**
         * Constructor for this event.
         * 
         * @param pId the id of this event.
         * @param pMessage the message of this event.
         * @param pAction the action (if any) to be taken (if any) by this
         *            event.
         */
        private WARN(final String pId, final String pMessage, final String pAction) {
            // Same id scheme as ERROR, for example "1" becomes "1CSA"; this must not clash with
            // any ERROR number.
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        /**
         * The unique id of this event.
         */
        private final String id;

        @Override
        public String getId() {
            return id;
        }

        /**
         * The message of this event.
         */
        private final String message;

        @Override
        public String getMessage() {
            return message;
        }

        /**
         * The action (if any) of this event.
         */
        private final String action;

        @Override
        public String getAction() {
            return action;
        }

        @Override
        public ILogEvent.LogLevel getLevel() {
            // The level is fixed per nested enum rather than stored per constant.
            return ILogEvent.LogLevel.WARN;
        } 
    }

    /**
     * Error messages.
     * 
     */
    public static enum ERROR implements ErrorLogEvent {

        /**
         * Export content from content services failed.
         */
        CONTENT_EXPORT_CS_SERVER_ERROR("100", "Export content from content services failed. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Import content to content services failed.
         */
        CONTENT_IMPORT_CS_SERVER_ERROR("101", "Import content to content services failed. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Error while versioning content paths at content services.
         */
        CONTENT_VERSION_CS_SERVER_ERROR("102", "Error while versioning {} contentpaths. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Error while locking a content path in content services.
         */
        CONTENT_LOCK_CS_SERVER_ERROR("103", "Locking content in content services failed. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Error while unlocking a content path in content services.
         */
        CONTENT_UNLOCK_CS_SERVER_ERROR("104", "Unlocking content in content services failed. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Error while reverting content paths at content services.
         */
        CONTENT_REVERT_CS_SERVER_ERROR("105", "Error while reverting {} content items. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Error while unlocking and storing a published content path in content
         * services.
         */
        CONTENT_UNLOCK_PUBLISHED_CS_SERVER_ERROR("106",
                "Unlocking published content in content services failed. Message: {}", CHECK_CONTENT_SERVICES),

        /**
         * Cannot create a repository.
         */
        REPOSITORY_CREATION_FAILED("107", "Creating repository {} failed at url {}. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Cannot delete a repository.
         */
        REPOSITORY_DELETION_FAILED("108", "Deleting repository {} failed at url {}. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Export repository from content services failed.
         */
        CONTENT_EXPORT_CS_REPOSITORY_SERVER_ERROR("109",
                "Export repository from content services failed. Message: {}", CHECK_CONTENT_SERVICES),

        /**
         * Import repository to content services failed.
         */
        CONTENT_IMPORT_CS_REPOSITORY_SERVER_ERROR("110",
                "Import repository to content services failed. Message: {}", CHECK_CONTENT_SERVICES),

        /**
         * Import content to content services failed.
         */
        CONTENT_IMPORT_CS_ERROR("111", "Import content to content services failed. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Cannot copy a repository.
         */
        COPYING_REPOSITORY_FAILED("112", "Copying repository {} failed at url {}. Message: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Cannot fetch the statistics of content services.
         */
        FETCHING_CONTENT_STATISTICS_FAILED("113", "Fetching the statistics of content services failed",
                CHECK_CONTENT_SERVICES),

        /**
         * Cannot clear the caches of content services.
         */
        CLEARING_CONTENT_CACHES_FAILED("114", "Clearing the caches of content services failed",
                CHECK_CONTENT_SERVICES);

        /**
         * Constructor for this event.
         * 
         * @param pId the id of this event.
         * @param pMessage the message of this event.
         * @param pAction the action (if any) to be taken (if any) by this
         *            event.
         */
        private ERROR(final String pId, final String pMessage, final String pAction) {
            // Each message's {} placeholders are filled by callers in order, so changing a message
            // means updating every logging call for that event.
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        /**
         * The unique id of this event.
         */
        private final String id;

        @Override
        public String getId() {
            return id;
        }

        /**
         * The message of this event.
         */
        private final String message;

        @Override
        public String getMessage() {
            return message;
        }

        /**
         * The action (if any) of this event.
         */
        private final String action;

        @Override
        public String getAction() {
            return action;
        }

        @Override
        public ILogEvent.LogLevel getLevel() {
            // Always ERROR, whatever the constant, so moving a constant between enums changes its
            // level.
            return ILogEvent.LogLevel.ERROR;
        }        
    }
}
