package com.galdalor.portal.contentservices.trade.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;

/**
 * Contains the error log events for this module.
 */
public interface LogEvents {

    /**
     * Each constant carries its id, a message template whose {} placeholders are filled in order
     * by the logger's arguments, and an action for the operator.
     */
    enum ERROR implements ErrorLogEvent {
        /**
         * Parent missing. ZIP file structure may be out of order.
         */
        PARENT_FOLDER_MISSING("1", "Parent folder {} missing when creating {}",
            "ZIP file structure may be out of order. Recreate and upload."),

        /**
         * The type is not an accepted CMIS type
         */
        INCORRECT_CMIS_TYPE("2", "{} is not an accepted CMIS type",
                "Check bundle's type definition value"),
                
        /**
         * The bundle is not in the allowed folder
         */
        INCORRECT_BUNDLE_FOLDER("3",
            "Incorrect path {}! Bundles can only be created in {}",
            "Check path property for bundle's parent folder"),
            
        /**
         * The object is not a bb:resourcebundlerequest
         */
        NOT_A_RESOURCEBUNDLEREQUEST("4",
                "{} is not a resource bundle requests!",
                "Check bundle's type definition value"),
                
        /**
         * The resource bundle is not in the allowed folder
         */
        INCORRECT_BUNDLEREQUEST_FOLDER("5",
                "Incorrect path {}! Resource bundles can only be created in {}",
                "Check path property for resource bundle's parent folder"),
                
        /**
         * A document with the given path could not be found.
         */
        GETTING_DOCUMENT_BY_PATH_NOT_FOUND("6",
            "Document with path = {} was not found",
            "Check logs."),
            
        /**
         * A document with the given property value could not be found.
         */
        GETTING_DOCUMENT_BY_PROPERTY_NOT_FOUND("7",
            "Document with property = {} was not found",
            "Check logs."),
        /**
         * Raised when the request XML cannot be read as a resource bundle request, including a
         * failure to open the stream reader.
         */
        CREATE_RENDITIONS_PARSING_EXCEPTION("8",
            "Parsing exception while creating renditions: {}", "Check logs."),
        /**
         * Raised when writing the ZIP or copying a document's content stream fails.
         */
        CREATE_RENDITIONS_IO_EXCEPTION("9",
            "IO exception while creating renditions: {}",
            "Check logs."),
        /**
         * Logged just before updates are rejected, since a bundle rendition is only built on
         * create.
         */
        UPDATE_RENDITIONS_NOT_SUPPORTED("10",
            "Update of bb:resourcebundlerequest renditions is not supported",
            "Check logs."), 
        INVALID_FILE("11",
                "File cmis: {} is invalid, due to error: {}",
                "Check file.");

        /**
         * Suffixed id, not the bare number passed to the constructor.
         */
        private final String id;
        private final String message;
        private final String action;

        ERROR(final String id, final String message, final String action) {
            // Every id gets the TRD suffix, so "8" becomes "8TRD"; ids stay unique only while the
            // numeric prefixes are distinct.
            this.id = id + "TRD";
            this.message = message;
            this.action = action;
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

        /**
         * All events in this enum log at error level regardless of wording.
         */
        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }
    }

}
