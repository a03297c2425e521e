/*
 * Defines the log events of the caching module, each carrying an id, a message template with {}
 * placeholders and a suggested action. Warning and error events live in the nested WARN and ERROR
 * enums, which fix their level in getLevel instead of storing it. Every id gets the shared CSH
 * suffix appended, so "500" becomes "500CSH".
 */
package com.galdalor.portal.commons.api.caching.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

/**
 * Log Events enumeration for cache-manager-api module.
 */
public enum LogEvents implements ILogEvent {
	; //No constants; the events are defined in the nested enums

	//Actions
	private static final String CHECK_DATA = "Check Data";
	private static final String CHECK_SECURITY = "Check Security";
	private static final String CHECK_CACHE_CONFIG = "Check Cache Configuration";
	private static final String CHECK_PARAMETER = "Check Parameter";
	private static final String CHECK_MODEL = "Check Model";

	private String id;
	private String message;
	private String action;
	private LogLevel level;

	private static final String SUFFIX = "CSH";

	private LogEvents(String pId, String pMessage, String pAction, LogLevel pLevel) {

		this.id = pId + SUFFIX;
		this.message = pMessage;
		this.action = pAction;
		this.level = pLevel;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getAction() {
		return action;
	}

	public LogLevel getLevel() {
		return level;
	}

	public enum WARN implements WarnLogEvent {

		/**
		 * The {} placeholder receives the cache name, passed by the cache manager when its Spring
		 * lookup returns null.
		 */
		CACHE_NOT_FOUND("500", "Cache with the cacheName {} not configured! " +
				"Include cache configuration in your cache configuration file (e.g. for ehcache, ehcache-foundation.xml file)", CHECK_CACHE_CONFIG),
		/**
		 * Takes two arguments in order: the deprecated property key, then the key that replaces
		 * it.
		 */
		USING_DEPRECATED_PROPERTY("501","Property {} is deprecated and will be removed in future. Please use {}",CHECK_CACHE_CONFIG);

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

		@Override
		public LogLevel getLevel() {
			// Constant for every constant of this enum, so adding a warning needs no level
			// argument.
			return LogLevel.WARN;
		}
	}

	public enum ERROR implements ErrorLogEvent {

		/**
		 * Its id becomes "1CSH" after the suffix is appended.
		 */
		NOT_AUDITABLE_MULTIAUDITABLE_EVENT("1", "{} is not Auditable or MultiAuditable event. Event handling skipped.", CHECK_MODEL);

		private final String id;
		private final String message;
		private final String action;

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

		@Override
		public LogLevel getLevel() {
			return LogLevel.ERROR;
		}
	}
}
