/*
 * Defines the rendition module's error log events, each with an id, a message and a suggested
 * action, all reported at ERROR level.
 */
package com.galdalor.portal.contentservices.rendition.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;

/**
 * Log events of the rendition module
 */
public interface LogEvents {

    /**
     * Error codes and messages logged by the rendition module.
     *
     */
    enum ERROR implements ErrorLogEvent {
        CREATE_RENDITION_ERROR("1", "Can't create renditions", "Verify that images are valid and in one of supported formats: png, jpeg, bmp or gif."),
        FILE_FORMAT_DETECTION_ERROR("2", "Can't get file format name", "Verify that file is an image and in one of supported formats: png, jpeg, bmp or gif."),
        /**
         * Only COPY_STREAM_EXCEPTION's message holds a {} placeholder; the other two messages are
         * fixed text.
         */
        COPY_STREAM_EXCEPTION("3", "Could not copy inputStream. Message: {}", "Check the error message"),
        ;

        private final String id;
        private final String message;
        private final String action;

        /**
         * The constructor appends "RND" to the given id, so "1" becomes "1RND", and getId returns
         * that suffixed form.
         */
        ERROR(String id, String message, String action) {
            this.id = id+"RND";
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

        /**
         * The level is not stored per constant, so every constant reports ERROR.
         */
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }
    }

}
