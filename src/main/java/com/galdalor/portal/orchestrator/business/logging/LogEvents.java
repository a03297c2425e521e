/*
 * Defines log events as constants of two nested enums, one for warnings and one for errors, each
 * implementing its matching commons interface. Every constant holds three strings: a numeric code,
 * a message template whose {} marks are placeholders for values, and a suggested action for
 * whoever reads the log. The constructors append SUFFIX to the code, so the stored id is the code
 * plus "BUS". Each enum reports one fixed level, so a constant's severity follows from the enum it
 * is declared in. Action texts used by several constants are private constants of the outer class,
 * which serves only as a namespace.
 */
package com.galdalor.portal.orchestrator.business.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Final, and with the private constructor below it cannot be instantiated either; callers reach
 * the events as LogEvents.WARN.X or LogEvents.ERROR.X.
 */
public final class LogEvents {

	// Commons
	private static final String CHECK_REMOTE_ORCHESTRATOR = "Check remote orchestrator logs or network for more information";
	/**
	 * These action texts are private, so only the enum constants in this class use them, and
	 * editing one changes the action of every constant that references it; CHECK_PORTAL_SERVER,
	 * for example, is shared by each ERROR constant with codes 109 to 125, by 86, 88, 100 and 168,
	 * and by WARN 504 and 507.
	 */
	private static final String CHECK_PORTAL_SERVER = "Check portal server logs or network for more information";
	private static final String CONTACT_BACKBASE_SUPPORT = "Contact Backbase Support";
	/**
	 * Shared by four ERROR constants, 81, 87, 95 and 105, each of which reports that no content
	 * host is configured.
	 */
	private static final String ADD_CONTENT_SERVICES = "Add a content services host to the configuration file.";
	private static final String CHECK_CONTENT_SERVICES = "Check content services for more information";
	/**
	 * Referenced once, by WARN code 510.
	 */
	private static final String CHECK_CONFIGURATION = "Check Orchestrator configuration (backbase.properties)";
	/**
	 * Appended by both enum constructors to every code, so the code "35" is stored and returned by
	 * getId as "35BUS". Changing this value changes every id in both enums at once.
	 */
	private static final String SUFFIX = "BUS";

	/**
	 * Private and empty, so no instance of the holder class can be created; it holds only
	 * constants and nested types.
	 */
	private LogEvents() {
	}

	/**
	 * Warning-level events; getLevel returns WARN for every constant whatever its code. Codes here
	 * mix low numbers with the 500 range, and none of them is repeated in ERROR, so a new constant
	 * in either enum needs a number that neither enum uses yet.
	 */
	public enum WARN implements WarnLogEvent {

