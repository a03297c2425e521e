/*
 * Catalogue of log event definitions, each holding an id, a message template with {} placeholders
 * and an action hint. The outer enum declares no constants and holds shared constants and the
 * nested WARN and ERROR enums, which supply the actual events and fix their level in getLevel.
 * Each constructor appends the "PCM" suffix to the given id, so "1000" becomes "1000PCM".
 */
package com.galdalor.portal.foundation.commons.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public enum LogEvents implements ILogEvent {

/**
 * The lone semicolon ends an empty constant list, so the outer enum has no instances of its own.
 */
;

	/**
	 * Default action text shared by every constant except MAX_CACHE_EXCLUSION_LIST_REACHED.
	 */
	private static final String CHECK_LOG = "Check Log";
	
	private String id;
	private String message;
	private String action;
	private LogLevel level;
	
	/**
	 * Appended to the id in all three constructors, giving ids such as "121PCM".
	 */
	private static final String SUFFIX = "PCM";
	
	private LogEvents(final String pId, final String pMessage, final String pAction, final LogLevel pLevel) {
		id = pId + SUFFIX;
		message = pMessage;
		action = pAction;
		level = pLevel;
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
	public LogLevel getLevel() {
		return this.level;
	}
	
	/**
	 * Warning events; the level is not stored per constant but always returned as LogLevel.WARN.
	 */
	public enum WARN implements WarnLogEvent{	
		BAD_PATH_TREE_TRAVERSAL_ATTEMPT("1000", "The path {} found in zipfile {} was a suspected malicious tree traversal security breach." +
				  "Resource could not be unzipped.", CHECK_LOG),
		TREE_TRAVERSAL_FAILED_CLEAN_PATH("1012", "The path {} found in zipfile {} could not be cleaned of a tree traversal attempt." +
				  "Resource could not be unzipped.", CHECK_LOG);
	
		private final String id;
		private final String message;
		private final String action;
		
		private WARN(final String pId, final String pMessage, final String pAction) {
			id = pId + SUFFIX;
			message = pMessage;
			action = pAction;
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
		public LogLevel getLevel() {
			return LogLevel.WARN;
		}
	}
	
	/**
	 * Error events; ids become "1PCM", "2PCM", "3PCM", "121PCM" and "123PCM", and the level is
	 * always LogLevel.ERROR.
	 */
	public enum ERROR implements ErrorLogEvent {
		
		EXCEPTION_ERROR("1", "Exception:{}, Message:{}, Cause:{}", CHECK_LOG),
		ENCODING_ERROR("2", "Exception occurred While Trying to encode location: {}, Error Message: {}", CHECK_LOG),		
		UAGENTIFO_NOT_NULL("3", "UAgentInfo parameter cannot be null", CHECK_LOG),
		DATASOURCE_CONNECTION_ERROR("121", "Unable to obtain connection from database: {}", CHECK_LOG),
		/**
		 * The only constant whose action text differs from CHECK_LOG.
		 */
		MAX_CACHE_EXCLUSION_LIST_REACHED("123", "The maximum of the cache exclusion list (255) is reached. {}", "No action required");
		
		private final String id;
		private final String message;
		private final String action;
		
		private ERROR(final String pId, final String pMessage, final String pAction) {
			id = pId + SUFFIX;
			message = pMessage;
			action = pAction;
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
		public LogLevel getLevel() {
			return LogLevel.ERROR;
		}		
	}
}
