/*
 * Catalog of log events for the logging API, each with an id, a message template using {}
 * placeholders, an action text and a level. The outer enum declares no constants, so the entries
 * live in the nested WARN and ERROR enums, whose level is fixed by the enum rather than stored.
 * Every id gets "PCM" appended to its number, and every shown entry uses CHECK_LOG as its action.
 */
package com.galdalor.portal.foundation.commons.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Log events.
 */
public enum LogEvents implements ILogEvent {

	/**
	 * The lone semicolon ends an empty constant list, which the enum needs before it can declare
	 * fields and methods.
	 */
	;

	/**
	 * The nested enums can use this private constant because they sit inside the outer enum.
	 */
	private static final String CHECK_LOG = "Check Log";

	private String id;
	private String message;
	private String action;
	private LogLevel level;

	private static final String SUFFIX = "PCM";

	LogEvents(final String pId, final String pMessage, final String pAction,
			final LogLevel pLevel) {
		// The number gets the suffix appended, so an argument of "1" would give the id "1PCM".
		this.id = pId + SUFFIX;
		this.message = pMessage;
		this.action = pAction;
		this.level = pLevel;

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
	public LogLevel getLevel() {
		return this.level;
	}

	public enum WARN implements WarnLogEvent {

		// Parameter 0 --> path, Parameter 1 --> zip file
		BAD_PATH_TREE_TRAVERSAL_ATTEMPT(
				"1000",
				"The path {} found in zipfile {} was a suspected malicious tree traversal security breach."
						+ "Resource could not be unzipped.", CHECK_LOG),
		// Parameter 0 --> path, Parameter 1 --> zip file
		TREE_TRAVERSAL_FAILED_CLEAN_PATH(
				"1012",
				"The path {} found in zipfile {} could not be cleaned of a tree traversal attempt."
						+ "Resource could not be unzipped.", CHECK_LOG);

		private final String id;
		private final String message;
		private final String action;

		WARN(final String pId, final String pMessage, final String pAction) {
			// Appends the literal "PCM", the same text as SUFFIX; BAD_PATH_TREE_TRAVERSAL_ATTEMPT
			// thus has the id "1000PCM".
			this.id = pId + "PCM";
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

		/**
		 * No level is stored per constant; every WARN entry reports LogLevel.WARN.
		 */
		public LogLevel getLevel() {
			return LogLevel.WARN;
		}

	}

	public enum ERROR implements ErrorLogEvent {

		// Parameter 0 --> Exception, Parameter 1 --> Exception Message,
		// 2 --> Cause
		EXCEPTION_ERROR("1", "Exception:{}, Message:{}, Cause:{}", CHECK_LOG),
		// Parameter 0 --> encoding , Parameter 1 --> Error Message
		ENCODING_ERROR("2",
				"Exception occurred While Trying to encode location: {}, " +
						"Error Message: {}", CHECK_LOG),
		//No Parameters
		UAGENTIFO_NOT_NULL("3",
		    "UAgentInfo parameter cannot be null", CHECK_LOG),
		//Parameter 0 --> Name of datasource JNDI
		DATASOURCE_CONNECTION_ERROR("121",
		    "Unable to obtain connection from database: {}", CHECK_LOG),
		/**
		 * The semicolon after the trailing comma closes the constant list before the fields.
		 */
		;

		private final String id;
		private final String message;
		private final String action;

		ERROR(final String pId, final String pMessage, final String pAction) {
			// DATASOURCE_CONNECTION_ERROR, for example, gets the id "121PCM".
			this.id = pId + "PCM";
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

		/**
		 * Every ERROR entry reports LogLevel.ERROR regardless of its message.
		 */
		public LogLevel getLevel() {
			return LogLevel.ERROR;
		}

	}
}
