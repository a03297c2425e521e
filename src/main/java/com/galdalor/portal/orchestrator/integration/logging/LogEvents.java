/*
 * Collects the warning and error log events of the orchestrator integration code in two enums,
 * WARN and ERROR, whose constants each hold an event id, a message template and a suggested action
 * for the operator. Each constant's id is its numeric code with SUFFIX appended once at
 * construction, so "14" becomes "14INT". Each enum returns one fixed level from getLevel. Several
 * action texts are shared private constants, so events with the same remedy read identically.
 * Nothing here writes a log line; the class only holds data, and its private constructor means it
 * is never instantiated.
 */
package com.galdalor.portal.orchestrator.integration.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Contains and explains the orchestrator log statements. Logs of the orchestrator integration part of the orchestrator
 * server are identified by the suffix "INT"
 */
public final class LogEvents {

    /**
     * Suffix to identify log events of the orchestrator integration.
     */
    private static final String SUFFIX = "INT";

    /**
     * Common log message for portal server related errors.
     */
    private static final String CHECK_PORTAL_SERVER = "Check the portal server logs or the network for more " +
            "information.";

    /**
     * Common log message for 'cannot access file' errors.
     */
    private static final String CHECK_APP_SERVER_LOG = "Check application server logs to see which file/directory " +
            "could not be accessed.";

    /**
     * Common log message when bundle file is corrupt or file system is not accessible.
     */
    private static final String CHECK_BUNDLE_OR_FILE_SYSTEM = "Check the bundle file or the file system.";

    /**
     * Common log message for 'check the target orchestrator' errors.
     */
    private static final String CHECK_TARGET_ORCHESTRATOR = "Check the target orchestrator logs or the network for " +
            "more information.";

    /**
     * Common log message when content service is not reachable.
     */
    private static final String CHECK_CONTENT_SERVICES = "Check the content services repository or the network";

    /**
     * Common log action for checking the database.
     */
    private static final String CHECK_DATABASE = "Check the database";

    /**
     * Common log message that configuration might be wrong/missing.
     */
    private static final String CHECK_CONFIGURATION = "Check the configuration";

    /**
     * Common log message to check the database interaction for errors.
     */
    private static final String CHECK_DATABASE_INTERACTION = "Check Database Interaction";

    /**
     * Warning logs.
     */
    public static enum WARN implements WarnLogEvent {

        /**
         * Three {} slots, filled in order by the caller: the context item name, then the item
         * name, then the server. The id becomes "14INT".
         */
        NO_ITEM_FOUND("14", "No item with contextItemName: {} and item Name: {} was found on server: {}",
                CHECK_CONTENT_SERVICES),

        /**
         * Logged at WARN rather than ERROR. It has two slots: what could not be closed, then the
         * failure's message text.
         */
        COULD_NOT_CLOSE("23", "Could not close {}. Message: {}", CHECK_APP_SERVER_LOG),
        /**
         * Takes the source and then the destination. It shares CHECK_APP_SERVER_LOG with the copy
         * and delete warnings below, since each reports a file-system step.
         */
        BUNDLE_MOVE_FAILED("45", "Failed to move bundle: {} to: {}", CHECK_APP_SERVER_LOG),
        /**
         * Has no slots, so callers pass no arguments. Its action is written inline rather than
         * taken from a shared constant, and its message states that content publishing is
         * disabled.
         */
        CONTENT_SERVICES_HOST_NOT_SPECIFIED("46",
                "No content services host was specified in orchestrator configuration. Publishing content will be " +
                        "disabled.", "To use content services, add a content services host to the orchestrator " +
                "configuration."),
        /**
         * Codes jump from 46 to 500 here. This and the warnings after it get ids "500INT" to
         * "505INT", which no ERROR id reaches, because ERROR codes stop at 216.
         */
        BUNDLE_COPY_FAILED("500", "Failed to copy bundle: {} to: {}", CHECK_APP_SERVER_LOG),
        /**
         * One slot: the folder that could not be deleted.
         */
        FOLDER_DELETE_FAILED("501", "Failed to delete folder {}", CHECK_APP_SERVER_LOG),
        /**
         * This and the next constant differ only in what was missing for the filter, a query
         * condition or a query parameter. Both take the filter name as their single slot and share
         * the same inline action about client-side filter names.
         */
        NO_QUERY_CONDITION_FOUND_FOR_FILTER("502", "No query condition found for Filter: {}", "Check filter names " +
                "sent from client side"),
        NO_QUERY_PARAMETER_FOUND_FOR_FILTER("503", "No query parameter found for Filter: {}", "Check filter names " +
                "sent from client side"),
        /**
         * Its message says the filter is not applied, and the level is WARN. The two slots are the
         * filter name, then its type, in that order.
         */
        UNSUPPORTED_FILTER_TYPE("504", "Filter '{}' has unsupported type '{}'. Filter will not be applied",
                "Check filter sent from client side"),
        /**
         * The only event whose action suggests raising the log level to DEBUG for more detail. Its
         * single slot is the portal server host.
         */
        COULD_NOT_NOTIFY_PORTAL_SERVER_ABOUT_PUBLISHED_CONTENT("505",
                "Could not notify portal server about the published content. Host: {}",
                "Please consult your administrator to check the connection to portal server. You can also set the " +
                        "log level to DEBUG to see more detailed information about this problem.");

        /**
         * Set to the numeric code plus SUFFIX, so "23" gives "23INT". It is final, so a constant's
         * id never changes after the enum is loaded.
         */
        private final String id;
        /**
         * The raw template with its {} slots, stored exactly as passed and never formatted here.
         */
        private final String message;
        /**
         * Operator advice. Often one of the shared CHECK_ constants, so events with the same
         * remedy print the same sentence.
         */
        private final String action;