		/**
		 * Constructor arguments are, in order, the code, the message template and the action. Here
		 * the two {} placeholders stand for the job uuid and then the host, in the order the text
		 * names them.
		 */
		APPROVALJOB_NOT_UPDATEABLE("35", "Attempted to update ApprovalJob with uuid: {} on host: {}", "Check the orchestrator configuration chains"),
		CONFIGURATION_PUBLISHCHAINS_ERROR("64", "PublishChain with name {} not found in configuration. A user may have tried to publish without the ui", "No action required"),
		/**
		 * Uses CHECK_REMOTE_ORCHESTRATOR, as do 103 and 500 in this enum and 74 and 75 in ERROR.
		 */
		CANNOT_MONITOR_ORCHESTRATOR("66", "Could not monitor progress of jobs on target orchestrator {}. Message: {}", CHECK_REMOTE_ORCHESTRATOR),
		GET_ACTIVE_AUTHORISATION_FAIL("68", "{} attempted to get active WorkPackages but is not a publisher", "No action required"),
		UPDATE_APPROVALJOB_OUTSIDE_OF_EDITORIAL("70", "User {}, attempted to update an approvalJob in an environment other than editorial", "Verify orchestrator proxy settings and that users cannot access the environment directly"),
		ORCHESTRATOR_NOT_FOUND("85", "Looking for orchestrator '{}' which is not present in configuration. A user may have tried to use orchestrator without the ui", "No action required"),
		PUBLISH_TO_PORTAL_SERVER_DATA_EXCEPTION("90", "DataException while publishing {}: Message: {}", "Check the publish bundle or contact Backbase support."),
		@Deprecated CMIS_ITEM_NOT_FOUND("92","Failed to lock content items could not find a content item in the publication set({})", "No action required"),
		EXCEPTION_DURING_EXPORT("93", "An exception occurred while processing export request. Message: {}", "No action required"),
		EXCEPTION_DURING_IMPORT("94", "Exception occured while processsing the import request. Message: {}", "No action required"),
		USER_ATTEMPTED_TO_CANCEL("96", "User {} attempted to cancel work package owned by user {}", "No action required"),
		PUBLISH_TO_PORTAL_SERVER_RUNTIME_EXCEPTION("102", "OrchestratorRuntimeException while publishing {}: Message: {}", "Check the publish bundle or contact Backbase support."),
		/**
		 * The template has no placeholder, so the logged text is fixed and names neither the items
		 * nor the host involved.
		 */
		COULD_NOT_UNLOCK_ON_REMOTE_ORCHESTRATOR ("103", "Could not unlock on remote orchestrator", CHECK_REMOTE_ORCHESTRATOR),
		@Deprecated COULD_NOT_FIND_WORK_PACKAGE_FOR_UPDATE("104", "Could not find WorkPackage: {}", CONTACT_BACKBASE_SUPPORT),
		COULD_NOT_MONITOR_PUBLISHREQUEST_JOBS("500", "Could not monitor for PublishRequestPublishingJobs on orchestrator {}", CHECK_REMOTE_ORCHESTRATOR),
		/**
		 * The code "501" yields the id "501BUS". The message and the action are separate texts, so
		 * the action can give advice that the message itself does not mention.
		 */
		COULD_NOT_IMPORT_BUNDLE_IN_OLD_FORMAT("501", "Imported zip file should contain portalserver.xml [contentservices.zip or resource.zip]. Please rename the files contained in zip file  and re-import", "If this zip is exported from portal prior to 5.5, please rename the files in the zip manually and re-import"),
		PUBLISHSTATE_IS_NOT_SUPPORTED("502", "Changing publish state of content is not supported by configured locking service", "Check your configuration files to see which content locking implementation has been configured and change if necessary"),
		PORTAL_REPOS_NOT_UPLOADED ("503", "Some repositories where not imported due to lack of bundle file: {}", "Check upload package"),
		TARGET_REPO_NOT_RESOLVED ("504", "Could not resolve target repository. Value will be null. Message: {}", CHECK_PORTAL_SERVER),
		REPOSITORY_NOT_FOUND ("505", "Repository not configured or does not exist. Message {}", "Check that the portal exists and a repository is configured for the portal"),
		IMPORT_BUNDLE_WITHOUT_PORTAL_FILE("506","Imported zip file doesn't contain portalserver.xml","No portal items published"),
		CLEAR_PORTAL_CACHE_UNSUCCESSFULL ("507", "Could not clear Portal Server caches. Message: {}", CHECK_PORTAL_SERVER),
		CLEAR_CONTENT_CACHE_UNSUCCESSFULL ("508", "Could not clear Content Services caches. Message: {}", CHECK_CONTENT_SERVICES),
		/**
		 * One of the few templates with no {} at all, paired with an action that asks for nothing
		 * to be done.
		 */
		CACHE_FLUSH_DISABLED ("509", "Distributed cache flush is disabled.", "No action required"),
		CONTENT_REPOSITORY_NOT_FOUND ("510", "Content Repository not configured or does not exist. Cache invalidation will be skipped. Message: {}", CHECK_CONFIGURATION),
		/**
		 * Code 172 is out of sequence with the lines above it; declaration order, not the code,
		 * decides ordinal() and the order of values(). The semicolon ends the constant list and is
		 * required because fields and methods follow it.
		 */
		PROPERTY_IS_NOT_A_NUMBER("172", "Property {} for item with name {} is not a valid number", "Please check your database");

		/**
		 * Final and assigned once in the constructor, so each constant's strings do not change
		 * after the enum is initialized; id already includes SUFFIX.
		 */
		private final String id;
		private final String message;
		private final String action;

		/**
		 * Returns the suffixed id, for example "66BUS" for CANNOT_MONITOR_ORCHESTRATOR, and never
		 * the bare code passed to the constructor.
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
		 * Fixed for the whole enum, so the only way to change a constant's level is to move it
		 * into ERROR.
		 */
		@Override
		public ILogEvent.LogLevel getLevel() {
			return  ILogEvent.LogLevel.WARN;
		}

