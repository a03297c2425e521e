package com.galdalor.portal.manager.business.pmlogging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Portal Manager logging events.
 */
public class LogEvents {
    /**
     * Appended to every event id below, so "101" becomes "101PMB"; ids must stay unique across
     * both enums sharing this suffix.
     */
    private static final String SUFFIX = "PMB";

    /**
     * WARN events from portal manager marked with PMB
     */
    public enum WARN implements WarnLogEvent {
        /**
         * Uploaded icon file could not be found
         */
        UPLOADED_ICON_NOT_FOUND("101", "Uploaded icon file was not found at [{}]",
            "Copying an uploaded item icon failed. Check the specified file location, retry the command."),
         /**
          * Was not able to delete old item icon resource
          */
         ERROR_DELETE_OLD_ICON("102", "Error deleting old item icon resource at {}",
                 "Check relative path, manually delete the resource there if required.");

        private String id;
        private String message;
        private String action;
        /**
         * Fixed per enum, so every WARN constant reports WARN regardless of its id.
         */
        private final ILogEvent.LogLevel level = ILogEvent.LogLevel.WARN;

        private WARN(String id, String message, String action) {
            // The stored id is always number plus suffix; callers never see the bare number.
            this.id = id + SUFFIX;
            this.message = message;
            this.action = action;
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
            return this.level;
        }
    }

    /**
     * ERROR events from portal manager marked with PMB
     */
    public enum ERROR implements ErrorLogEvent {
        /**
         * The configured host url is invalid.
         */
        INVALID_CONTENT_HOST_URL("1", "The destination url {} for foundation.content.proxy.destination is not valid. Reason: {}",
                "Please fix the value for foundation.content.proxy.destination"),
        /**
         * There was an error retrieving the upload file from the request
         */
        FILE_UPLOAD_ERROR("2", "Error uploading file '{}': {}", "Check the log to determine root cause of the upload error"),

        /**
         * Could not create directory under system tmp dir.
         */
        UPLOAD_DIR_CREATE_ERROR("3", "Error creating directory {} in system temp dir", "Check permissions on system temp directory."),

        /**
         * Message takes two placeholders, item name then context, so callers must pass parameters
         * in that order.
         */
        UPDATE_ITEM_NOT_FOUND("4", "Item update error: item '{}' not found in context '{}'", "Check the database data, verify incoming request for correctness.");

        private String id;
        private String message;
        private String action;
        /**
         * Fixed per enum, so every ERROR constant reports ERROR.
         */
        private final ILogEvent.LogLevel level = ILogEvent.LogLevel.ERROR;

        private ERROR(String id, String message, String action) {
            // Ids here are "1PMB" to "4PMB", without the zero padding used by the UTI events.
            this.id = id + SUFFIX;
            this.message = message;
            this.action = action;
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
            return this.level;
        }
    }
}
