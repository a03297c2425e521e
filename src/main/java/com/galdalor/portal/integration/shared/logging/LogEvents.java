/*
 * Log event catalogs for the integration module: each constant carries an id, a message and a
 * suggested action, and reports its fixed level through getLevel.
 */
package com.galdalor.portal.integration.shared.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public interface LogEvents {
	/**
	 * Appended to every numeric id in both enums, so "1" becomes "1SHA" and "101" becomes
	 * "101SHA".
	 */
	String SUFFIX = "SHA";

	enum WARN implements WarnLogEvent {

		/**
		 * Passed to LOG.warn with a null Throwable when no bean name matches the route package
		 * prefix.
		 */
		CONTEXT_NOT_FOUND("1", "Could not find any RouteContext beans in the current Spring application context", "Verify route context"),;

		private final String id;
		private final String message;
		private final String action;

		WARN(String id, String message, String action) {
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

	enum ERROR implements ErrorLogEvent {

		/**
		 * The {} placeholder is filled with the route id by the LOG.error call just before the
		 * duplicate-route exception.
		 */
		ROUTE_DEFINED("101", "Route [{}] is already defined in the CamelContext.", "Verify route context");

		private final String id;
		private final String message;
		private final String action;

		ERROR(String id, String message, String action) {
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
