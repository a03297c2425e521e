/*
 * Defines the PTC application's log events as two enums, one for warnings and one for errors, each
 * constant carrying an id, a message template and a suggested action. Both enums build the id by
 * appending the shared SUFFIX to a numeric string and report a fixed level through getLevel. A
 * logger given any constant can therefore read everything it needs through the WarnLogEvent or
 * ErrorLogEvent contract. The numbers are unique across both enums together: 1 to 35 are each used
 * exactly once, spread between WARN and ERROR rather than numbered per enum.
 */
package com.galdalor.portal.ptc.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * PTC events enumerations, in this file all possible log events for the PTC application are defined
 * in logical groups (WARN, ERROR, etc.) and have unique identifiers and appropriate tips.
 */
public interface LogEvents {

    /**
     * As an interface field this is implicitly public, static and final; both enum constructors
     * append it to the numeric id, so "1" becomes "1PTC".
     */
    String SUFFIX = "PTC";

    /**
     * PTC Warning log events.
     * Each event is built according to the following convention:
     *
     * EVENT_NAME("unique_event_numeric_id", "message", "tip")
     */
    enum WARN implements WarnLogEvent {
        // (Policy) Resource blacklist/whitelist
        RESOURCE_BLACKLISTED("1", "SecureResourceLoader.canLoadResourceFrom: returning false, because it's" +
                " not allowed to load the resource at [{}]", "Verify your PTC configuration"),

        // Configuration related messages
        CONFIG_ELEMENT_DEPRECATED("2", "Problem in {}. The {} configuration element is deprecated! Use {} " +
                "configuration element instead.", "Update your PTC configuration to remove the deprecated element"),
        /**
         * Takes no placeholder arguments, so it is logged exactly as written.
         */
        SERVLET_CONTEXT_UNAVAILABLE("3", "ServletContext is not available, configuration-file and property-file" +
                " of PTC are probably not configured.", "Verify PTC runs in a web application container"),
        CONFIG_FILE_UNREADABLE("4", "Impossible to load properties from the [{}] file defined in web.xml",
                "Verify your PTC configuration properties location and correctness"),

        /**
         * The single placeholder receives the reason text; a new warning must take a number that
         * neither enum uses yet, since the numbering is shared with ERROR.
         */
        ASYNC_CACHE_ERROR("8", "An eror took place while trying to retrieve data and refresh" +
                " caches asynchronously. Reason: {}", "Verify your PTC pipe configuration, or proper connectivity to " +
                "the requested remote data"),

        // Executor messages
        EXECUTOR_DIDNT_SHUTDOWN("9", "Executor did not terminate within the specified time.", "Verify that all resources" +
                " are freed at application shutdown"),
        DROPPED_TASKS("10", "Executor was abruptly shut down. {} tasks will not be executed.",
                "Verify that all resources are freed at application shutdown"),


        /**
         * Names a configuration key in its action text, so renaming that key means updating this
         * string too.
         */
        DATA_PROVIDER_TIMEOUT("12", "Data provider timed out while receiving data",
                "Ensure fast enough connectivity to the remote data server or increase the ptc.http.defaultDataProviderTimeout configuration"),


        REMOTE_DATA_ERROR("13", "An error occurred on a remote server while retrieving a resource: {}",
                "Verify the availability of the remote data"),

        CONTENT_TYPE_NOT_SET("14", "The ContentTypeResponseTransformer requires a [{}] parameter.", "Verify that"
                + " your pipe request contains a 'contentType' parameter, or remove the ContentTypeTransformer from " +
                "your pipe configuration"),
        /**
         * Two placeholders are filled in order: first the location, then the reason.
         */
        STATIC_RESOURCE_ERROR("15", "The static content can not be read from the following location: {}. " +
                "Reason: {}", "Verify the location and accessibility of the requested static content"),

        DATE_HEADER_ERROR("18", "The date header format is invalid: [{}]",
                "Verify your proxy requests to provide a correct 'Date' HTTP header"),

        CONFIG_PLACEHOLDER_ERROR("19", "Could not resolve placeholder [{}] in expression [{}].", "Verify your " +
                "PTC configuration to contain valid placeholders, or the location of all properties files containing " +
                "placeholders values"),

        CACHE_ID_INVALID("20", "PTC cache: [{}] doesn't exist", "Verify that your PTC clear cache requests specify " +
                "a valid cache ID"),

        EHCACHE_COULD_NOT_INITIALISE("22", "Could not initialise ehcache form configuration file [{}].",
                "Check your ehcache configuratioin file reference in the PTC config file."),

        /**
         * Names the pipe id in the message; the message states that the pipe then runs without
         * caching.
         */
        PIPES_CACHE_REFID_BLANK("23", "The cache element defined on the pipe with id [{}] had an empty reference id attribute.  No caching will be set on this pipe.",
                "Add a reference to a valid cache defined in the ehcache config file for the specified pipe."),

        /**
         * Differs from the previous event in its outcome: the message says default caching applies
         * instead of none.
         */
        PIPES_CACHE_REFID_REFERENCES_NONEXISTANT_CACHE("24", "The cache element defined on the pipe with id [{}] referred to a non-existant cache.  Default caching will be applied (see the user guide for details).",
                "Add a reference to a valid cache defined in the ehcache config file for the specified pipe."),

