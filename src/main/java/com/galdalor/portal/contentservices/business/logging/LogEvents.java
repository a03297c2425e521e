/*
 * Catalogs the content-services log events as two enums, WARN and ERROR, each constant pairing a
 * numeric code with a message template and a suggested remedy. Both enums are built the same way:
 * the constructor appends SUFFIX to the code, so the getters return ready ids such as "101CSX",
 * while message and action are kept exactly as given. Each enum implements one of the commons
 * logging interfaces, WarnLogEvent or ErrorLogEvent, through the same four getters.
 */
package com.galdalor.portal.contentservices.business.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public interface LogEvents {

    /**
     * Appended to every numeric code by both enum constructors, so every id from this file ends in
     * CSX; the WARN codes (101 to 110) and ERROR codes (2 to 30) do not overlap, so each suffixed
     * id names exactly one event.
     */
    public static final String SUFFIX = "CSX";
    /**
     * Shared remedy text, reused by CACHE_NOT_FOUND, ABSTRACT_CONTROLLER_EXCEPTION_ERROR and
     * UNEXPECTED_EXCEPTION so the wording stays identical across them.
     */
    public static final String CHECK_LOG = "Check Log";
    /**
     * Shared remedy for the repository-missing events with codes 12, 13, 25, 26, 28 and 29.
     */
    public static final String MAKE_SURE_THE_REPOSITORY_EXISTS = "Make sure the repository exists";

    /**
     * Warning-class events, codes 101 to 110; each constant takes code, message template and
     * action in that order, and the number of {} markers in a template shows how many values its
     * message expects.
     */
    enum WARN implements WarnLogEvent {
        /**
         * Three markers here: the object, the expected amount and the amount actually sent.
         */
        PARTIAL_CONTENT_STREAM("101",
                "Partial content stream was sent for object {}: expected {} but sent {}",
                "Verify your connectivity to the end user network and that you have enough free memory"),
        /**
         * Two markers: the configured location and the location it falls back to.
         */
        EXPORTLOCATION_UNDEFINED("102",
                "Export location not configured or location not found ({}), defaulting to {}",
                "Verify that contentservices.exportlocation is correctly configured and that the path exists"),
        BUNDLE_FORMAT_FILE_NOT_FOUND("103",
                "Could not determine bundle format. Bundle format file not found {}.",
                "Validate that the bundle you are trying to import is compatible with the current version of content services."),
        /**
         * Two markers: the bundle file and the I/O exception's message.
         */
        COULD_NOT_READ_BUNDLE_FORMAT_FILE("104",
                "An io exception occured while trying to import the bundle file {}. Message {}",
                "Please check the file system"),
        INCOMPATIBLE_BUNDLE_VERSION("105",
                "The bundle format {} is not compatible with the current version of content services",
                "Please create a new export bundle from a content services application which is compatible with the bundle format"),
        REMOVE_FILE_IMPORT("106",
                "Can not remove file during import {}",
                "Remove file manually"),
        REMOVE_FILE_EXPORT("107",
                "Can not remove file during export {}",
                "Remove file manually"),
        IMPORT_LOCATION_UNDEFINED("108",
                "Import location not configured or location not found ({}), defaulting to {}",
                "Verify that contentservices.importlocation is correctly configured and that the path exists"),
        UNABLE_TO_CLEAR_DISTRIBUTED_CACHE("109",
                "Unable to clear content services distributed cache. Reason: {}",
                "No action required"),
        /**
         * One marker, the cache name; its remedy is the shared CHECK_LOG text.
         */
        CACHE_NOT_FOUND("110",
                "Cache named {} configured is not accessible.",
                CHECK_LOG);


        /**
         * Fixed at construction; id already carries SUFFIX, so getId never appends it again.
         */
        private final String id;
        private final String message;
        private final String action;

        /**
         * Worked example: PARTIAL_CONTENT_STREAM passes "101", which is stored as "101CSX";
         * message and action are stored unchanged.
         */
        WARN(String id, String message, String action) {
            this.id = id + SUFFIX;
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

        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }
    }

    /**
     * Error-class events, codes 2 to 30, built exactly like WARN with the same SUFFIX rule, so
     * RETRIEVING_STRING_PARAMETER_ERROR gets the id "2CSX".
     */
    enum ERROR implements ErrorLogEvent {
        RETRIEVING_STRING_PARAMETER_ERROR("2",
                "can't create string value out of parameter: [{}]",
                "Check if parameter value is empty or invalid."),
        CACHE_CONFIGURATION_ERROR("3",
                "CacheControlConfiguration should always have default properties!",
                "Verify that CacheControlConfiguration has default properties set."),
        JDBC_DRIVER_DEREGISTRATION_ERROR("4",
                "Error de-registering JDBC driver [{}]",
                "Verify driver settings."),
        CANNOT_SERVE_REQUEST("5",
                "Invalid CMIS request",
                "Verify the following stack trace make sure the CMIS requests are valid"),
        INTERNAL_SERVER_ERROR("6",
                "An error occurred while processing a CMIS request.",
                "Take note of the following stacktrace and verify with your administrator"),
        FAILED_TO_PRINT_ERROR("7",
                "An error occurred while writing the error details back to the user",
                "Make sure network connectivity is available"),
        /**
         * Three markers, in order: the exception, its message and its cause.
         */
        ABSTRACT_CONTROLLER_EXCEPTION_ERROR("8",
                "Exception:{}, Message:{}, Cause:{}",
                CHECK_LOG),
        CONTENT_NOT_FOUND("9",
                "The content with path {} could not be found",
                "Check the path from the log"),
        /**
         * Two markers: the kind of request and the repository name that was not recognised.
         */
        UNKNOWN_REPO_REQUESTED("10",
                "Got {} request for repository [{}] which is not known",
                "Correct the caller to use one of 'contentRepository','configRepository' or 'resourceRepository'"),
        /**
         * Four markers: the exception, a location given as two values joined by a colon, and a
         * line number.
         */
        UNEXPECTED_EXCEPTION("11",
                "Unexpected exception: {} in {}:{} (line {})",
                CHECK_LOG),
        REPOSITORY_DOES_NOT_EXIST_DURING_EXPORT("12",
                "Could not find repository: {} for export",
                MAKE_SURE_THE_REPOSITORY_EXISTS),
        REPOSITORY_DOES_NOT_EXIST_DURING_IMPORT("13",
                "Could not find repository: {} for import",
                MAKE_SURE_THE_REPOSITORY_EXISTS),
        FAILED_TO_READ_XML_DURING_BUNDLE_CREATION("14",
                "Cannot read package.xml during bundle creation, path: {}",
                "Make sure the file exists"),
        PARSING_XML_FAILED_DURING_BUNDLE_CREATION("15",
                "Parsing package.xml failed during bundle creation, path: {}",
                "Make sure the file exists"),
        COULD_NOT_FIND_REPOSITORY_FOR_VERSION_CREATION("16",
                "Couldn't find repository {} for version creation",
                "Please check if the repository exist"),
        COULD_NOT_FIND_OBJECT_TO_VERSION("17",
                "Couldn't find object with path {} to version",
                "Please check if the object exist"),
        REPOSITORY_NOT_FOUND_DURING_REVERT_VERSION("18",
                "Couldn't find the repository with id = {} during the version revert",
                "Please check if the object exist"),
        UNEXPECTED_ERROR_DURING_REVERT_VERSION("19",
                "Unexpected error during the version revert, repository id = {} ",
                "Please check if the object exist"),
        FAILED_TO_READ_REPOSITORY_XML("20",
                "Cannot read repository.xml, path: {}",
                "Make sure the file exists"),
        IMPORT_CONTENT_PRESENT_NO_OVERWRITE("21",
                "Content {} is present but overwrite is not allowed during import",
                "Check the logs."),
        FAILED_TO_CREATE_REPOSITORY_DURING_STREAM_IMPORT("22",
                "Failed to create repository during stream import: {}",
                "Check the logs."),
        TARGET_REPOSITORY_NOT_FOUND("23",
                "Repository {} does not exist",
                "Check if the repository should have been created the server"),
        CONTENT_ITEM_NOT_FOUND("24",
                "Can not find content object while validation content references, message {}",
                "Check content item."),
        REPOSITORY_DOES_NOT_EXIST_DURING_REPOSITORY_EXPORT("25",
                "Repository {} to export, does not exist",
                MAKE_SURE_THE_REPOSITORY_EXISTS),
        REPOSITORY_DOES_NOT_EXIST_DURING_BUNDLING("26",
                "Repository {} to bundle does not exist",
                MAKE_SURE_THE_REPOSITORY_EXISTS),
        IMPORT_PARENT_NOT_EXISTING("27",
                "Import attempt into non-existent parent folder [{}]",
                "Allow path creation by specifying cp=true on your request, or verify the repository directory structure."),
        /**
         * Codes 28 and 29 share the same template and action; only the code, and so the id, tells
         * a document import apart from a relationship import.
         */
        REPOSITORY_DOES_NOT_EXIST_IMPORT_DOCUMENT("28",
                "Repository {} does not exist for importing {}", MAKE_SURE_THE_REPOSITORY_EXISTS),
        REPOSITORY_DOES_NOT_EXIST_IMPORT_RELATIONSHIPS("29", "Repository {} does not exist for importing {}", MAKE_SURE_THE_REPOSITORY_EXISTS),
        /**
         * Highest ERROR code; ids stay unique across both enums only while ERROR codes remain
         * below the WARN range that starts at 101.
         */
        DATABASE_ERROR("30",
                "Database error occurred.",
                "Take note of the following stacktrace and verify with your administrator");

        /**
         * Same immutable trio as in WARN; id holds the suffixed code.
         */
        private final String id;
        private final String message;
        private final String action;

        ERROR(String id, String message, String action) {
            this.id = id + SUFFIX;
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
         * Every ERROR constant reports the ERROR level, whatever its code.
         */
        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }
    }

}
