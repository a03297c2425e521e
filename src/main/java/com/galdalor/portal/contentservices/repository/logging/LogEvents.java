/*
 * Defines the warning and error log events of the content repository. Each enum constant bundles a
 * short numeric code, a message template and a suggested remedy. Both nested enums take these
 * three strings in their constructors, append the shared SUFFIX to the code to form the event id,
 * and return the stored values through their getters. Because the constants implement WarnLogEvent
 * and ErrorLogEvent, logging code typed against those interfaces can read the id, message, action
 * and level from any of them. Messages use {} markers as positional slots for runtime values.
 */
package com.galdalor.portal.contentservices.repository.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Log events of the repository, for warn and error messages.
 *
 * Each event has an id, a message and a suggested action.
 */
public interface LogEvents {
    /**
     * Both enum constructors append this to every numeric code, so the code "100" becomes the id
     * "100CRP". As an interface field it is public, static and final even without the modifiers.
     * Changing it changes every event id in both enums at once.
     */
    public static final String SUFFIX = "CRP";
    /**
     * Holds the same remedy wording that the repository-missing ERROR constants, codes 205 to 218,
     * spell out as their own literals. Because those constants do not refer to this field, editing
     * it leaves their action text unchanged.
     */
    public static final String CHECK_MISSING_REPO = "Make sure the repository is created";

    /**
     * Warn messages
     */
    enum WARN implements WarnLogEvent {
        /**
         * Warning codes lie between 100 and 113, which is between the ERROR ranges of 1 to 99 and
         * 200 onward, so no suffixed id is shared between the two enums. Arguments are positional
         * as id, message and action. Since all three are Strings, a swapped pair still compiles.
         */
        SCHEDULER_THREADS_SHUTDOWN_ERROR("100", "Couldn't gracefully shut down the scheduler threads.", "Verify scheduler configuration."),
        SCHEDULER_THREADS_SHUTDOWN_INTERRUPT("101", "Interrupted while waiting for the scheduled threads to shut down, possible resource leakage.", "Verify scheduler configuration."),
        CONTENTSERVICES_PROPERTIES_DEPRICATED("102", "[DEPRECATED] The file contentservices.properties was found on the classpath.", "Configurationfile is deprecated and may be removed in the future, move your configuration settings to the central properties file (eg. backbase.properties)"),
        OBJECT_INPUT_STREAM_WARNING("103", "Error retrieving the input stream, the new content result empty.", "Verify object's content and its availability."),
        /**
         * The {} marker is a positional slot for the rendition supplied at log time. The template
         * itself is the same for every occurrence of the event.
         */
        RENDITION_INPUT_STREAM_IS_NULL("104", "Input stream for rendition: [{}] is null.", "Check if rendition exists."),
        JNDI_LOOKUP_WARNING("105", "Exception @ JNDI lookup.", "Check that JNDI resource: [{}] is configured."),
        OBJECT_ID_OR_PROPERTIES_MISSING_WARNING("106", "Object id or its properties are missing.", "Verify if object has id and properties set."),
        /**
         * The slot sits inside a bracketed key:value pair, so a filled message reads like "Can't
         * find object [objectId:abc]." for the id abc.
         */
        OBJECT_NOT_FOUND_WARNING("109", "Can't find object [objectId:{}].", "Verify if object exists in repository."),
        OBJECT_CANT_BE_VERSIONED("110", "Object with [objectId:{}] cannot be versioned.", "Verify if object's base type is document and if it is versionable (property [isVersionable])"),
        OBJECT_NOT_CHECKED_OUT("111", "Object with [objectId:{}] is not checked out.", "Verify that object is checked out."),
        /**
         * Two slots, filled in order with the object id and then the exception message. For
         * example, the values 42 and "disk full" give "IOException while reverting object with id:
         * 42. Message disk full".
         */
        IO_ERROR_DURING_REVERT("112", "IOException while reverting object with id: {}. Message {}", "Check message and file system"),
        GETTING_CONTENT_BY_ID_NOT_FOUND("113", "Content with id = {} was not found", "Check logs.");

        /**
         * Holds the suffixed form built in the constructor. The message and action fields keep
         * their raw templates, with any {} slots left unfilled.
         */
        private final String id;
        private final String message;
        private final String action;

        /**
         * Runs once per constant while the enum is initialized, so the concatenation with SUFFIX
         * happens a single time and getId never rebuilds the string. Enum constructors are
         * implicitly private, so the modifier adds nothing.
         */
        private WARN(final String id, final String message, final String action) {
            this.id = id + SUFFIX;
            this.message = message;
            this.action = action;
        }