		/**
		 * Enum constructors are implicitly private, so the constant list above is the only place
		 * where ids are built. SUFFIX is a compile-time constant, so reading it here does not
		 * depend on the outer class having been initialized.
		 */
		WARN(String pId, String pMessage, String pAction) {
			id =  pId + SUFFIX;
			message = pMessage;
			action = pAction;
		}
	}

	/**
	 * Error-level events with the same three-string layout as WARN; getLevel returns ERROR for
	 * every constant. Codes run from 60 to 171 with gaps, some of them taken by WARN codes such as
	 * 90 and 92.
	 */
	public enum ERROR implements ErrorLogEvent {

		IO_ERROR("60", "Could not save or read publish bundle. Message: {}.", "Check the file system."),
		PUBLISHING_JAXB_ERROR("61", "Publishing failed due to a Jaxb error. Message: {}.", CONTACT_BACKBASE_SUPPORT),
		MULTIPLE_APPROVALS("71", "Unsupported: multiple approvals found for WorkPackage: {}.", "Check configuration."),
		/**
		 * Two placeholders, in order: the remote orchestrator first, then the message.
		 */
		ORCHESTRATOR_PUBLICATION_ERROR("74", "Could not publish to remote orchestrator {}. Message: {}.", CHECK_REMOTE_ORCHESTRATOR),
		@Deprecated ORCHESTRATOR_START_PUBLICATION_ERROR("75", "Could not start publication to remote orchestrator {}. Message: {}.", CHECK_REMOTE_ORCHESTRATOR),
		START_PUBLISHING_JAXB_ERROR("76", "Could not start publication due to a Jaxb error. Message {}.", CONTACT_BACKBASE_SUPPORT),
		NO_CONTENT_SERVICES_CONFIGURED("81", "Attempting to publish content, but no CMS Host was set.", ADD_CONTENT_SERVICES),
		NO_USERNAME_CONFIGURED("83", "No username specified in orchestrator configuration.", "Add a username to the orchestrator configuration."),
		NO_PASSWORD_CONFIGURED("84", "No password specified in orchestrator configuration.", "Add a password to the orchestrator configuration."),
		COULD_NOT_UNLOCK("86", "Could not unlock Portal Server items for PublishingJob, PublishingJob Uuid: {}. Message: {}.", CHECK_PORTAL_SERVER),
		NO_CMS_FOR_UNLOCK("87", "No orchestrator.contenthost found in configuration while trying to unlock content.", ADD_CONTENT_SERVICES),
		PUBLISH_TO_PORTAL_SERVER_ERROR("88", "Portal communication error while publishing to portal server. Message: {}.", CHECK_PORTAL_SERVER),
		PUBLISH_TO_PORTAL_SERVER_IO_ERROR("89", "I/O Exception during publish. Message: {}.", "Check the file system."),
		PUBLISH_TO_CONTENT_SERVICES_ERROR("91", "Content Services error while publishing. Message: {}", "Check the content services logs or the network for more information"),
		NO_CONTENT_SERVICES_CONFIGURED_UNLOCK_ERROR("95", "No orchestrator.contenthost found in configuration while trying to unlock.", ADD_CONTENT_SERVICES),
		@Deprecated COULD_NOT_CHECK_OUT("97", "Could not check out content item: {}. Message: {}", "Check content services for more information"),
		@Deprecated COULD_NOT_GET_SESSION("98", "Could not get cmis session for host {}. Message: {}", CHECK_CONTENT_SERVICES),
		@Deprecated COULD_NOT_UNLOCK_CONTENT("99", "Could not unlock document: {} on host: {}. Message {}", CHECK_CONTENT_SERVICES),
		AUDIT_AFTER_PUBLISH_ERROR("100", "Error dispatching audit event after publish. Message {}", CHECK_PORTAL_SERVER),
		COULD_NOT_FIND_ORCHESTRATOR("101", "Could not find orchestrator with name: {}, in configuration", "Check that orchestrator the orchestrator with the specified name is configured correctly"),
		NO_CONTENT_SERVICES_CONFIGURED_LOCK_ERROR("105", "No orchestrator.contenthost found in configuration while trying to lock.", ADD_CONTENT_SERVICES),
		/**
		 * Three placeholders: the work package uuid, then the code and the message of the log
		 * entry that could not be added.
		 */
		COULD_NOT_FIND_WORKPACKAGE_TO_ADD_LOG("106", "Could not find work package with uuid '{}' to add log [code: '{}', message: '{}']. Log will not be added accordingly.", "Please check your database"),
		COULD_NOT_UNLOCK_ITEMS("107", "Could not unlock {} items on host {}. Message: {}", "Check the connection to portal server, and the portal server logs"),
		CS_ERROR_ON_UNLOCK("108", "Content Services communication failed while unlocking", "Check the status of the configured content services instance"),
		IMPORTING_UPLOADED_BUNDLE_FAILED("109", "Importing uploaded bundle failed. Host: {}, zip file: {}, Message: {}", CHECK_PORTAL_SERVER),
		ORCHESTRATOR_NOT_ALL_PUBLISHING_REQUESTS_ARE_APPROVED ("110", "Publishing failed: not all lishing requests are approved.", CHECK_PORTAL_SERVER),
		UPDATE_APPROVAL_JOB_OR_JOB_STATE_IS_MISSING ("111", "Validating publishing job approval failed: either the job or the job status is null.", CHECK_PORTAL_SERVER),
		PUBLISHING_WORK_PACKAGE_STREAM_IS_MISSING ("112", "Publication failed, work package stream is null.", CHECK_PORTAL_SERVER),
		PUBLISHING_WORK_PACKAGE_WORK_REQUESTS_MISSING ("113", "Publication failed, the WorkPackage submitted should contain PublishRequests.", CHECK_PORTAL_SERVER),
		ADDING_PUBLISHING_REQUEST_FAILED_REQUEST_MISSING ("114", "Adding publishing request failed, requests are missing.", CHECK_PORTAL_SERVER),
		DELETING_PUBLISHING_REQUEST_ILLEGAL_STATE ("115", "Can not delete a PublishRequest for a WorkPackage in state: {}.", CHECK_PORTAL_SERVER),
		DELETING_PUBLISHING_REQUEST_REMOVE_FAILED ("116", "Remove the publishRequest from the WorkPackage failed, publishing request uuid = {}, user = {}.", CHECK_PORTAL_SERVER),
		PUBLISHING_REQUEST_CREATION_VALIDATION_NO_ITEMS_TO_PUBLISH ("117", "The request for publication cannot have a null or empty ItemRefs.", CHECK_PORTAL_SERVER),
		PUBLISHING_REQUEST_CREATION_VALIDATION_NO_SOURCE_ITEM ("118", "The request for publication cannot have a null sourceItemRef .", CHECK_PORTAL_SERVER),
		PUBLISHING_REQUEST_CREATION_VALIDATION_NO_SOURCE_ITEM_NAME ("119", "The request for publication cannot have an empty sourceItemRef name.", CHECK_PORTAL_SERVER),
		PUBLISHING_REQUEST_CREATION_VALIDATION_NO_SOURCE_ITEM_PUBLISH_TYPE ("120", "The publishActionType must be set for the itemRef with contextItemName: {} and itemName: {} in  a request for publication", CHECK_PORTAL_SERVER),
		REMARK_WORK_PACKAGE_ID_MISSING_UUID("121", "Remarking a workpackage, uuid is missing", CHECK_PORTAL_SERVER),
		REMARK_WORK_PACKAGE_ID_MISSING_HOST("122", "Remarking a workpackage, host is missing", CHECK_PORTAL_SERVER),
		REMARK_WORK_PACKAGE_ID_MISSING_PORTAL_NAME("123", "Remarking a workpackage, portal name is missing", CHECK_PORTAL_SERVER),
		REMARK_WORK_PACKAGE_ID_MISSING_USER("124", "Remarking a workpackage, user is missing", CHECK_PORTAL_SERVER),
		FETCHING_WORKPACKAGE_ALREADY_IN_PUBISHING_PIPELINE("125", "Not possible to add PublishRequest to a publishing WorkPackage in publishState: {}, host = {}, portal = {}", CHECK_PORTAL_SERVER),
		EXPORT_WIDGET_NAME_MISSING("126", "Can not export widget, widget to export is not specified", "Specify widget to export"),
		EXPORT_WIDGET_COMMUNICATION_EXCEPTION("127", "Portal server communication exception during widget export, message {}", "Inspect error message"),
		EXPORT_WIDGET_IO_EXCEPTION("128", "Orchestrator io exception during widget export, message {}", "Inspect the error message"),
		DOWNLOAD_ARCHIVE_IO_EXCEPTION("129", "Downloading archive failed due to IO error, message: {}", "Inspect the error message"),
		DOWNLOAD_ARCHIVE_FILE_NOT_FOUND("130", "Downloading archive failed due to file can not be found.", "Inspect the error message"),
		VALIDATION_ARCHIVE_IDENTIFIER_MISSING("131", "Validation archive failed during downloading archive due to file can not be found.", "Inspect the error message"),
		/**
		 * Both sizes are placeholders; a bundle of 120 against a limit of 100 would be shown with
		 * those two numbers in that order. The units are not defined here.
		 */
		EXPORT_BUNDLE_TOO_BIG("132", "Validation of export bundle failed, bundle is too big, bundle size = {}, maximum bundle size = {} .", "Decrease bundle size"),
		PACKAGE_ASSEMBLY_FAILED_IO_EXCEPTION("133", "Package assembly failed during import/export, message: {}.", "Check error message"),
		PORTAL_EXPORT_COMMUNICATION_ERRROR("134", "Portal export failed due to communication error, message: {}.", "Check error message"),
		PORTAL_EXPORT_IO_ERROR("135", "Portal export failed due to IO error, message: {}.", "Check error message"),
		TEMPLATE_EXPORT_COMMUNICATION_ERROR("136", "Templete export failed due to the communication error, message: {}.", "Check error message"),
		TEMPLATE_EXPORT_IO_ERROR("137", "Templete export failed due to the IO error, message: {}.", "Check error message"),
		EXPORT_REQUEST_VALIDATION_MISSING_REQUEST("138", "Export request validation failure, request is null.","Export request can not be null"),
		EXPORT_REQUEST_VALIDATION_MISSING_PORTAL_NAME("139", "Export request validation failure, missing portal name.", "Please provide a valid portal name."),
		EXPORT_REQUEST_VALIDATION_MISSING_INCLUDED_CONTENT("140", "Export request validation failure, missing included content.", "Please provide a valid included content."),
		EXPORT_REQUEST_VALIDATION_MISSING_INCLUDED_GROUPS("141", "Export request validation failure, missing included groups.", "Please provide valid included groups."),
		IMPORT_PORTAL_SERVER_MODEL_AND_RESOURCES_COMMUNICATION_FAILURE("142", "Import portal server model and resources failure due to communication error,  message {}.", "Inspect error message."),
		LOAD_USER_BY_NAME_NOT_FOUND("143", "Loading user with username: {} failed, user was not found.", "Provide a valid username."),
		UPDATING_JOB_FAILED_PACKAGE_IN_PROGRESS("144", "Updating job failed, can not update work package which is in progress, work package uuid: {}.","Can't update in progress work package."),
		CANCELING_APPROVAL_JOB_FROM_EDITORIAL("145", "Can not cancel approcval job from editorial mode, approval job uuid: {}.","Switch to staging or live mode."),
		PUBLISHING_REQUEST_WAS_NOT_FOUND("146", "Can not get publishing request with uuid = {}.","Provide a valid uuid."),
		MERGING_WORKPACKAGES_MISSING_PUBLISHING_REQUEST("147", "Merging work packages failed, publishing request either is null or missing uuid.","Provide a valid pablishing request."),
		GETTING_ACTIVE_WORK_PACKAGE_MISSING_PORTAL_NAME("148", "Getting active work package failed, portal name was not specified.","Provide a valid portal name."),
		GETTING_ACTIVE_WORK_PACKAGE_MISSING_HOST_NAME("149", "Getting active work package failed, host name was not specified.","Provide a valid host name."),
		GETTING_PACKAGES_SINCE_STATUS_UPDATE("150", "Getting work package since status update failed, can not parse as long {}.","Provide a valid update time."),
		GETTING_WORK_PACKAGE_RESULTS_FAILED_MISSING_UUID("151", "Getting work package results failed, publish request with the index {} is missing uuid.","Provide publish requests with valid uuid's."),
		VALIDATION_FOR_REVOKE_FAILED_USER_NOT_ALLOWED("152", "User {} is not allowed to approve or publish.","Try under different user."),
		VALIDATION_FOR_REVOKE_JOB_NOT_IN_PACKAGE("153", "Can not revoke an approval job with uuid {} since it is not directly related to the working package.","Approval job should be related to the work package."),
		VALIDATION_FOR_REVOKE_JOB_NOT_IN_PROGRESS("154", "Approval job: {} cannot be revoked because its WorkPackage is in state: {}","WorkPackage should be in progress."),
		VALIDATION_APPROVAL_USER_IS_NOT_APPROVER("155", "Job approval failed, user {} is not in any approver groups","User shoulbe an approved in order to approve."),
		VALIDATION_APPROVAL_MISSING_PUBLISHING_REQUEST("156", "Job approval failed, WorkPackage and PublishRequest are not set for ApprovalJob {}","WorkPackage and PublishRequest should set for ApprovalJob."),
		VALIDATION_APPROVAL_WORK_PACKAGE_ILLEGAL_STATE("157", "Job approval failed, WorkPackage cannot be published because its state is {}","WorkPackage should set in PUBLISH_TO_STAGING state."),
		VALIDATION_PUBLISHING_WORK_PACKAGE_USER_NOT_PUBLISHER("158", "Validation of WorkPackage for publishing failed, user {} is not a publisher","The user has to be a publisher in order to publish."),
		VALIDATION_PUBLISHING_WORK_PACKAGE_USER_NOT_OWNER("159", "Validation of WorkPackage for publishing failed, user {} is not an owner of the workpackage","The user has to be a publisher in order to publish."),
		/**
		 * Its action text is the same as the one for code 158, although its message is about
		 * ownership and not about the publisher role.
		 */
		VALIDATION_FIELD_NOT_SET("160", "Field {} was not set", "Please provide a valid field value."),
		/**
		 * Generic validation events: 160 takes a field name, and 161 takes a field name and then
		 * the maximum length.
		 */
		VALIDATION_FIELD_TOO_LONG("161", "The field {} must not be longer than {}", "Please provide a valid field value."),
		CONTENT_HOST_NOT_CONFIGURED("162", "orchestrator.contenthost.name not configured in backbase.properties", "Please configure a contenthost in the backbase.properties file"),
		NO_REPO_REF_SET("163", "No repositoryReference set in SourceItemRef", "Please check the client code which sent the PublishRequest"),
		CONTENT_ITEM_REFERENCE_NOT_SET("164", "Getting ContentItemRef from PublishRequest [{}] failed. ContentItemRef cannot be null.", "Please check PublishRequest"),
		NODE_NOT_EXISTS("165", "Node with id: {} does not exist.", "Provide valid id"),
		EMPTY_NODE_ID("166", "Node is cannot be null", "Provide valid id"),
		NO_SUGGESTED_MASTER("167", "No master was suggested for manual assigning", "Suggest the master"),
		COULD_NOT_FIND_WORKPACKAGE_TO_DISPATCH_EVENT("168", "Could not find work package with uuid '{}' to dispatch PublishedPackageEvent event. Log will ", "Please check your database"),
		COULD_NOT_FINISH("169", "Could not finish publication for publishing job with uuid '{}'. Message: {}", CHECK_PORTAL_SERVER),
		COULD_NOT_FIND_PUBLISHING_JOBS("170", "Could not find PublishingJob with uuid {} in order to finish publication", "Check the job exists"),
		/**
		 * Last ERROR constant, so code "171" becomes "171BUS"; the semicolon closes the list
		 * before the fields. WARN's PROPERTY_IS_NOT_A_NUMBER takes the next number, 172.
		 */
		EXPORT_REQUEST_VALIDATION_MISSING_MODEL_ONLY("171", "Export request validation failure, missing model only.", "Please provide valid model only.");

		/**
		 * Same final fields as WARN. The two enums cannot share these declarations through a
		 * common superclass, because every enum already implicitly extends Enum.
		 */
		private final String id;
		private final String message;
		private final String action;

		/**
		 * Returns the code with SUFFIX attached, for example "60BUS" for IO_ERROR.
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
		 * Always ERROR, independent of the constant or its code.
		 */
		@Override
		public ILogEvent.LogLevel getLevel() {
			return  ILogEvent.LogLevel.ERROR;
		}

		/**
		 * Builds the id by concatenation, so the code "109" becomes "109BUS"; message and action
		 * are stored exactly as given.
		 */
		ERROR(String pId, String pMessage, String pAction) {
			id = pId + SUFFIX;
			message = pMessage;
			action = pAction;
		}
	}
}
