/*
 * Declares this module's error log events as constants. Each carries an id, a message template
 * whose {} placeholders take arguments, and a suggested action. Every constant reports ERROR
 * level.
 */
package com.galdalor.portal.contentservices.commons.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;

/**
 * Log event declarations for this module.
 */
public interface LogEvents {

    public static enum ERROR implements ErrorLogEvent {

        /**
         * Ids run from "1" to "8" with no repeats, so a new constant keeps ids unique only by
         * taking an unused number.
         */
        OBJECT_DATA_FILENAME_ERROR("1", "file name for object can't be resolved",
            "Verify if objectId is null."), OBJECT_DATA_FS_FOLDER_NAME("2",
            "Folder name for objectId [{}] can't be resolved ",
            "Check object's 'creation date' property value"), NAMED_REPOSITORY_NOT_FOUND("3",
            "Repository name {} was no found",
            "Check the service call chain to determine why a wrong ID was requested"), IMPORT_BUNDLE_IO_EXCEPTION(
            "4", "IO exception while bundle import: {}", "Check the logs"), REPOSITORY_IS_MISSING("5",
            "Can't find a repository with id = {}", "Check the logs"), CS_CONFIGURATION_EXCEPTION("6",
            "Content services configuration exception, {}", "Check the logs"), IMPORT_REPOSITORY_WITH_CONTENT_IO_EXCEPTION(
            "7", "IO exception while repository with content import: {}",
            "Check the logs"), RENDITION_CREATION_FAILED("8",
            "Could not write to outputStream to create structured content rendition. Message: {}",
            "Check the Message");

        private final String id;
        private final String message;
        private final String action;

        private ERROR(final String id, final String message, final String action) {
            // The suffix is appended once, here, so RENDITION_CREATION_FAILED's "8" is reported by
            // getId as "8CMM".
            this.id = id + "CMM";
            this.message = message;
            this.action = action;
        }

        public String getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }

        public String getAction() {
            return action;
        }

        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }
    }
}
