/*
 * Holds the log events for zip path handling and XPath evaluation. The outer enum declares no
 * constants and only groups the shared action texts and the "PCM" id suffix. The nested WARN and
 * ERROR enums supply each event's id, message and action, with the level fixed per enum.
 */
package com.galdalor.portal.commons.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Log events class.
 *
 * 
 */
public enum LogEvents {
	;

	/**
	 * Action text for the XPath error, shared as a constant so the wording lives in one place.
	 */
	private static final String CHECK_PATTERN = "Check PATTERN";

	/**
	 * Action text shared by both WARN events.
	 */
	private static final String CHECK_LOG = "Check Log for detailed information about the error";

	/**
	 * Appended to every code in this file, so "300" becomes "300PCM".
	 */
	private static final String SUFFIX = "PCM";

	public enum WARN implements WarnLogEvent {

		/**
		 * Two placeholders: the offending path first, then the zip file it came from.
		 */
		BAD_PATH_TREE_TRAVERSAL_ATTEMPT("1", "The path {} found in zipfile {} was a suspected malicious tree traversal "
				+ "security breach.Resource could not be unzipped.", CHECK_LOG),

		TREE_TRAVERSAL_FAILED_CLEAN_PATH("2",
				"The path {} found in zipfile {} could not be cleaned of a tree traversal attempt."
						+ "Resource could not be unzipped.",
				CHECK_LOG);

		private final String id;
		private final String message;
		private final String action;

		private WARN(final String id, final String message, final String action) {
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
			return ILogEvent.LogLevel.WARN;
		}

	}

	public enum ERROR implements ErrorLogEvent {

		/**
		 * The single placeholder carries the detail of the invalid XPath expression.
		 */
		XPATH_EXCEPTION("300", "Xpath expression is not valid! {}", CHECK_PATTERN);

		private final String id;
		private final String message;
		private final String action;

		private ERROR(final String id, final String message, final String action) {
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
}