        /**
         * Returns the suffixed id, such as "102CRP", never the bare code passed to the
         * constructor.
         */
        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public String getMessage() {
            // Returns the template as written. Substituting values into its {} slots is left to
            // whatever code logs the event.
            return this.message;
        }

        @Override
        public String getAction() {
            return this.action;
        }

        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }
    }

    /**
     * Error messages
     */
    enum ERROR implements ErrorLogEvent {
        /**
         * Error codes start at 1. The constructor only appends SUFFIX and checks nothing, so
         * whoever adds a constant must keep its code distinct across both enums. Otherwise two
         * events would share an id.
         */
        REPOSITORY_INITIALIZATION_ERROR("1", "Error during initialization.", "Verify configuration."),
        RENDITION_CONTENT_STREAM_DELETE_ERROR("2", "Error deleting content stream because it doesn't exists. Rendition name: [{}].", "Verify that rendition content exists."),
        OBJECT_DATA_CONTENT_STREAM_DELETE_ERROR("3", "Can't delete content stream because it doesn't exists. Object name: [{}].", "Verify that object content exists."),
        RENDITION_INPUT_STREAM_DOESNT_EXIST_ERROR("4", "Can't get input stream for rendition: [{}].", "Verify that rendition content exists."),
        OBJECT_DATA_INPUT_STREAM_DOESNT_EXIST_ERROR("5", "can't get input stream for object: [{}].", "Verify that object content exists."),
        OBJECT_INPUT_STREAM_IS_NULL_ERROR("6", "Input stream is null for object: [{}]", "Make sure that object has content."),
        OBJECT_CONTENT_CREATION_ERROR("7", "Error creating content for object: [{}].", "Verify object's content and its availability."),
        OBJECT_INPUT_STREAM_CLOSING_ERROR("8", "Error closing input stream", "Verify object's content and its availability."),
        RENDITION_CONTENT_STREAM_CREATION_ERROR("9", "Error creating content for rendition: [{}].", "Verify object's content and its availability."),
        OBJECT_CONTENT_STREAM_UPDATE_ERROR("10", "Can't update input stream for object: [{}] at location {}", "Verify object's content and its availability."),
        DB_CONNECTION_CLOSING_ERROR("11", "Exception @ closing the DB connection", "Check database connection settings."),

        /**
         * These three events cover reflective lookups and calls. Each puts the name of the failing
         * class, listener or method in its single slot.
         */
        CLASS_IS_NOT_IN_CLASSPATH_ERROR("12", "Class: [{}] is not in classpath.", "Check if class is in classpath"),
        LISTENER_NOTIFICATION_ERROR("13", "Error while notifying the listener: [{}]", "Check listener definition."),
        LISTENER_METHOD_INVOCATION_ERROR("14", "Method: [{}] invocation error.", "Check method definition."),

        OBJECT_ID_IS_NOT_PROVIDED_ERROR("15", "ObjectId is not provided.", "Check for objectId property"),

        /**
         * Two slots, object first and repository second. For example, doc-1 and main give "Object
         * [doc-1] doesn't exist in repository [main]".
         */
        OBJECT_CAN_NOT_BE_FOUND_ERROR("16", "Object [{}] doesn't exist in repository [{}]", "Verify that object exists."),
        OBJECT_UNKNOWN_TYPE_ERROR("17", "Object's type is not defined in repository", "Verify that type is defined for the object."),
        OBJECT_OF_TYPE_CREATION_ERROR("18", "Can't create object of base type [{}]", "Verify that selected type is subtype of one of the base types (document or folder)"),
        OBJECT_MOVE_ERROR("19", "Error moving object", "Verify if there is an object with the same path in target folder."),
        OBJECT_PROPERTIES_UPDATE_ERROR("20", "Error updating properties.", "Verify if properties are correctly set."),
        
        /**
         * The slot carries the validator name or the query text that could not be handled.
         */
        VALIDATOR_CREATION_ERROR("21", "Error creating validator: [{}]", "Verify if validator is defined correctly."),
        INVALID_QUERY_ERROR("22", "Invalid Query : [{}].", "Verify the query."),
        OBJECT_PROPERTIES_NOT_SET_ERROR("23", "createDocument failed! Properties must be set.", "Verify if properties are set."),
        OBJECT_UPDATE_NOT_FOUND_ERROR("24", "Repository document could not be updated for path: [{}].", "Verify object's path."),
        ROOT_CANT_BE_DELETED_ERROR("25", "ROOT folder can't be deleted", "Verify that operation is not trying to delete the root folder."),

        /**
         * Codes 26 to 30 report failures on content streams and input streams. Only the deletion
         * events name the object or stream in a slot.
         */
        CONTENT_STREAM_DELETION_ERROR("26", "Error deleting content stream of object: [{}].", "Verify that content stream exists and it is not locked."),
        CONTENT_STREAM_CANT_BE_NULL("27", "Content stream can't be null.", "Verify that content stream is not null."),
        RENDITION_STREAM_DELETE_ERROR("28", "Error deleting rendition's content stream: [id:{}].", "Verify if stream exists and it is not locked."),
        INPUT_STREAM_OPENING_ERROR("29", "Error opening input stream.", "Verify that input stream exists and it is not locked."),
        IO_EXCEPTION_ERROR("30", "IO Exception.", "Verify input stream."),

        /**
         * Two slots inside one bracket, the object id first and the stream id second, so the
         * values 7 and s1 give "[objectId:7, streamId:s1]".
         */
        CONTENT_STREAM_RETRIEVAL_ERROR("31", "Error getting content stream [objectId:{}, streamId:{}].", "Verify if content stream exists."),
        CONTENT_STREAM_NOT_ALLOWED("32", "Content stream not supported by type: [{}]", "Avoid trying to set the ContentStream for the provided type, or verify your content types configuration"),
        CONTENT_PARENT_FOLDER_NOT_FOUND("34", "Can't find parent folder by path: [{}]", "Check if folder exists."),
        FILE_MOVE_ERROR("35", "Error moving file: [{}].", "Check file's path."),
        OBJECT_BY_PATH_NOT_FOUND_ERROR("36", "Repository object with path: [{}] doesn't exist", "Verify object's path. Object might be moved from original path."),
        /**
         * Codes 37 to 44 report operations refused because an entity, id, object or query is null.
         * None of them has a slot, since there is no value to print.
         */
        SAVING_NULL_ENTITY_FAILED("37", "Saving nulll entity failed", "Please check the logs"),
        FINDING_OBJECT_FAILED_ID_IS_NULL("38", "Reading object failed, id is null", "Please check the logs"),
        FINDING_REFERENCE_OBJECT_FAILED_ID_IS_NULL("39", "Reading object reference failed, id is null", "Please check the logs"),
        DELETING_OBJECT_FAILED_ID_IS_NULL("40", "Deleting object failed, id is null", "Please check the logs"),
        DELETING_OBJECT_FAILED_OBJECT_IS_NULL("41", "Deleting object failed, object is null", "Please check the logs"),
        UPDATING_OBJECT_FAILED_OBJECT_IS_NULL("42", "Deleting object failed, object is null", "Please check the logs"),
        QUERYING_OBJECTS_FAILED_QUERY_IS_NULL("43", "Deleting object failed, object is null", "Please check the logs"),
        INSERTING_UPDATING_OBJECT_FAILED_OBJECT_IS_NULL("44", "Inserting/updating an object failed, object is null", "Please check the logs"),
        /**
         * Codes 45 and 51 to 54 report a lookup that returned more than one result where one was
         * required. The slots hold the lookup keys in the order they appear in the text.
         */
        NON_UNIQUE_RESULT_DURING_OBJECT_RETRIVAL("45", "Geting an object with id = {} failed, non-unique result retrieved", "Make sure the object is unique."),
        CMIS_UPDATING_NULL_OBJECT("46", "Updating a null object failed", "Can not update an object that is null."),
        CMISS_UPDATE_CONSTRAINT_VIOLATION("47", "Coinstraint violation while updating a CMIS object with id = {}", "Check the CMIS constraints."),
        NULL_CONTENT_CREATION("48", "Can not create a content that is null, path = {}", "Check the logs."),
        CONTENT_CREATION_CONSTRAINT_VIOLATION("49", "Constraints violation during content creation, path = {}", "Check the logs."),
        CONTENT_CREATION_CONSTRAINT_EXCEPTION_NO_PATH("50", "Can not create content due to constraint violations", "Check the logs."),
        CONTENT_RETRIVAL_BY_PATH_NON_UNIQUE_RESULT("51", "Content with the path = {} retrival failed, non-unique result", "Check if the content item is unique."),
        /**
         * Two slots, path then version. For example, /a and 3 read "Content with the path = /a and
         * version = 3 retrival failed, non-unique result".
         */
        CONTENT_RETRIVAL_BY_PATH_AND_VERSION_NON_UNIQUE_RESULT("52", "Content with the path = {} and version = {} retrival failed, non-unique result", "Check if the content item is unique."),
        LATEST_CONTENT_RETRIVAL_BY_VERSION_SERIES_ID_NON_UNIQUE_RESULT("53", "Content retrival by the version series id = {} failed, non-unique result", "Check if the content item is unique."),
        GETTING_RENDITION_BY_OBJECT_ID_STREAM_ID_NON_UNIQUE("54", "Rendition retrival for object id = {} and stream id = {} failed, non-unique result", "Check if the rendition is unique."),
        CREATE_ALLOWABLE_ACTIONS_UNKNOWN_BASE_TYPE("55", "Create allowable actions failed, due to unknown base type with id = {}", "Check the logs."),
        /**
         * Codes 56 and 57 both take the object id first and the repository id second. Code 57 is
         * the variant whose text calls the error unexpected.
         */
        DELETE_OBJECT_OR_CANCEL_CHECKOUT("56", "Deleting object with cancelling checkout failed, object id = {}, repository id = {}", "Check the logs."),
        DELETE_OBJECT_OR_CANCEL_CHECKOUT_UNEXPECTED("57", "Unexpected error while deleting object with cancelling checkout, object id = {}, repository id = {}", "Check the logs."),
        /**
         * Here the order is target id first, then object id, which is the reverse of the
         * object-then-repository pattern above.
         */
        FOLDER_MOVE_TO_ITSELF("58", "Can't move folder to itself, target id = {}, object id = {} ", "Check the logs."),
        REPOSITORY_OBJECT_QUERY_FAILED("59", "Can't move folder to itself, error = {}", "Check the logs."),
        GETTING_ALLOWABLE_ACTIONS("60", "Can't retrieve allowable actions for object {} in repository {}", "Check the logs."),
        CHECKING_OUT("61", "Can't retrieve allowable actions for object {} in repository {}", "Check the logs."),
        FOLDER_CREATION_NULL_PROPERTIES("62", "Null properties during folder reation", "Provide valid properties."),
        GETTING_REPOSITORY_INFO_NOT_FOUND("63", "Getting repository {} info failed, repository not found", "Check if the repository exist."),
        NULL_QUERY_WHILE_GENERATING_QUERY_MAPPING("64", "Null querry occured during query mapping", "Check if the query is valid."),
        CAN_NOT_CANCEL_CHECKOUT_WHILE_UNLOCK_A_RESOURSE("65", "Cannot cancel checkout during unlocking a resourse", "Inspect the logs."),
        CAN_NOT_CANCEL_UNLOCK_A_RESOURSE("66", "Cannot unlock a resourse {}", "Inspect the logs."),
        FOLDER_NOT_FOUND_WHILE_GETTING_CHILDREN("67", "Folder with id = {} was not found while getting its chilldren", "Inspect the logs."),
        /**
         * Two slots, the versioning state first and the document second.
         */
        DOCUMENT_CREATION_INVALID_VERSIONING_STATE("68", "Invalid versioning state {} during document {} creation", "Inspect the logs."),
        DOCUMENT_CEATION("69", "Error during document creation", "Inspect the logs."),
        FOLDER_CREATION_INVALID_NAME("70", "{} is an invalid folder name", "Provide a valid folder name."),
        FOLDER_CREATION_PARENT_MISSING("71", "Parent folder with id = {} is missing during folder creation", "Check logs."),
        /**
         * Has no slot. The event only states that reading a partial range of a stream by offset
         * and length is not supported.
         */
        GET_CONTENT_STREAM_OFFSET_LENGTH_NOT_SUPPORTED("72", "Offset and content lenght are not supported for content stream retrival", "Check logs."),
        GETTING_DOCUMENT_CONTENT_STREAM("73", "Can not retrieve the content stream for the document {}", "Check logs."),
        UPDATED_OBJECT_ALREADY_EXIST("74", "Updated object {} already exist.", "Check logs."),
        MOVED_OBJECT_ALREADY_EXIST("75", "Updated object {} already exist.", "Check logs."),
        SINGLE_VERSION_DELETE("76", "Deleting only a single version is not supported!", "Check logs."),
        /**
         * Codes 77 to 82 cover creation with a bad type, edits to locked objects, and check-out or
         * check-in refusals. Where present, the slot holds the object id or type.
         */
        CREATE_DOCUMENT_INVALID_TYPE("77", "Invalid object type = {} that is being created", "Check logs."),
        OBJECT_IS_LOCKED("78", "Can not modify the locked object", "Unlock the object before modification."),
        DOCUMENT_ALREADY_CHECKED_OUT("79", "Object with id = {} is already checked out", "Check the logs."),
        DOCUMENT_CHECK_OUT_NOT_LATEST_VERSION("80", "Checking out failed because the object with id = {} is not the latest version of the document", "Check the logs."),
        DOCUMENT_CHECK_OUT_NOT_ALLOWED("81",  "Checking out of the object with id = {} is not allowed.", "Check the logs."),
        DOCUMENT_CHECK_IN_NOT_SUPPORTED("82", "Stream is not supported for {}.", "Check the logs."),
        VERSIONING_GETTING_OBJECT_BY_ID("83", "Object with id = {} was not found.", "Check the logs."),
        /**
         * Codes 84, 85 and 99 report a missing piece found during a version revert. The slot holds
         * an object id in 84 and a path in 85 and 99.
         */
        REVERT_VERSION_VERSION_TO_REVERT_IS_MISSING("84", "Version to revert of the object with id {} was not found during version revert.", "Check the logs."),
        REVERT_VERSION_CONTENT_IS_MISSING("85", "Object at path = {} was not found during version revert.", "Check the logs."),
        PROPERTY_DEFINITION_MISSING_DURING_CREATION("86", "Property definition to create is missing.", "Check the logs."),
        PROPERTY_DEFINITIONS_MISSING_DURING_CREATION("87", "Property definitions to create are missing.", "Check the logs."),
        BASE_TYPE_IMPLEMENTATION_CRATION_UNKNOWN_BASE_TYPE("88", "Unknown base type = {} during base type implementation creation.", "Check the logs."),
        /**
         * Two slots, the type id first and the repository id second.
         */
        GET_TYPE_BY_ID_NOT_FOUND("89", "Type with ID = {} was not found in repository with ID = {}.", "Check the logs."),
        /**
         * The slot receives the depth value that was found invalid.
         */
        GET_TYPE_DESCENDANTS_INVALID_DEPTH("90", "Invalid depth = {} while getting type descendants", "Provide a valid depth."),
        UNEXPECTED_LOCKING_EXCEPTION("91", "Unexpected exception while locking content, {}", "Check the logs."),
        UNEXPECTED_UNLOCKING_EXCEPTION("92", "Unexpected exception while unlocking content, {}", "Check the logs."),
        UNEXPECTED_LOCKING_ACTION_EXCEPTION("93", "Unexpected exception while performing locking action, {}", "Check the logs."),
        NULL_CONTENT_CREATION_NO_PATH("94", "Can not create content that is null", "Check the logs."),
        UNEXPECTED_CS_EXCEPTION_DURING_OBJECT_OF_TYPE_CREATION_ERROR("95", "Unexpected error while creating content services object", "Check the logs."),
        /**
         * Two slots, the change token first and the resource second.
         */
        CHANGE_TOKEN_OUT_OF_DATE("96", "Change token {} is out of date for resource {}", "Check the logs."),
        GETTING_DOMAIN_PROPERTY_NOT_FOUND("97", "No property with name {} found", "Make sure the requested property is correct."),
        GETTING_OBJECT_BY_SERIES_VERSION_ID_AND_VERSION_NOT_FOUND("98", "Object version = {} is not found ", "Make sure version is correct."),
        REVERT_VERSION_LATEST_VERSION_IS_MISSING("99", "Latest version of the object at path = {} was not found during version revert.", "Check the logs."),
        /**
         * Codes jump from 99 to 200 because 100 to 113 belong to WARN. The codes used in this enum
         * run up to 221.
         */
        DELETING_OBJECT_FAILED_OBJECT_IS_PUBLISHED("200", "Deleting object with id = {} failed, object is in published state", "Please unpublish the object first"),
        /**
         * Two slots, the source reference first and the target reference second. The event is
         * logged when the relationship target cannot be resolved.
         */
        RELATIONSHIP_TARGETOBJECT_NOT_FOUND("201", "The target of content relationship with source reference = {} and target reference = {} could not be found", "Verify that target object exists."),
        CANNOT_GET_JSON_INSTANCE_FROM_CONTENT_STREAM("202", "Cannot retrieve structured content instance from content stream {}", "Check the logs"),
        UNEXPECTED_CS_EXCEPTION_DURING_SC_RELATIONSHIP_PROCESSING("203", "Unexpected error while processing structured content relationships", "Check the logs."),
        DELETING_OBJECT_FAILED_OBJECT_IS_USED("204", "Deleting object failed, object is used", "Please check the logs"),
        /**
         * Codes 205 to 218 each report a repository id that could not be found. The operation it
         * was needed for is written into the text, and all of them repeat the CHECK_MISSING_REPO
         * wording as their action.
         */
        REPOSITORY_MISSING_FOR_DELETE("205", "Repository {} could not be found for delete", "Make sure the repository is created"),
        REPOSITORY_MISSING_FOR_STREAM("206", "Repository {} could not be found for get content stream", "Make sure the repository is created"),
        REPOSITORY_MISSING_FOR_BY_PATH("207", "Repository {} could not be found for get object by path", "Make sure the repository is created"),
        REPOSITORY_BY_PATH_VERSION("208", "Repository {} could not be found for get object by path and version", "Make sure the repository is created"),
        REPOSITORY_NOT_FOUND_FOR_RELATION("209","Repository {} could not be found for get relationships","Make sure the repository is created"),
        REPOSITORY_MISSING_REPOSITORY_SERVICE("210","Repository {} could not be found for CmisRepositoryService","Make sure the repository is created"),
        REPO_MISSING_CREATE_RENDITION("211","Repository {} could not be found while creating a rendition","Make sure the repository is created"),
        REPO_MISSING_UPDATE_RENDITION("212","Repository {} could not be found while updating a rendition","Make sure the repository is created"),
        REPO_MISSING_DELETE_RENDITION("213","Repository {} could not be found while deleting a rendition","Make sure the repository is created"),
        SOURCE_REPO_MISSING_CREATE_RELATIONS("214","Repository {} for source item could not be found while creating a relationships","Make sure the repository is created"),
        TARGET_REPO_MISSING_CREATE_RELATIONS("215","Repository {} for target item could not be found while creating a relationships","Make sure the repository is created"),
        SOURCE_REPO_MISSING_CREATE_RELATION("216","Repository {} for source item could not be found while creating a relationship","Make sure the repository is created"),
        TARGET_REPO_MISSING_CREATE_RELATION("217","Repository {} for target item could not be found while creating a relationship","Make sure the repository is created"),
        REPO_MISSING_WHILE_FETCH_REPO("218","Repository {} could not be found while fetching","Make sure the repository is created"),
        ERROR_READING_CONTENT_STREAM("219", "Exception while determining content stream length. Message {}", "Check the message"),
        /**
         * Two slots, the shared content item first and the failure reason second.
         */
        ERROR_SHARED_CONTENT_IMPORT("220", "Could not import shared content: {}, the reason: {}", "Check the message"),
        /**
         * The semicolon after this last constant is required before the fields and constructor. A
         * new constant goes before it, with a comma added to the current last entry.
         */
        ERROR_SHARED_CONTENT_UUID_CONFLICT("221", "Conflict importing shared content: {}. Existing UUID with different OBJECT_TYPE_ID detected", "Incoming OBJECT_TYPE_ID should match existing one for the same UUID");
        
        /**
         * Holds the suffixed id, such as "1CRP" for REPOSITORY_INITIALIZATION_ERROR, fixed once
         * when the constant is created.
         */
        private final String id;
        private final String message;
        private final String action;

        /**
         * Works the same way as the WARN constructor. It runs once per constant and stores the
         * code with SUFFIX appended, so the three strings must be passed in id, message, action
         * order.
         */
        private ERROR(final String id, final String message, final String action) {
            this.id = id + SUFFIX;
            this.message = message;
            this.action = action;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public String getMessage() {
            // Returns the unformatted template, including any {} slots, for the logging code to
            // fill.
            return this.message;
        }

        @Override
        public String getAction() {
            // Returns the remedy text exactly as given to the constructor. No action template here
            // contains a slot.
            return this.action;
        }

        /**
         * The level is not stored per constant, so every constant in this enum reports the same
         * level and none can choose its own.
         */
        @Override
        public ILogEvent.LogLevel getLevel() {
            return ILogEvent.LogLevel.ERROR;
        }
    }
}