        /**
         * Enum constructors are implicitly private and run once per constant during class
         * initialisation. The concatenation happens here, so the getters just return stored
         * values. Arguments are not checked: a null code would produce the id "nullINT".
         */
        private WARN(String pId, String pMessage, String pAction) {
            this.id = pId + SUFFIX;
            this.message = pMessage;
            this.action = pAction;
        }

        @Override
        public String getId() {
            // Always returns the suffixed id, never the bare numeric code.
            return id;
        }

        @Override
        public String getMessage() {
            // Returns the unformatted template. Filling its slots is left to whoever consumes the
            // event.
            return message;
        }

        @Override
        public String getAction() {
            // May be a sentence shared by many constants, as with CHECK_APP_SERVER_LOG.
            return action;
        }

        @Override
        public ILogEvent.LogLevel getLevel() {
            // The same level for every constant, whatever its code. The ERROR enum mirrors this
            // with its own fixed level.
            return ILogEvent.LogLevel.WARN;
        }

    }

    /**
     * Error logs.
     */
    public static enum ERROR implements ErrorLogEvent {

        /**
         * Reports that nothing exists at the configured location. The one slot is that location.
         */
        CONFIGURATION_FILE_ERROR("32", "No file found at the given config location: {}", "Check the config " +
                "location."),
        /**
         * Spells out the same sentence as CHECK_APP_SERVER_LOG inline instead of referring to it,
         * so editing that constant leaves this action unchanged.
         */
        CONFIGURATION_IO_ERROR("33", "An error occurred when opening the config location provided: {}",
                "Check application server logs to see which file/directory could not be accessed."),
        /*
         * Cms specific exception list starts here
          */
        @Deprecated
        CMIS_OBJECT_NOT_FOUND_UUID("38", "Error while getting objectData: No CMIS object found for the UUID: {}, " +
                "in the repository: ", "Check content services."),

