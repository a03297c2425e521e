package com.galdalor.portal.foundation.integration.resource.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Log events thrown by the export/import service.
 *
 */
public enum LogEvents implements ILogEvent {
    /**
     * The outer enum declares no constants. Its constructor and getters are therefore never used
     * on its own values, and the events themselves live in WARN and ERROR.
     */
    ;

    /**
     * These shared action texts are reused across many constants in both nested enums, so editing
     * one changes the advice shown for all of them.
     */
    private static final String CHECK_LOG = "Check Log for detailed information about the error";
    private static final String CHECK_FILE_SYSTEM = "Please check the file system and permissions for the specified file or folder";
    private static final String ENABLE_EXPORT_IMPORT = "To enable, set the foundation.exportimport.profile property";

    private String id;
    private String message;
    private String action;
    private LogLevel level;

    /**
     * The same suffix is shared by WARN and ERROR, so their ids are told apart only by the numeric
     * part. WARN uses 1 to 5 and 100 upward, while ERROR uses 6 to 18.
     */
    private static final String SUFFIX = "PRR";

    private LogEvents(final String pId, final String pMessage, final String pAction,
                      final LogLevel pLevel) {
        // Every id has the "PRR" suffix appended, so "109" becomes "109PRR".
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;
    }

    /**
     * The id of the event.
     *
     * @return the id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * The message of the event.
     *
     * @return the message
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * The action of the event.
     *
     * @return the action
     */
    @Override
    public String getAction() {
        return action;
    }

    /**
     * The log level of the event.
     *
     * @return the level
     */
    @Override
    public LogLevel getLevel() {
        return level;
    }

    /**
     * Enumeration of warn level log events thrown by the export/import module. 
     *
     */
    public enum WARN implements WarnLogEvent {
        /**
         * The UAgentInfo parameter is null.
         */
        CACHE_MANAGER_NOT_FOUND("1",
                "UAgentInfo parameter cannot be null",
                CHECK_LOG),

        /**
         * Could not locate named cache.
         */
        CACHE_NOT_FOUND("2",
                "Cache named {} configured is not accessible.",
                CHECK_LOG),

        /**
         * Occurs when unzip fails.
         */
        UNZIP_ERROR("3", "Error during handleZip: {}", CHECK_LOG),

        /**
         * Occurs when Closing the Zip file.
         */
        UNZIP_COULD_NOT_CLOSE("4", "Could not close zipfile {}", CHECK_LOG),

        /**
         * Occurs when closing the Zip file.
         */
        COULD_NOT_CLOSE("5", "Could not close zipfile {}", CHECK_LOG),
        
        /**
         * Occurs when creating zip file.
         */
        ZIP_ERROR("100,", "Error creating export ZIP file: {}", CHECK_LOG),
        
        /**
         * Occurs when no content services proxy configuration is present.
         */
        CONTENT_SERVICES_NOT_CONFIGURED("101", "The content services proxy is not configured.",
                "Please configure the content proxy to enable communication with Content Services"),

        /**
         * Occurs when a directory cannot be created.
         */
        COULD_NOT_CREATE_DIRECTORY_FOR_UPLOAD("102", "Could not create directory: {}",
                "Please check the file system and permissions for the specified folder"),

        /**
         * Occurs when a file cannot be created on upload.
         */
        COULD_NOT_CREATE_FILE_FOR_UPLOAD("103", "Could not create file: {}. Reason: {}", CHECK_FILE_SYSTEM),

        /**
         * Occurs when a temporary backup cannot be restored.
         */
        COULD_NOT_RESTORE_BACKUP("104", "Could not restore temporary backup {} to {}", CHECK_FILE_SYSTEM),

        /**
         * Occurs when the import/export profile not activated.
         */
        RESOURCE_IMPORT_DISABLED("105", "Import of resource bundles is disabled.", ENABLE_EXPORT_IMPORT),

        /**
         * Occurs when the import/export profile not activated when handling ZIP archive.
         */
        HANDLE_ZIP_DISABLED("106", "Import of resource bundles is disabled. Called handleZip({})",
                ENABLE_EXPORT_IMPORT),

        /**
         * Occurs when the import/export profile not activated when extracting widget definitions.
         */
        EXTRACT_WIDGET_DISABLED("107", "Import of resource bundles is disabled. Called extractWidgetDefinitionData({}))",
                ENABLE_EXPORT_IMPORT),

        /**
         * Occurs when the import/export profile not activated when importing a file.
         */
        IMPORT_FILE_DISABLED("108", "Import of resources is disabled. Called extractWidgetDefinitionData({},{}))",
                ENABLE_EXPORT_IMPORT),
        /**
         * Occurs when a path within a zip file contains path traversal characters
         */
        BAD_PATH_TREE_TRAVERSAL_ATTEMPT("109", "The path {} found in zipfile {} was a suspected malicious tree traversal security breach."
                + "Resource could not be unzipped.", CHECK_LOG),
        /**
         * Occurs when a path within a zip file contains path traversal characters that could not be cleaned
         */
        TREE_TRAVERSAL_FAILED_CLEAN_PATH("110", "The path {} found in zipfile {} could not be cleaned of a tree traversal attempt."
                + "Resource could not be unzipped.", CHECK_LOG),

