/*
 * Lists the error-level log events of the Solr search module. Each constant holds a numeric code,
 * a message and an action for an administrator. The constructor turns the code into the event id
 * by appending "-SOLR", and getLevel reports ERROR for every constant. The ErrorLogEvent interface
 * is how these constants reach logging code.
 */
package com.galdalor.portal.commons.search.logging;

import com.galdalor.portal.commons.api.logging.ErrorLogEvent;
import com.galdalor.portal.commons.api.logging.ILogEvent;

public enum ErrorLogEvents implements ErrorLogEvent {

	/**
	 * Codes are three-digit strings, and the id is built from the code alone, so a new constant
	 * needs an unused code to keep ids distinct.
	 */
	SOLR_IO_EXCEPTION("001", "Low level IO error occured while contacting with SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION("002", "Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_IO_EXCEPTION_REINDEX("003", "Low level IO error occured while contacting with SOLR Server during re-indexing",
			"Check error log for root cause"),
	/**
	 * Codes 004 to 013 share one message, so only the constant name and its code tell which search
	 * or reindex step failed.
	 */
	SOLR_SERVER_EXCEPTION_FIND_BY_MODIFIED_BY("004",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION_FIND_BY_PUBLISH_STATE("005",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION_FIND_CONTAINING("006",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION_FIND_CONTENT_USES("007",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION_FIND_CONTENT_USES_2("008",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION_FIND_REFERENCES_FOR_LINK_BY_TITLE("009",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION_FIND_REFERENCES_FOR_LINK_BY_UUID("010",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION_FIND_SUGGESTIONS_FOR_FIELD("011",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION_FIND_SUGGESTIONS_FOR_TITLE("012",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	SOLR_SERVER_EXCEPTION_REINDEX("013",
			"Communication or parsing error while talking to SOLR Server",
			"Check error log for root cause"),
	/**
	 * This event concerns Content Services rather than Solr, yet its id still ends in "-SOLR",
	 * giving "014-SOLR".
	 */
	SOLR_IO_EXCEPTION_REINDEX_CS("014",
			"Communication error occured while contacting Content Services",
			"Make sure Content Services are running");

	/**
	 * Hyphenated suffix, so ids here cannot collide with WarnLogEvents ids, which end in "SLR".
	 */
	private static final String SUFFIX = "-SOLR";
	private String id;
	private String message;
	private String action;

	/**
	 * @param pId
	 *            log identifier
	 * @param pMessage
	 *            log message
	 * @param pAction
	 *            administrator instruction how to solve issue
	 */
	ErrorLogEvents(String pId, String pMessage, String pAction) {
		// For example, the code "002" becomes the id "002-SOLR".
		this.id = pId + SUFFIX;
		this.message = pMessage;
		this.action = pAction;
	}

	/**
	 * @return log identifier
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return log message
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public String getAction() {
		// A fixed instruction for an administrator, stored next to the message.
		return action;
	}

	@Override
	public ILogEvent.LogLevel getLevel() {
		// The same level for every constant, so the level never depends on the event.
		return ILogEvent.LogLevel.ERROR;
	}

}