        @Deprecated
        ZIPPING_CONTENT_STREAM_ERROR("47", "Could not zip content stream for document: {}. Cause: {}",
                "Check the file system and/or content services"),
        /**
         * Same template and action as CACHECLEAR_PORTALSERVER_NOT_OK, code 152. In a log, only the
         * id ("48INT" versus "152INT") tells the two apart.
         */
        CACHECLEAR_PORTALSERVER_ERROR("48", "Failed to clear the mustache template cache at location: {}. Message: " +
                "{}", CHECK_PORTAL_SERVER),
        /**
         * Has no slots. It is one of the many portal-server events sharing CHECK_PORTAL_SERVER.
         */
        EMPTY_PORTALSERVER_EXPORT("49", "Export from portalServer was empty", CHECK_PORTAL_SERVER),
        /**
         * Codes 50 and 51 form a pair. The STATUS variant adds a status slot after the message,
         * and the plain one stops at the message. The same pairing recurs at 52/53, 60/61, 77/78
         * and 79/80, so callers pick the variant by whether a status is available.
         */
        PUBLISH_EXPORT_PORTALSERVER_STATUS_ERROR("50", "Publish export from portal server failed. Message: {}, " +
                "Status: {}", CHECK_PORTAL_SERVER),
        PUBLISH_EXPORT_PORTALSERVER_ERROR("51", "Publish export from portal server failed. Message: {}",
                CHECK_PORTAL_SERVER),
        /**
         * Three slots, item then message then status. Callers must pass the values in exactly that
         * order.
         */
        EXPORT_ITEM_PORTAL_SERVER_STATUS_ERROR("52", "Exporting item {} from portal server failed. Message: {}, " +
                "Status: {}", CHECK_PORTAL_SERVER),
        EXPORT_ITEM_PORTAL_SERVER_ERROR("53", "Exporting item {} from portal server failed. Message: {}",
                CHECK_PORTAL_SERVER),
        /**
         * This and code 55 both take two slots, the subject and the message. Here the subject is a
         * resource; in 55 it is the item whose resources failed to export.
         */
        EXPORT_RESOURCE_ERROR("54", "Exporting resource {} from portal server failed. Message: {}", CHECK_PORTAL_SERVER),
        EXPORT_ITEM_RESOURCES_PORTAL_SERVER_ERROR("55", "Exporting resources for item {} from portal server failed. " +
                "Message: {}", CHECK_PORTAL_SERVER),
        /**
         * Code 203 further down has near-identical wording without naming the portal server, and
         * uses the same action.
         */
        VALIDATION_PORTAL_SERVER_ERROR("56", "Validating publish dependencies on portal server failed. Message: {}",
                CHECK_PORTAL_SERVER),
        @Deprecated
        IMPORT_ITEM_RESOURCES_PORTAL_SERVER_ERROR("57", "Importing resource {} to poral server failed. Message: {}",
                CHECK_PORTAL_SERVER),
        @Deprecated
        IMPORT_BUNDLE_PORTAL_SERVER_ERROR("58", "Importing a bundle from portal server failed. Message: {}",
                CHECK_PORTAL_SERVER),
        @Deprecated
        IMPORT_BUNDLE_IO_ERROR("59", "Import error, could not read bundle to send to portal server. Message: {}",
                "Check the location where the import bundles are stored."),
        /**
         * The portal comes first here and in code 61, unlike the item exports at 52 and 53, which
         * name an item.
         */
        EXPORT_PORTAL_PORTAL_SERVER_STATUS_ERROR("60", "Exporting portal {} failed. Message: {}, Status: {}",
                CHECK_PORTAL_SERVER),
        EXPORT_PORTAL_PORTAL_SERVER_ERROR("61", "Exporting portal {} failed. Message: {}", CHECK_PORTAL_SERVER),
        PUBLISH_PORTAL_SERVER_ERROR("62,", "Publishing items to portal {} failed. Message: {}",
                CHECK_PORTAL_SERVER),
        /**
         * One of the few events with an inline action, pointing at where publish bundles are
         * stored. Its slots are the portal, then the message.
         */
        PUBLISH_IO_ERROR("63", "Failed to read the bundle to publish for portal {}. Message: {}",
                "Check the location where the publish bundles are stored."),
        UNLOCK_PORTAL_SERVER_ERROR("64", "Failed to unlock items in portal server. Message: {}", CHECK_PORTAL_SERVER),
        /**
         * The only event tied to a character encoding. Its action asks for UTF-8 support on the
         * host.
         */
        UNLOCK_UTF_8_NOT_SUPPORTED("65", "Failed to unlock items. UTF-8 encoding not supported. Message: {}",
                "Enable UTF-8 support on this host"),
        /**
         * Unlike the other STATUS events, this one has no subject slot: the message comes first,
         * then the status.
         */
        GET_PUBLICATION_SET_PORTAL_SERVER_STATUS_ERROR("66", "Failed to get the publication set. Message: {}, " +
                "Status {}", CHECK_PORTAL_SERVER),
        /**
         * Three slots: the bundle, the target directory, then the message.
         */
        ORCHESTRATOR_BUNDLE_EXTRACTION_FAILED("67", "Failed to extract bundle {} to {}. Message: {}",
                CHECK_APP_SERVER_LOG),
        /**
         * Codes 68 to 70 report missing settings in the orchestrator configuration. None of them
         * has a slot.
         */
        NO_USERNAME_SPECIFIED("68", "No username specified in orchestrator configuration.", "Add a username to the " +
                "orchestrator configuration."),
        NO_PASSWORD_SPECIFIED("69", "No password specified in orchestrator configuration.", "Add a password to the " +
                "orchestrator configuration."),
        NO_PORTAL_SERVER_HOST_SPECIFIED("70", "No portal server host configured", "Add a portal server host to the " +
                "orchestrator configuration file."),
        /**
         * Codes 71 to 74 all concern an orchestrator configured as editorial. Each action offers
         * the same two remedies: supply the missing setting, or set editorial to false.
         */
        CONFIG_EDITORIAL_NO_TARGETS("71", "Configuration has editorial set to TRUE but no targetOrchestrators were " +
                "configured.", "If this is the editorial orchestrator, add target orchestrators, otherwise set " +
                "editorial to false"),
        NO_APPROVAL_GROUPS_SPECIFIED("72", "No approvalGroups configured", "If this is the editorial orchestrator, " +
                "add approvalGroups, otherwise set editorial to false"),
        NO_PUBLISH_GROUPS_SPECIFIED("73", "No Publish Groups configured", "If this is the editorial orchestrator, " +
                "add publishGroups, otherwise set editorial to false"),
        CONFIG_EDITORIAL_NO_CHAINS("74", "Configuration has editorial set to TRUE but no publish chains configured.",
                "If this is the editorial orchestrator, add publishChains, otherwise set editorial to false"),
        /**
         * The single slot is the failure message. The content-services connection events further
         * down share the same CHECK_CONTENT_SERVICES action.
         */
        COULD_NOT_CREATE_CMIS_SESSION("75", "Could not create cmis session. Message: {}", CHECK_CONTENT_SERVICES),
        /**
         * Codes 76 to 80, 82 and 83 concern another orchestrator and share
         * CHECK_TARGET_ORCHESTRATOR. The orchestrator is the first slot in each of them except 83,
         * where the approval job comes first.
         */
        PUBLISH_TO_ORCHESTRATOR_ERROR("76", "Could not publish to orchestrator: {}. Message: {}",
                CHECK_TARGET_ORCHESTRATOR),
        GETTING_PUBLISH_RESULTS_STATUS_ERROR("77", "Could not get publish results from orchestrator: {}. Message: {}." +
                " Status {}", CHECK_TARGET_ORCHESTRATOR),
        GETTING_PUBLISH_RESULTS_ERROR("78", "Could not get publish results from orchestrator: {}. Message: {}.",
                CHECK_TARGET_ORCHESTRATOR),
        GETTING_REMOTE_CONFIGURATION_STATUS_ERROR("79", "Could not get configuration for orchestrator: {}. Message: " +
                "{}, Status {}", CHECK_TARGET_ORCHESTRATOR),
        GETTING_REMOTE_CONFIGURATION_ERROR("80", "Could not get configuration for orchestrator: {}. Message: {}",
                CHECK_TARGET_ORCHESTRATOR),
        /**
         * Sits among the orchestrator events but names the portal server, so it uses
         * CHECK_PORTAL_SERVER.
         */
        IMPORT_BUNDLE_N_RESOURCES_ERROR("81", "Importing bundle and resources into portal server failed, Message: {}",
                CHECK_PORTAL_SERVER),
        @Deprecated
        GET_PUBLISH_STATES_COM_ERROR("82", "Could not get publish states from orchestrator: {}. Message: {}",
                CHECK_TARGET_ORCHESTRATOR),
        /**
         * Same template and action as CANCEL_APPROVAL_JOB_CLIENT_ERROR, code 151. The slots are
         * the job, then the orchestrator, then the message.
         */
        CANCEL_APPROVAL_JOB_COM_ERROR("83", "Could not cancel approval job {} on orchestrator {}. Message: {}",
                CHECK_TARGET_ORCHESTRATOR),
        /**
         * Two slots, the portal server and then the message. It has no status slot.
         */
        LOCK_ITEM_COM_STATUS_ERROR("84", "Could not lock items on portal server {}. Message: {}", CHECK_PORTAL_SERVER),
        CLEAR_PORTAL_FOR_REPUBLISH_ERROR("85", "Could not clear portal for republish on portal server {}. Message: {}",
                CHECK_PORTAL_SERVER),
        /**
         * Codes 86 to 91 cover bundle archives on disk. Here and in 87, the slots are source,
         * destination and message, in that order.
         */
        EXTRACT_BUNDLE_IO_ERROR("86", "Could not extract inbound bundle {} to {}. Message: {}",
                CHECK_APP_SERVER_LOG),
        ZIP_BUNDLE_IO_ERROR("87", "Could not bundle directory {} to {} Message: {}.", CHECK_APP_SERVER_LOG),
        /**
         * Within codes 86 to 91, only this one uses CHECK_BUNDLE_OR_FILE_SYSTEM; the others point
         * to the application server log.
         */
        EMPTY_BUNDLE_DIRECTORY("88", "Directory to bundle: {} was empty.", CHECK_BUNDLE_OR_FILE_SYSTEM),
        COULD_NOT_ZIP_FILE("89", "Could not add file: {} to zip. Message: {}", CHECK_APP_SERVER_LOG),
        COULD_NOT_CLOSE_ZIP_FILE("90", "Error closing zip file {}. Message: {}", CHECK_APP_SERVER_LOG),
        COULD_NOT_SAVE_INCOMING_BUNDLE("91", "Could save an incoming bundle to file {}. Message: {}.",
                CHECK_APP_SERVER_LOG),
        @Deprecated
        COULD_NOT_ADD_MANIFEST_FILE("92", "Could not add manifest file {} to content bundle {}. Message: {}",
                CHECK_BUNDLE_OR_FILE_SYSTEM),
        /**
         * Codes 93 to 98 report trouble reading entries of a bundle file. Each names the entry
         * first and the bundle file second. All of them except 94 then add the message.
         */
        COULD_NOT_GET_MANIFEST_FILE("93", "Could not get manifest file {} from bundle file {}. Message: {}",
                CHECK_BUNDLE_OR_FILE_SYSTEM),
        COULD_NOT_FIND_METADATA_FILE("94", "Could not find metadata file {} in content bundle {}",
                CHECK_BUNDLE_OR_FILE_SYSTEM),
        COULD_NOT_GET_STREAM_METADATA("95", "Could not get the metadata file {} from the bundle file {}. Message: {}.",
                CHECK_BUNDLE_OR_FILE_SYSTEM),
        COULD_NOT_GET_STREAM("96", "Could not get the steam file {} from the bundle file {}. Message: {}",
                CHECK_BUNDLE_OR_FILE_SYSTEM),
        /**
         * This and the next constant split failures on the same metadata file into a read failure
         * (97) and a parse failure (98), so a log shows whether I/O or content was at fault.
         */
        COULD_NOT_READ_METADATA("97", "Could not read metadata file {} from the bundle file {}. Message: {}",
                CHECK_BUNDLE_OR_FILE_SYSTEM),
        COULD_NOT_PARSE_METADATA("98", "Could not parse metadata file {} from the bundle file {}. Message: {}",
                CHECK_BUNDLE_OR_FILE_SYSTEM),
        @Deprecated
        COULD_NOT_SAVE_DOCUMENT("99", "Could not store content document properties {} in zip file {}. Message {}",
                CHECK_BUNDLE_OR_FILE_SYSTEM),
        @Deprecated
        LIST_CMIS_OBJECT_NOT_FOUND_UUID("100", "Error while listing documents: No CMIS object found for the id: {}, " +
                "in the repository: ", "Check content services."),
        @Deprecated
        LISTING_OBJECT_DATA_CON_ERROR("101", "Error listing cmis object data could not connect to content services " +
                "{}. Message: {}", CHECK_CONTENT_SERVICES),
        @Deprecated
        LISTING_DOCUMENTS_CON_ERROR("102", "Error listing cmis documents could not connect to content services {}. " +
                "Message: {}", CHECK_CONTENT_SERVICES),
        @Deprecated
        CONVERTING_OBJECT_DATA_ERROR("103", "Error converting object data for cmis object: {}. Message: {}",
                CHECK_CONTENT_SERVICES),
        /**
         * Takes the message only. Code 105 below adds the target folder before the message.
         */
        GET_BEFORE_INSERT_CONTENT_ERROR("104", "Could not connect to content services for insert. Message: {}",
                CHECK_CONTENT_SERVICES),
        IMPORT_TO_CONTENT_SERVICES_ERROR("105", "Could not connect to content services for insert in folder: {}. " +
                "Message: {}", CHECK_CONTENT_SERVICES),
        /**
         * The folder comes first, then the message.
         */
        CREATE_CMIS_FOLDER_ERROR("106", "Could not create folder {} in content services . Message {}",
                CHECK_CONTENT_SERVICES),
        @Deprecated
        EXTRACTING_BUNDLE_ERROR("107", "Could not extract bundle in {} to {}", CHECK_APP_SERVER_LOG),
        /**
         * Publish-chain validation: the target orchestrator comes first, then the chain that
         * refers to it.
         */
        INVALID_PUBLISH_CHAIN("108", "The target Orchestrator: {} in the PublishChain: {} is not specified in the " +
                "set of targetOrchestrators", "Remove the PublishChain or add the specified target orchestrator to " +
                "the configuration"),
        /**
         * Its one slot is the chain. The rule it reports is that updatePublishStates may be true
         * only on a chain's last element.
         */
        UPDATE_STATE_NOT_ON_LAST("109", "The PublishChain: [{}] is invalid. <updatePublishStates> can only be set to " +
                "true on the last publish chain element", "Remove the <updatePublishStates> element from the " +
                "publishChainElement"),
        /**
         * Location then message. Code 111 below takes only the location.
         */
        FAILED_STREAM_TO_FILE_SYSTEM("110", "Failed to stream to file system at location {}. Message: {}",
                CHECK_APP_SERVER_LOG),
        FAILED_SAVE_RESOURCE("111", "Failed to save resource at: {}", CHECK_APP_SERVER_LOG),
        @Deprecated
        COULD_NOT_GET_CONTENT_TO_ZIP("112", "Could not get content with id {} to bundle. Message: {}",
                CHECK_CONTENT_SERVICES),

