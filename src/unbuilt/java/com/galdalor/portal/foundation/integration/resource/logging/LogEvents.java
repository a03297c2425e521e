/*
 * Defines the module's log events as enum constants that each carry an id, a message template with
 * {} placeholders, a suggested action and a level, all read through the ILogEvent getters. The
 * outer enum has no constants of its own; the usable events live in the nested WARN and ERROR
 * enums, which fix their level in getLevel instead of storing it. Every id is the constant's
 * number with SUFFIX appended. The cal10n annotations tie the enum to a resource bundle base name
 * with English and Dutch locale data.
 */
package com.galdalor.portal.foundation.integration.resource.logging;

import ch.qos.cal10n.BaseName;
import ch.qos.cal10n.Locale;
import ch.qos.cal10n.LocaleData;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Log events of the resource integration module, grouped by level in nested enums.
 */
@BaseName(value = "com.galdalor.portal.foundation.integration.resource.logging.logevents")
@LocaleData(value = { @Locale("en"), @Locale("nl") })
public enum LogEvents implements ILogEvent {
    // The lone semicolon ends an empty constant list, so the outer constructor and its fields
    // never build an instance; the outer enum only serves as the container and holds the constants
    // the nested enums share.
    ;

    // Shared action texts reused by many nested constants; as compile-time string constants they
    // can be passed as arguments in the nested enum constant declarations.
    private static final String CHECK_LOG = "Check Log for detailed information about the error";
    private static final String CHECK_FILE_SYSTEM = "Please check the file system and permissions for the specified file or folder";
    private static final String ENABLE_EXPORT_IMPORT = "To enable, set the foundation.exportimport.profile property";

    private String id;
    private String message;
    private String action;
    private ILogEvent.LogLevel level;

    // Appended to the numeric id in all three constructors, so "3" becomes "3PRR" and "17" becomes
    // "17PRR". The numbers used in WARN and ERROR don't overlap, which keeps each suffixed id
    // distinct across both levels.
    private static final String SUFFIX = "PRR";

    // Stores the level passed in, unlike the nested constructors, which take no level argument.
    LogEvents(String pId, String pMessage, String pAction, ILogEvent.LogLevel pLevel) {
        this.id = pId + SUFFIX;
        this.message = pMessage;
        this.action = pAction;
        this.level = pLevel;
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

        return level;
    }

    // Warning events; the id numbers run from 1 to 5 and then from 100 upward, and many constants
    // share the CHECK_LOG, CHECK_FILE_SYSTEM or ENABLE_EXPORT_IMPORT action.
    public enum WARN implements WarnLogEvent {
        CACHE_MANAGER_NOT_FOUND("1", "UAgentInfo parameter cannot be null", CHECK_LOG),

        CACHE_NOT_FOUND("2", "Cache named {} configured is not accessible.", CHECK_LOG),

        UNZIP_ERROR("3", "Error during handleZip: {}", CHECK_LOG),

        UNZIP_COULD_NOT_CLOSE("4", "Could not close zipfile {}", CHECK_LOG),

        COULD_NOT_CLOSE("5", "Could not close zipfile {}", CHECK_LOG),

        ZIP_ERROR("100,", "Error creating export ZIP file: {}", CHECK_LOG),

        CONTENT_SERVICES_NOT_CONFIGURED("101", "The content services proxy is not configured.", "Please configure the content proxy to enable communication with Content Services"),

        COULD_NOT_CREATE_DIRECTORY_FOR_UPLOAD("102", "Could not create directory: {}", "Please check the file system and permissions for the specified folder"),
        /**
         * Messages with two placeholders, such as this one, expect two arguments in order: the
         * file first, then the reason.
         */
        COULD_NOT_CREATE_FILE_FOR_UPLOAD("103", "Could not create file: {}. Reason: {}", CHECK_FILE_SYSTEM),
        COULD_NOT_RESTORE_BACKUP("104", "Could not restore temporary backup {} to {}", CHECK_FILE_SYSTEM),
        RESOURCE_IMPORT_DISABLED("105", "Import of resource bundles is disabled.", ENABLE_EXPORT_IMPORT),
        HANDLE_ZIP_DISABLED("106", "Import of resource bundles is disabled. Called handleZip({})", ENABLE_EXPORT_IMPORT),
        EXTRACT_WIDGET_DISABLED("107", "Import of resource bundles is disabled. Called extractWidgetDefinitionData({}))", ENABLE_EXPORT_IMPORT),
        IMPORT_FILE_DISABLED("108", "Import of resources is disabled. Called extractWidgetDefinitionData({},{}))", ENABLE_EXPORT_IMPORT),

