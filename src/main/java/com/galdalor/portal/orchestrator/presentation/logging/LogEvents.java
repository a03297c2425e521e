/*
 * Defines the orchestrator presentation layer's log event catalogue as constants of two nested
 * enums, one per severity. Each constant carries an id, a message template with a {} placeholder
 * and a suggested action. The outer enum only groups WARN and ERROR. Every constant is an
 * ILogEvent whose level is fixed by the nested enum it belongs to.
 */
package com.galdalor.portal.orchestrator.presentation.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public enum LogEvents {

	/**
	 * The lone semicolon declares zero constants, so LogEvents has no instances and serves only as
	 * a namespace.
	 */
	;

	public enum WARN implements WarnLogEvent {
		/**
		 * The raw numbers are unique across both enums: WARN uses 1 and 10, ERROR uses 2 to 9.
		 * Keep it that way when adding events.
		 */
		UNEXPECTED_EXCEPTION("1", "Unexpected exception in orchestrator. Message: {}",
				"Contact backbase support"), IMPORT_CANCEL_NOT_ALLOWED("10",
						"User {} is not allowed to cancel import that was initiated by other user {}",
						"Use proper credentials");
		private final String id;
		private final String message;
		private final String action;

		private WARN(String pId, String pMessage, String pAction) {
			// The suffix is appended to the raw number, so IMPORT_CANCEL_NOT_ALLOWED reports the
			// id 10PRE.
			this.id = pId + "PRE";
			this.message = pMessage;
			this.action = pAction;
		}

		@Override
		public String getId() {
			return this.id;
		}

		@Override
		public String getMessage() {
			return this.message;
		}

		@Override
		public String getAction() {
			return this.action;
		}

		@Override
		public ILogEvent.LogLevel getLevel() {
			return ILogEvent.LogLevel.WARN;
		}
	}

	public enum ERROR implements ErrorLogEvent {
		/**
		 * Each message has exactly one {} placeholder, which the caller fills with the detail
		 * text.
		 */
		DATABASE_ERROR("2", "A database error occured. Message: {}",
				"Check the database."), TRANSACTION_ERROR("3", "An unhandled transaction error occured. Message: {}",
						"Check transaction settings."), ACL_DATA_ACCESS_ERROR("4", "An unhandled ACL data access error occured. Message: {}", "Check ACL settings."), @Deprecated ORCHESTRATOR_EXPORT_UNKNOWN_TYPE(
								"5", "Unknown export request type received by orchestrator: {}",
								"Check if the request is valid."), ORCHESTRATOR_EXPORT_FILE_NOT_FOUND("6",
										"File not found durig orchestrator export: {}",
										"Check if the request is valid."), ORCHESTRATOR_EXPORT_ERROR_ACCESSING_ARCHIVE(
												"7", "Error accessing erchive: {}",
												"Check if the request is valid."), ORCHESTRATOR_IMPORT_ERROR_UPLOADING("8",
														"Error while uploading file during import: {}",
														"Check if the request is valid."), ORCHESTRATOR_PUBLISHING_IO(
																"9", "IO error while during publishing: {}",
																"Check if the request is valid.");

		private final String id;
		private final String message;
		private final String action;

		private ERROR(String pId, String pMessage, String pAction) {
			// Suffixing works as in WARN, so DATABASE_ERROR reports the id 2PRE.
			this.id = pId + "PRE";
			this.message = pMessage;
			this.action = pAction;
		}

		@Override
		public String getId() {
			return this.id;
		}

		@Override
		public String getMessage() {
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
}
