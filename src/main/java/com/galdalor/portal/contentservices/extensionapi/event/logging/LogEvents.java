/*
 * Defines log event descriptors for the event handling module, each with an id ending in the
 * shared suffix, a message template with {} placeholders, a suggested action and a log level. The
 * outer enum has no constants; the nested WARN and ERROR enums fix their level per type, and ERROR
 * holds the single entry for a failed asynchronous handler run.
 */
package com.galdalor.portal.contentservices.extensionapi.event.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;
import com.galdalor.portal.commons.api.logging.WarnLogEvent;

public enum LogEvents implements ILogEvent {	
	;
	
	private final String id;
	private final String message;
	private final String action;
	private final LogLevel level;
	/**
	 * Shared by all three enums, since the nested enums can read the outer enum's private static
	 * constants.
	 */
	private static final String SUFFIX         = "EVE";
	private static final String CHECK_MODEL    = "Check Model";
	
	LogEvents(final String pId, final String pMessage, final String pAction, final LogLevel pLevel) {
		this.id = pId + SUFFIX;
		this.message = pMessage;
		this.action = pAction;
		this.level = pLevel;
	}
	
	public String getId() { return this.id; }
	public String getMessage() { return this.message; }
	public String getAction() { return this.action; }
	public LogLevel getLevel() { return this.level; }
	
	
	public enum WARN implements WarnLogEvent {
		
		;
		
		private final String id;
		private final String message;
		private final String action;

		WARN(final String pId, final String pMessage, final String pAction) {
			// For example, an id of "1" is stored as "1EVE".
			this.id = pId + SUFFIX;
			this.message = pMessage;
			this.action = pAction;
		}

		public String getId() { return this.id; }
		public String getMessage() { return this.message; }
		public String getAction() { return this.action; }
		public LogLevel getLevel() { return LogLevel.WARN; }
	}
	
	
	public enum ERROR implements ErrorLogEvent {
		
		/**
		 * The three placeholders are filled in order: the handler, the event, then the exception
		 * message.
		 */
		ASYNCRONOUS_EVENT_PROCESSING_FAILED( "1", "Asynchronous event processing failed with Exception!. EventHandler: {}, Event: {}. Exception message is: {}", CHECK_MODEL );
		
		private final String id;
		private final String message;
		private final String action;

		ERROR(final String pId, final String pMessage, final String pAction) {
			this.id = pId + SUFFIX;
			this.message = pMessage;
			this.action = pAction;
		}

		public String getId() { return this.id; }
		public String getMessage() { return this.message; }
		public String getAction() { return this.action; }
		public LogLevel getLevel() { return LogLevel.ERROR; }
	}
}