        BAD_PATH_TREE_TRAVERSAL_ATTEMPT("109", "The path {} found in zipfile {} was a suspected malicious tree traversal security breach." +
                "Resource could not be unzipped.", CHECK_LOG),
        TREE_TRAVERSAL_FAILED_CLEAN_PATH("110", "The path {} found in zipfile {} could not be cleaned of a tree traversal attempt." +
                "Resource could not be unzipped.", CHECK_LOG),

        IMPORT_BUNDLE_DISABLED("111", "Import of widget bundles is disabled. Called storeBundle", ENABLE_EXPORT_IMPORT),

        COULD_NOT_DELETE_RESOURCES("112", "Could not delete resources: {}. Reason: {}", CHECK_FILE_SYSTEM),

        /**
         * These two report an overwrite that has already happened rather than a failure, so the
         * action asks only for verification.
         */
        FILE_ALREADY_EXISTED_AT_LOCATION("113", "File already existed at location: {}", "Please verify that the overwrite was intentional"),
        RESOURCE_ALREADY_EXISTED("114", "Resource already existed in content services at location: {}", "Please verify that the overwrite was intentional");

        private final String id;
        private final String message;
        private final String action;

        WARN(String pId, String pMessage, String pAction) {
            this.id = pId + SUFFIX;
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

        /**
         * The level is fixed for the whole enum rather than held per constant, so an event's level
         * changes only by moving it between WARN and ERROR.
         */
        @Override
        public ILogEvent.LogLevel getLevel() {

            return ILogEvent.LogLevel.WARN;
        }
    }

    /**
     * Static logging enum for the errors
     *
     */
    public enum ERROR implements ErrorLogEvent {

        /**
         * Error events numbered 6 to 17, filling the gap between the first warning numbers and the
         * 100 range.
         */
        EXTERNAL_CONTEXT_ROOT_CREATE_ERROR("6", "The system couldn't create external context root {}. Import/Export will not work.", CHECK_LOG),

        UNABLE_TO_EXTRACT_WIDGET("7", "Error extracting widget definition data: {}", CHECK_LOG),

        EXTERNAL_CONTEXT_ROOT_NOT_SET("8", "Property 'foundation.filesystem.contextroot' must be configured for import/export to work",
                "When export/import is activated in the configuration, the mentioned property must also be set."),

        CONTENT_SERVICES_NOT_CONFIGURED("9", "Profile ps-exportimport-cs is active but content services proxy is not configured", "Choose another profile or make sure the content proxy configuration is correct"),

        CONTENT_SERVICES_NOT_AVAILABLE("10", "Cannot connect to content service", "Check content services if it is up and running"),

        /**
         * These two share the same message and action, so only the id, 11PRR or 12PRR, tells them
         * apart in the output.
         */
        ZIP_EXCEPTION_UNPACKING_PACKAGE("11", "Can't unpack {} to {}", CHECK_LOG),
        IO_EXCEPTION_UNPACKING_PACKAGE("12", "Can't unpack {} to {}", CHECK_LOG),

        IO_EXCEPTION_STOREBUNDLE_CS("13", "Can't store resources to content services, cause {}", CHECK_LOG),
        CMIS_EXCEPTION_STOREBUNDLE_CS("14", "Can't store resources to content services, cause {}", CHECK_LOG),

        EMPTY_EXTERNAL_ROOT("15", "External context root is empty", "Verify that property 'foundation.external.contextroot' is present in the configuration and has a valid value"),
        MALFORMED_EXTERNAL_ROOT("16", "Malformed external context root: '{}'", "Verify that property 'foundation.external.contextroot' has a valid URL as a value"),
        MALFORMED_RELATIVE_RESOURCE("17", "Malformed resource URL using relaive path: '{}'", "Investigate how the invalid resource path got passed");

        private final String id;
        private final String message;
        private final String action;

        /**
         * Same id rule as the WARN constructor; for example "6" yields "6PRR".
         */
        ERROR(String pId, String pMessage, String pAction) {
            this.id = pId + SUFFIX;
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

        /**
         * Returns ERROR for every constant here, matching the fixed WARN level in the other nested
         * enum.
         */
        @Override
        public ILogEvent.LogLevel getLevel() {

            return ILogEvent.LogLevel.ERROR;
        }
    }
}