        /*
        DAO EXCEPTIONS
         */

        GETTING_PUBLISHING_JOB_BY_UUID_ERROR("113", "Could not get publishing job {}. Message: {}", CHECK_DATABASE),
        /**
         * From code 113 on, the database events use CHECK_DATABASE. Each lists its query keys as
         * the leading slots and ends with the message, as with host, status and message here.
         */
        GETTING_PUBLISHING_HOSTNAME_STATUS_ERROR("114",
                "Could not get PublishingJobs for host: {} and status: {}. Message: {}", CHECK_DATABASE),
        @Deprecated
        GET_OLDEST_PUBLISHING_JOB_ERROR("115", "Could not get oldest PublishingJob for host: {} and status {}. " +
                "Message: {}", CHECK_DATABASE),
        GET_ACTIVE_OUTBOUND_ERROR("116", "Could not get active outbound PublishingJobs for host {}. Message: {}",
                CHECK_DATABASE),
        /**
         * Four slots, in order: user, host, portal, message.
         */
        COULD_NOT_GET_APPROVAL_JOB_OVERVIEW("117", "Could not get overview of ApprovalJobs for user: {}, host: {}, " +
                "portal: {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_GET_APPROVAL_JOB_UUID("118", "Could not get ApprovalJob with uuid {}. Message: {}", CHECK_DATABASE),
        /**
         * Four slots: host, publish request, state, then message.
         */
        COULD_NOT_CHECK_PUBL_JOB_EXIST("119", "Could not check existence for ApprovalJob for host: {}, " +
                "PublishRequest: {}, state: {}. Message: {}", CHECK_DATABASE),
        /**
         * This and code 121 share the same slot order (item id, target context, message) and
         * differ only in reading versus saving the mapping.
         */
        COULD_NOT_GET_IDENTITY_MAPPING("120", "Could not get identity mapping for item with id: {} and " +
                "targetContext: {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_SAVE_IDENTITY_MAPPING("121", "Could not save identity mapping for item with id: {} and " +
                "targetContext: {}. Message: {}", CHECK_DATABASE),
        GET_PUBLISH_REQUEST_UUID_ERROR("122", "Could not get PublishRequest with uuid: {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_PERSIST_BUNDLE_HASH("123", "Could not save bundle hash for workpackage {}. Message: {}", CHECK_DATABASE),
        /*
        File exceptions
         */
        @Deprecated
        SHA_1_NOT_KNOW("124", "SHA-1 hashing algorithm is not known.", "Make sure SHA-1 is supported on this " +
                "platform."),
        /**
         * Hashing a file failed. The slots are the file, then the message.
         */
        COULD_NOT_GENERATE_HASH("125", "Could not generate hash for file {}. Message: {}", CHECK_APP_SERVER_LOG),
        /*
        Some more dao exceptions
         */
        COULD_NOT_GET_WORK_PACKAGE_UUID("126", "Could not get WorkPackage by uuid: {}. Message: {}", CHECK_DATABASE),
        /**
         * Codes 126 to 137 are work-package queries. They differ in which filters fill the leading
         * slots, and all except 137 end with a message slot.
         */
        COULD_NOT_SAVE_WORK_PACKAGE("127", "Could not save WorkPackage with uuid: {}. Message: {}", CHECK_DATABASE),
        /**
         * Five slots, the most of any event here, together with 134: host, portal, user, states,
         * message.
         */
        COULD_NOT_GET_WORK_PACKAGE_FOR_PORTAL_USER_STATES("128", "Could not get WorkPackages for host: {}, portal: " +
                "{}, user: {}, states: {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_GET_WORK_PACKAGE_FOR_PORTAL_STATES("129", "Could not get WorkPackages for host: {}, portal: {}, " +
                "states: {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_GET_WORK_PACKAGE_FOR_STATES("130", "Could not get WorkPackages for states: {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_GET_WORK_PACKAGE_FOR_PORTAL_USER("131", "Could not get WorkPackages for portal: {}, user: {}. Message: {}",
                CHECK_DATABASE),
        COULD_NOT_DELETE_WORK_PACKAGE("132", "Could not delete WorkPackage with uuid: {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_GET_WORK_PACKAGES("133", "Could not get WorkPackages. Message: {}", CHECK_DATABASE),
        /**
         * The since value comes fourth, after host, portal and user.
         */
        COULD_NOT_GET_WORK_PACKAGES_SINCE_FOR_USER("134", "Could not get WorkPackages for host: {}, portal: {}," +
                " user: {} since: {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_GET_WORK_PACKAGE_LIST_APPROVAL_STATES("135", "Could not get WorkPackageList for host: {}, " +
                "portal: {}, states: {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_GET_WORK_PACKAGE_LIST_STATES("136", "Could not get WorkPackageList for host: {}, portal: {}," +
                " states: {}. Message: {}", CHECK_DATABASE),
        /**
         * Only two slots, host and portal, and no message.
         */
        COULD_NOT_GET_WORK_PACKAGE_LIST_PORTAL("137", "Could not get WorkPackageList for host: {}, portal: {}",
                CHECK_DATABASE),
        /*
        configuration exceptions
         */
        HOST_ADDRESS_NOT_CONFIGURED("138", "{} host address not configured", CHECK_CONFIGURATION),
        /**
         * Codes 138 to 143 share one shape: the single leading slot names the host the setting
         * belongs to. For example, "CMS" yields "CMS host port not configured".
         */
        HOST_PORT_NOT_CONFIGURED("139", "{} host port not configured", CHECK_CONFIGURATION),
        HOST_CONTEXT_NOT_CONFIGURED("140", "{} host context path not configured", CHECK_CONFIGURATION),
        HOST_USERNAME_NOT_CONFIGURED("141", "{} host username not configured", CHECK_CONFIGURATION),
        HOST_PASSWORD_NOT_CONFIGURED("142", "{} host password not configured", CHECK_CONFIGURATION),
        HOST_NAME_NOT_CONFIGURED("143", "{} host name not configured", CHECK_CONFIGURATION),
        /**
         * Unlike its neighbours it has no slot; the host is written into the text.
         */
        CMS_REPOSITORY_ID_NOT_CONFIGURED("144", "CMS host repository id not configured", CHECK_CONFIGURATION),
        /**
         * Codes 145 to 147 have no slots and give a specific instruction instead of
         * CHECK_CONFIGURATION.
         */
        NO_FILE_STORE_LOCATION_CONFIGURED("145", "No file store location configured", "Add file store location to " +
                "the configuration"),
        NO_NAME_CONFIGURED("146", "No name configured for this orchestrator", "Add a name to the configuration"),
        PUBLISH_CHAIN_CONF_FILE_NOT_DEFINED("147", "No publish chain file was defined", "Add a configuration property " +
                "with a publish chain file location as the value."),

        COULD_NOT_UNLOCK_PORTAL("148", "Could not unlock portal {}. Message: {}", CHECK_PORTAL_SERVER),
        @Deprecated
        EXCEPTION_TRYING_TO_UNLOCK_WORKPACKAGE_FOR_UNLOCK_PORTAL("149", "Exception trying to unlock workpackages for " +
                "unlock portal {}", "Please check the message."),
        /**
         * The only event that uses CHECK_DATABASE_INTERACTION. Its one slot is the cause.
         */
        HIBERNATE_ERROR_GET_SESSION("150", "Hibernate error when acquiring session, cause: {}", CHECK_DATABASE_INTERACTION),
        CANCEL_APPROVAL_JOB_CLIENT_ERROR("151", "Could not cancel approval job {} on orchestrator {}. Message: {}",
                CHECK_TARGET_ORCHESTRATOR),
        /**
         * Identical text and action to code 48, CACHECLEAR_PORTALSERVER_ERROR; only the id
         * differs.
         */
        CACHECLEAR_PORTALSERVER_NOT_OK("152", "Failed to clear the mustache template cache at location: {}. Message: " +
                "{}", CHECK_PORTAL_SERVER),
        @Deprecated
        LIST_CMIS_OBJECT_NOT_FOUND_FOR_BUNDLE("153", "Failed to get cmis object while creating a bundle. Id: {}, repositoryId: {}",
                CHECK_CONTENT_SERVICES),
        /**
         * The message is the only slot.
         */
        PUBLISH_ORDERING_PORTAL_SERVER_ERROR("154", "Ordering items refs on portal server failed. Message: {}",
                CHECK_PORTAL_SERVER),
        /**
         * The remote orchestrator comes first, then the message.
         */
        GET_REQUEST_PUBLISH_STATES_COM_ERROR("155", "Could not get states on remote orchestrator {} for " +
                "PublishRequestPublishingJobs. Message: {}", CHECK_TARGET_ORCHESTRATOR),
        @Deprecated
        CMS_ATOM_PATH_NOT_CONFIGURED("156", "CMS atom path not configured", CHECK_CONFIGURATION),
        /**
         * Slots are host, portal, since and message. Code 134 has the same shape with the user
         * added third.
         */
        COULD_NOT_GET_WORK_PACKAGES_SINCE("157", "Could not get WorkPackages for host: {}, portal: {}, since: {}. " +
                "Message: {}", CHECK_DATABASE),
        /**
         * From here on, many events repeat the inline action "Please check the error message."
         * rather than using a constant, so changing that wording means editing each one.
         */
        COULD_NOT_GET_WORK_PACKAGES_METADATA("158", "Could not get WorkPackages metadata for host: {}, portal: {}. " +
                "Message: {}", "Please check the error message."),
        CMS_HOST_WAS_NOT_SET("159", "CMS host was not set. Message: {}", "Please check the error message."),
        /*
        Content services exceptions
         */
        CS_ERROR_IMPORTING_CONTENT_BUNDLE("160", "Content services error during importing content bundle. Message: {}",
                "Please check the error message."),
        /**
         * Codes 160 to 163 are content-services failures split by operation (import, export, lock,
         * unlock). Each takes only the message.
         */
        CS_ERROR_EXPORTING_CONTENT("161", "Content services error during exporting content. Message: {}", "Please check " +
                "the error message."),
        CS_ERROR_LOCKING_CONTENT("162", "Content services error during locking content. Message: {}", "Please check the " +
                "error message."),
        CS_ERROR_UNLOCKING_CONTENT("163", "Content services error during unlocking content. Message: {}", "Please check the " +
                "error message."),
        /**
         * Its slot is the request address, not a message.
         */
        GETTING_EXTERNAL_CONFIGURATION_ERROR("164", "Missing external configuration. Request address: {}", "Please check the " +
                "error message."),
        /*
       Other exceptions
         */
        APPROVAL_JOB_ID_MISSING("165", "Getting approval job by id failed, missing job id.", "Please check the error " +
                "message."),
        /**
         * Approval-job lookups: code 165 has no slot, while 166 takes the id that found nothing.
         */
        APPROVAL_JOB_WITH_ID_MISSING("166", "Approval job with the id {} was not found.", "Please check the error message."),
        /**
         * Codes 167 to 170 all report extracting a bundle from a file to a location. Here and in
         * 170 there is a third slot for the message; 168 and 169 stop at file and location.
         */
        EXTRACT_BUNDLE_FROM_FILE_SYSTEM_ERROR("167", "Failed extracting bundle from the file {} to the location {}, Message: {}", "Please check the error message."),
        BUNDLE_EXTRACTION_INVALID_ARCHIVE("168", "Failed extracting bundle from the file {} to the location {}", "Please check the error message."),
        PORTAL_IMPORT_EXTRACT_BUNDLE_ERROR("169", "Portal importing failed. Can not extract bundle from the file {} to the location {}", "Please check the error message."),
        PORTAL_IMPORT_UPLOAD_BUNDLE_EXTRACTION_ERROR("170", "Portal importing/uploading failed. Can not extract bundle from the file {} to the location {}, Message: {}", "Please check the error message."),
        /**
         * Codes 171 to 173 each name the one input that was not set, and none takes a slot.
         */
        CHECKING_FOR_APPROVAL_JOB_FAILED_ORCHESTRATOR_MISSING("171",
                "Checking for approval job failed, orchestrator was not set", "Please check the error message."),
        CHECKING_FOR_APPROVAL_JOB_FAILED_PUBLISHING_REQUEST_MISSING("172",
                "Checking for approval job failed, publishing request was not set", "Please check the error message."),
        CHECKING_FOR_APPROVAL_JOB_FAILED_APPROVAL_JOB_SATE_MISSING("173",
                "Checking for approval job failed, job state was not set", "Please check the error message."),
        /**
         * Codes 174 to 176 all print user, host and portal together. Each needs all three values,
         * even though each reports a different missing one.
         */
        GETTING_APPROVED_JOBS_OVERVIEW_USER_MISSING("174",
                "Checking for approval jobs overview failed, the user was not set, " +
                        "user={}; hostName={}; portalName={}", "A valid user must be specified."),
        GETTING_APPROVED_JOBS_OVERVIEW_HOST_MISSING("175",
                "Checking for approval jobs overview failed, the host was not " +
                        "set, user={}; hostName={}; portalName={}", "A valid host must be specified."),
        GETTING_APPROVED_JOBS_OVERVIEW_PORTAL_MISSING("176",
                "Checking for approval jobs overview failed, the portal was not " +
                        "set, user={}; hostName={}; portalName={}", "A valid portal must be specified."),
        /**
         * The slot receives the property name, not its value.
         */
        CONFIGURATION_LOCATION_PROPERTY_MISSING("177",
                "Loading the publishing chain failed due to the missing configuration" +
                        " location property. Property name: {}", "A valid location property must be specified."),
        /**
         * Reports a null stream and takes no slot.
         */
        COULD_NOT_SAVE_INCOMING_BUNDLE_STREAM_MISSING("178",
                "Saving incoming bundle stream failed, since the stream was null",
                "A valid bundle stream must be provided."),
        COULD_NOT_PARSE_METADATA_INPUT_STREAM("179", "Parsing content bundle metadata stream failed",
                "A valid bundle stream must be provided."),
        COULD_NOT_PARSE_METADATA_UNEXPECTED_DOCUMENT_TYPE("180",
                "Parsing content bundle metadata stream failed, unexpected " +
                        "document type received: {}", "Please provide a valid document."),
        /**
         * Codes 181 to 185 cover the inputs for saving and validating a bundle. Their slot counts
         * differ: 181 has one, 182 none, 183 three, 184 one and 185 two.
         */
        SAVING_BUNDLE_FAILED_STREAM_MISSING("181",
                "Saving bundle failed because the bundle stream was null, " +
                        " BaseLocation: {}", "Please provide a valid bundle stream."),
        SAVING_BUNDLE_FAILED_BASE_LOCATION_MISSING("182",
                "Saving bundle failed because the base location was null",
                "Please provide a valid base location."),
        SAVING_BUNDLE_FAILED_BUNDLE_TYPE_MISSING("183", "Saving bundle failed" +
                " because the bundle type was null,  BundleStream: {}, BaseLocation: {}, BundleType: {}",
                "Please provide a valid bundle type."),
        VALIDATION_BUNDLE_INPUT_VARIABLES_FAILED_MISSING_BUNDLE_TYPE("184", "Validation of bundle input variables" +
                " failed, bundle type is null,  BaseLocation: {}", "Please provide a valid bundle type."),
        VALIDATION_BUNDLE_INPUT_VARIABLES_FAILED_MISSING_BASE_LOCATION("185", "Validation of bundle input variables" +
                " failed, base location is null,  BaseLocation: {}, BundleType: {}",
                "Please provide a valid base location."),
        /**
         * Codes 186 and 187 split a failed lookup into a missing uuid (no slot) and a uuid that
         * matched nothing (uuid as slot). Codes 189 and 190 do the same for publishing requests.
         */
        GETTING_PUBLISHING_JOB_BY_UUID_ERROR_MISSING_UUID("186",
                "Getting publishing job by uuid failed, because uuid was null",
                "Please provide a valid uuid."),
        GETTING_PUBLISHING_JOB_BY_UUID_ERROR_NOT_FOUND("187",
                "Could not find a publishing job with uuid = {}.",
                "Please provide a valid uuid."),
        GETTING_PUBLISHING_REQUEST_BY_UUID_MISSING_UUID("189",
                "Getting publishing request by uuid failed, uuid is empty or null",
                "Please provide a valid uuid."),
        GETTING_PUBLISHING_REQUEST_BY_UUID_NOT_FOUND("190",
                "Could not find a publishing request with the uuid {}",
                "Please provide a valid uuid."),
        /**
         * The message places the failure in the setup of the bundle-hashing DAO. Its one slot is
         * the message.
         */
        COULD_NOT_INITIALIZE_RANDOM_GENERATOR("191",
                "Could not initialize random number generator during bundle hashing DAO" +
                        " construction. " +
                        "Message: {}", "Please inspect the error message."),
        /**
         * Codes 192 and 193 repeat the missing-versus-not-found split for work packages.
         */
        COULD_NOT_GET_WORK_PACKAGE_UUID_MISSING_UUID("192",
                "Could not get work package by UUID, uuid is empty",
                "Please provide a valid uuid."),
        @Deprecated
        COULD_NOT_GET_WORK_PACKAGE_UUID_NOT_FOUND("193",
                "Work package with the uuid = {} was not found",
                "Please provide a valid uuid."),
        /**
         * Codes 194 to 196 each reject one precondition for saving a work package: the package
         * must be present, its id must still be null, and its portal name must be set.
         */
        SAVING_WORKPACKAGE_IS_NULL("194", "Can't save work package, working package is null",
                "Please provide a valid work package."),
        SAVING_WORKPACKAGE_ID_IS_NOT_NULL("195", "Can't save work package, working package id is not null",
                "Please provide a valid work package with null id."),
        SAVING_WORKPACKAGE_PORTAL_NAME_IS_MISSING("196", "Can't save work package, portal name is null",
                "Please provide a valid portal name."),
        /**
         * Codes 197 to 200 always take host then portal as their two slots; the text says which of
         * the two was missing.
         */
        GETTING_WORK_PACKAGES_HOST_MISSING("197",
                "Getting work packages by the portal host {} and the portal name {}" +
                        " failed, portal host is missing", "Please provide a valid portal host."),
        GETTING_WORK_PACKAGES_PORTAL_NAME_MISSING("198",
                "Getting work packages by the portal host {} and the portal name {}" +
                        " failed, portal name is missing", "Please provide a valid portal name."),
        GETTING_WORK_PACKAGES_METADATA_PORTAL_HOST_MISSING("199",
                "Getting work package metadata by the portal host {} and the portal name {}" +
                        " failed, portal host is missing", "Please provide a valid portal host."),
        GETTING_WORK_PACKAGES_METADATA_PORTAL_NAME_MISSING("200",
                "Getting work package metadata by the portal host {} and the portal name {}" +
                        " failed, portal name is missing", "Please provide a valid portal name."),
        /**
         * Codes 201 and 202 concern the repository mapped to a portal. The first takes only the
         * portal; the second adds a message.
         */
        MAPPED_REPO_DOES_NOT_EXIST("201", "Portal does not exist or there is no repository configured for portal: {}",
                "Check that the target portal exists and has a content repository"),
        MAPPED_REPO_COMMUNICATION_EXCEPTION("202", "Could not communicate with portal server for portal {}. Message {}",
                "Check that portal server is configured correctly and is running and the portal exists"),
        VALIDATION_CONTENT_ITEM_SERVER_ERROR("203", "Validating publish dependencies failed. Message: {}",
                CHECK_PORTAL_SERVER),
                /**
                 * Has no slot, and its action is inline, like SHA_1_NOT_KNOW at code 124.
                 */
                SHA_512_NOT_KNOWN("204", "SHA-512 hashing algorithm is not known.",
                "Make sure SHA-512 is supported on this " +
                        "platform."),
        /**
         * The update counterpart of code 194. Code 206 below covers the database failure on
         * update.
         */
        UPDATING_WORKPACKAGE_IS_NULL("205", "Can't update work package, working package is null",
                "Please provide a valid work package."),
        COULD_NOT_UPDATE_WORK_PACKAGE("206", "Could not update WorkPackage with uuid: {}. Message: {}",
                CHECK_DATABASE),
        /**
         * Codes 207 to 209 have no slots. Code 209 writes the same text as CHECK_DATABASE inline.
         */
        PUBLISHING_REQUEST_UUID_IS_EMPTY("207", "Publish Request UUID cannot be empty or null. ",
                "Please provide a valid uuid."),
        GETTING_PUBLISH_REQUEST_WORKPACKAGE_IS_NULL("208", "Workpackage cannot be null. ",
                "Please provide a valid workpackage."),
        GETTING_PUBLISH_REQUESTS_FROM_WORKPACKAGE_FAILED("209", "Getting publish requests failed.",
                "Check the database"),
        /**
         * Codes 210 to 216 concern nodes. The reads and writes use CHECK_DATABASE, while 212 and
         * 214 report a null id or an empty name.
         */
        COULD_NOT_SAVE_NODE("210", "Could not save node {}. Message: {}", CHECK_DATABASE),
        COULD_NOT_UPDATE_NODE("211", "Could not update node {}. Message: {}", CHECK_DATABASE),
        NODE_ID_IS_MISSING("212", "Node id cannot be null.", "Please provide a valid node id."),
        COULD_NOT_GET_NODE("213", "Could not get node {}. Message: {}", CHECK_DATABASE),
        NODE_NAME_IS_MISSING("214", "Node instance name cannot be null or empty.",
                "Please provide a valid node instance name."),
        /**
         * This and code 216 take only the message.
         */
        COULD_NOT_GET_MASTER_NODE("215", "Could not get the master node. Message: {}", CHECK_DATABASE),
        /**
         * The semicolon ends the constant list. Anything added after it must be a field or method,
         * not another constant.
         */
        COULD_NOT_GET_ANY_NODE("216", "Could not get the nodes. Message: {}", CHECK_DATABASE);


        /**
         * These fields mirror WARN's. The two enums implement different interfaces, and an enum
         * cannot extend another type, so the layout is repeated.
         */
        private final String id;
        private final String message;
        private final String action;

        /**
         * Appends SUFFIX just as WARN's constructor does, so code "216" gives the id "216INT".
         */
        private ERROR(String pId, String pMessage, String pAction) {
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

        @Override
        public ILogEvent.LogLevel getLevel() {
            // Every ERROR constant reports this level, whatever group its code falls in.
            return ILogEvent.LogLevel.ERROR;
        }

    }

    /**
     * Private constructor when all are static members.
     */
    private LogEvents() {
    }

}