        /**
         * The first placeholder is the refId that was asked for and the second is the default
         * cache used in its place.
         */
        CACHE_NOT_FOUND_USING_DEFAULT_CACHE("25", "The cache with refId [{}] could not be found, using default cache [{}] instead.",
                "Check your cache declarations in the ehcache config file against the cache names used programmatically."),

        EHCACHE_COULD_NOT_INITIALISE_CONFIG_NOT_FOUND("26", "Could not initialise ehcache form configuration file [{}] as the file could not be found.",
                "Check your ehcache configuratioin file reference in the PTC config file."),

        EHCACHE_COULD_NOT_INITIALISE_CONFIG_BAD_PATH("27", "Could not initialise ehcache form configuration file [{}] as the file reference is invalid.",
                "Check your ehcache configuratioin file reference in the PTC config file."),

        EHCACHE_COULD_NOT_INITIALISE_CONFIG_NOT_READABLE("28", "Could not initialise ehcache form configuration file [{}] as the file could not be read.",
                "Check your ehcache configuratioin file reference in the PTC config file."),

        CACHE_REFID_REFERENCES_NONEXISTANT_CACHE("29", "The cache element defined at the top-level referred to a non-existant cache.  Default caching will be applied (see the user guide for details).",
                "Add a reference to a valid cache defined in the ehcache config file for the specified pipe."),

        PIPES_CACHE_FALLBACK_REFID_BLANK("30", "The cache element defined on the pipe with id [{}] had an empty fallback reference id attribute.  No fallback caching will be set on this pipe.",
                "Add a reference to a valid cache defined in the ehcache config file for the specified pipe."),

        PIPES_CACHE_FALLBACK_REFID_REFERENCES_NONEXISTANT_CACHE("31", "The fallback cache element defined on the pipe with id [{}] referred to a non-existant cache.  Default caching will be applied (see the user guide for details).",
                "Add a reference to a valid cache defined in the ehcache config file for the specified pipe."),

        FALLBACK_CACHE_REFID_REFERENCES_NONEXISTANT_CACHE("32", "The fallback cache element defined at the top-level referred to a non-existant cache.  Default caching will be applied (see the user guide for details).",
                "Add a reference to a valid cache defined in the ehcache config file for the specified pipe."),

        // XSLT errors
        COULD_NOT_DISABLE_XXE("33", "Could not enable secure xml parsing, this could pose a security risk. Reason {}",
        		            "Verify that you are using a proper XSLTTransformer implementation");

        /**
         * Full id with the suffix already appended, computed once in the constructor.
         */
        private final String id;
        
        /**
         * Message template whose {} markers are filled by the logging call's arguments, in order.
         */
        private final String message;
        
        /**
         * Suggested remedy shown with the message; getAction exposes it as-is.
         */
        private final String action;

        /**
         * Called once per constant when the enum class initialises; the numeric string is kept
         * only as part of the combined id.
         */
        WARN (String id, String message, String action) {
            this.id = id + LogEvents.SUFFIX;
            this.message = message;
            this.action = action;
        }

        /**
         * Returns the suffixed form such as "2PTC", never the bare number passed to the
         * constructor.
         */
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
         * The level is fixed for the whole enum, so no WARN constant can report another level.
         */
        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.WARN;
        }
    }

    /**
     * PTC Error log events.
     * Each event is built according to the following convention:
     *
     * EVENT_NAME("unique_event_numeric_id", "message", "tip")
     */
    enum ERROR implements ErrorLogEvent {
        /**
         * The first ERROR constant takes number 5 because 1 to 4 are already WARN events.
         */
        CONFIGURATION_ERROR("5", "Error during context initialization", "Verify your application configuration"),
        GENERIC_PIPE_ERROR("6", "An error occured while processing a PTC pipe", "Verify your PTC pipe configuration"
                + ", or proper connectivity to the requested remote data"),
        /**
         * Unlike most events here this message has no {} marker and ends in a colon and a space.
         */
        GENERIC_PIPE_OUTPUT_ERROR("7", "Exception appeared while trying to send error: ", "Verify your PTC pipe " +
                "configuration, or proper connectivity to the requested remote data"),

        // Executor errors
        SHUTDOWN_INTERRUPTED("11", "Exception caught while shutting down the executor", "Verify that all resources are"
                + " freed at application shutdown"),


        XSLT_TRANSFORM_ERROR("16", "Problem occurred while applying XSLT transformation ({}) on response '{}'",
                "Verify the correctness of your XSLT and that the remote data server returns well formed XML"),

        /**
         * Message and action are plain text with no placeholders.
         */
        LOG_EXCEPTION("17", "Root cause", "No action needed"),
        
        GET_LINKS_INVALID_URL("21", "Invalid uri syntax for uri: {}. Message: {}",
                "Verify that the portal server url is configured correctly"),
        
        XSLT_ERROR("34", "Exception while doing xslt transformation. Message: {}", "Verify xslt source and parser implementation"),
        /**
         * Highest number in use, 35; the next new event in either enum would take 36.
         */
        XSLT_CONFIGURATION_ERROR("35", "Error while creating sax parser. Message: {}", "Verify sax parser implementation. Message: {}");

        private final String id;

        private final String message;

        private final String action;

        /**
         * Mirrors the WARN constructor, so both kinds of event share the same id format.
         */
        ERROR (String id, String message, String action) {
            this.id = id + LogEvents.SUFFIX;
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
         * Every ERROR constant reports the ERROR level, regardless of its message.
         */
        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }
    }

}