        /**
         * Occurs when the import/export profile not activated when storing a widget bundle.
         */
        IMPORT_BUNDLE_DISABLED("111", "Import of widget bundles is disabled. Called storeBundle",
                ENABLE_EXPORT_IMPORT),
        /**
         * Occurs when resources cannot be deleted.
         */
        COULD_NOT_DELETE_RESOURCES("112", "Could not delete resources: {}. Reason: {}", CHECK_FILE_SYSTEM),

        /**
         * Occurs when a file already existed at the target location.
         */
        FILE_ALREADY_EXISTED_AT_LOCATION("113", "File already existed at location: {}", 
            "Please verify that the overwrite was intentional"),

        /**
         * Occurs when a resource already existed in content services.
         */
        RESOURCE_ALREADY_EXISTED("114", "Resource already existed in content services at location: {}", 
            "Please verify that the overwrite was intentional");

        private final String id;
        private final String message;
        private final String action;

        /**
         * The level is not stored here: getLevel always reports WARN for every constant in this
         * enum.
         */
        private WARN(final String pId, final String pMessage, final String pAction) {
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        /**
         * The id of the event.
         *
         * @return the id
         */
        @Override
        public String getId() {
            return id;
        }

        /**
         * The message of the event.
         *
         * @return the message
         */
        @Override
        public String getMessage() {
            return message;
        }

        /**
         * The action of the event.
         *
         * @return the action
         */
        @Override
        public String getAction() {
            return action;
        }

        /**
         * The log level of the event.
         *
         * @return the level
         */
        @Override
        public LogLevel getLevel() {
            return LogLevel.WARN;
        }
    }

    /**
     * These are error level events. Their messages use "{}" placeholders that are filled in from
     * the arguments passed to the logger, in order.
     */
    public enum ERROR implements ErrorLogEvent {

        /**
         * Occurs when a external context root cannot be created.
         */
        EXTERNAL_CONTEXT_ROOT_CREATE_ERROR("6",
                "The system couldn't create external context root {}. Import/Export will not work.",
                CHECK_LOG),

        /**
         * Occurs when widget data can not be extracted.
         */
        UNABLE_TO_EXTRACT_WIDGET("7", "Error extracting widget definition data: {}",
                CHECK_LOG),

        /**
         * Occurs when the context root property is not set.
         */
        EXTERNAL_CONTEXT_ROOT_NOT_SET("8",
                "Property 'foundation.filesystem.contextroot' must be configured for import/export to work",
                "When export/import is activated in the configuration, the mentioned property must also be set."),
        /**
         * Occurs when no content services proxy configuration is present.
         */
        CONTENT_SERVICES_NOT_CONFIGURED("9", "Profile ps-exportimport-cs is active but content services proxy is not configured",
                "Choose another profile or make sure the content proxy configuration is correct"),

        /**
         * Occurs in case of a connection problem with content services.
         */
        CONTENT_SERVICES_NOT_AVAILABLE("10", "Cannot connect to content service",
                "Check content services if it is up and running"),

        /**
         * Occurs if a package can't be unzipped.
         */
        ZIP_EXCEPTION_UNPACKING_PACKAGE("11", "Can't unpack {} to {}",
                CHECK_LOG),

        /**
         * Occurs in case of import package cannot be opened.
         */
        IO_EXCEPTION_UNPACKING_PACKAGE("12", "Can't unpack {} to {}",
                CHECK_LOG),

        /**
         * Occurs in case of I/O issues interacting with content services.
         */
        IO_EXCEPTION_STOREBUNDLE_CS("13", "Can't store resources to content services, cause {}",
                CHECK_LOG),

        /**
         * Occurs in case of CMIS issues interacting with content services.
         */
        CMIS_EXCEPTION_STOREBUNDLE_CS("14", "Can't store resources to content services, cause {}",
                CHECK_LOG), 
                
        /**
         * Occurs when the property for the external context root is empty.
         */
        EMPTY_EXTERNAL_ROOT("15", "External context root is empty",
                "Verify that property 'foundation.external.contextroot' is present in the configuration and "
                        + "has a valid value"),
                        
        /**
         * Occurs if the external context root cannot be parsed.
         */
        MALFORMED_EXTERNAL_ROOT("16", "Malformed external context root: '{}'",
                    "Verify that property 'foundation.external.contextroot' has a valid URL as a value"),
        
        /**
         * Occurs if a relative path cannot be transformed into a full URI.
         */
        MALFORMED_RELATIVE_RESOURCE("17", "Malformed resource URL using relaive path: '{}'",
                "Investigate how the invalid resource path got passed"),
        
        /**
         * Occurs if a relative path cannot be resolved because of an exception.
         */
        COULD_NOT_RESOLVE_RESOURCE("18", "Could not resolve resource for path '{}' because of an exception",
                CHECK_LOG);
        

        private final String id;
        private final String message;
        private final String action;

        /**
         * The level is not stored here either: getLevel always reports ERROR for every constant in
         * this enum.
         */
        private ERROR(final String pId, final String pMessage, final String pAction) {
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        /**
         * The id of the event.
         *
         * @return the id
         */
        @Override
        public String getId() {
            return id;
        }

        /**
         * The message of the event.
         *
         * @return the message
         */
        @Override
        public String getMessage() {
            return message;
        }

        /**
         * The action of the event.
         *
         * @return the action
         */
        @Override
        public String getAction() {
            return action;
        }

        /**
         * The log level of the event.
         *
         * @return the level
         */
        @Override
        public LogLevel getLevel() {
            return LogLevel.ERROR;
        }
    }
}
